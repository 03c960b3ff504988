/*
 * Single-method callback that delivers one result of type T to its caller.
 */
package com.uc.vadda.mediaplayer.preload;

public interface Callback2<T> {
	void onResult(T result);
}
