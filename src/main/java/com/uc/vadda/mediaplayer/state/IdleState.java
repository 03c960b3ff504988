/*
 * Handler for state index 0, the machine's starting state: entry calls setInitState on the core,
 * and three message IDs move to index 1.
 */
package com.uc.vadda.mediaplayer.state;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.core.MediaPlayerCore;

public class IdleState implements State {

	private static final String TAG = IdleState.class.getSimpleName();
	private MediaPlayerCore core;
	private StateContext switcher;

	public IdleState(MediaPlayerCore core, StateContext switcher) {
		super();
		this.core = core;
		this.switcher = switcher;
	}

	@Override
	public void onEnter(int msgId) {
		Logger.logError(TAG, "entry");
		core.setInitState();
	}

	@Override
	public void doAction(int msgId) {
		Logger.logError(TAG, "doAction msgId = " + msgId);
		switch (msgId) {
			case 16777217:
				// Re-initialises the core in place without a transition, so onExit and onEnter are
				// not run.
				core.setInitState();
				break;

			case 16777218:
				switcher.transitionTo(1, msgId);
				break;
			case 16777220:
				switcher.transitionTo(1, msgId);
				break;
			case 16777223:
				switcher.transitionTo(1, msgId);
				break;
			default:
				break;
		}
	}

	@Override
	public void onExit() {
	}
}
