/*
 * Contract for one state: hooks on entry and exit, plus per-message handling.
 */
package com.uc.vadda.mediaplayer.state;

public interface State {
	void onEnter(int msgId);
	void doAction(int msgId);
	void onExit();
}
