/*
 * Declares callbacks for a subscription handle, each value, an error and completion.
 */
package io.a;

import io.reactivex.disposables.Disposable;

public interface Observer<T> {
    void onSubscribe(Disposable disposable);

    void onNext(T value);

    void onError(Throwable e);

    void onComplete();
}
