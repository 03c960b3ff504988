/*
 * Wraps an emitter function into an Observable that does its work off the main thread and delivers
 * results on it.
 */
package com.uc.vadda.ui.ugc.im.service;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;

public class RxSchedulers {
    public static <T> Observable<T> schedule(ObservableOnSubscribe<T> f) {
        return Observable.create(f)
                .compose(RxSchedulers.<T>defaultTransformer());
    }

    /**
     * Subscription and disposal run on the RxJava io scheduler, and every emission is observed on
     * the Android main thread, so subscribers can touch views directly.
     */
    public static <T> ObservableTransformer<T, T> defaultTransformer() {
        return new ObservableTransformer<T, T>() {
            @Override
            public ObservableSource<T> apply(Observable<T> source) {
                return source.subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
            }
        };
    }
}
