/*
 * Handler for state index 2: entry calls setBuffering on the core, and the only message it acts on
 * moves to index 3.
 */
package com.uc.vadda.mediaplayer.state;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.core.MediaPlayerCore;

public class PreparingState implements State {

	private static final String TAG = PreparingState.class.getSimpleName();
	private MediaPlayerCore core;
	private StateContext switcher;

	public PreparingState(MediaPlayerCore core, StateContext switcher) {
		super();
		this.core = core;
		this.switcher = switcher;
	}

	@Override
	public void onEnter(int msgId) {
		Logger.logError(TAG, "entry");
		core.setBuffering();
	}

	@Override
	public void doAction(int msgId) {
		Logger.logError(TAG, "doAction msgId = " + msgId);
		switch (msgId) {
		case 16777249:
			switcher.transitionTo(3, msgId);
			break;
		// Every other ID is ignored, so leaving this state depends on that single message.
		default:
			break;
		}
	}

	@Override
	public void onExit() {
	}

}
