/*
 * Callbacks that bracket each notice load, keyed by load type.
 */
package com.uc.vadda.ui.me.notice;

public interface NoticeLoadListener {
	void onLoadStart(int type);
	
	void onLoadFinish(int type);
}
