/*
 * Handler for state index 1. On entry it calls setPrepareState on the core. It switches to index
 * 6, 0, 2 or 4 for the four message IDs it recognises and ignores all others.
 */
package com.uc.vadda.mediaplayer.state;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.core.MediaPlayerCore;

public class BufferingState implements State {

	private static final String TAG = BufferingState.class.getSimpleName();
	private MediaPlayerCore core;
	private StateContext switcher;

	public BufferingState(MediaPlayerCore core, StateContext switcher) {
		super();
		this.core = core;
		this.switcher = switcher;
	}


	@Override
	public void onEnter(int msgId) {
		Logger.logError(TAG, "entry");
		core.setPrepareState();
	}

	@Override
	public void doAction(int msgId) {
		Logger.logError(TAG, "doAction msgId = " + msgId);
		switch (msgId) {
        case 16777221:
        	switcher.transitionTo(6, msgId);
        	break;
        case 16777222:
        	switcher.transitionTo(0,msgId);
            break;
        case 16777224:
            switcher.transitionTo(2, msgId);
            break;
        case 16777237:
            switcher.transitionTo(4,msgId);
            break;
		// Unlisted IDs leave the machine in this state without calling the core.
		default:
			break;
		}
	}


	@Override
	public void onExit() {
	}

}
