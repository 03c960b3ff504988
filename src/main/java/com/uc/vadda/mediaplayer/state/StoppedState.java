/*
 * Handler for state index 3. Entry calls setPlayState on the core unless it arrived with message
 * 16777250. Messages move to index 0, 1, 4, 5 or 6, or call setPlayState or showControls on the
 * core without a transition.
 */
package com.uc.vadda.mediaplayer.state;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.core.MediaPlayerCore;

public class StoppedState implements State {

	private static final String TAG = StoppedState.class.getSimpleName();
	private MediaPlayerCore core;
	private StateContext switcher;

	public StoppedState(MediaPlayerCore core, StateContext switcher) {
		super();
		this.core = core;
		this.switcher = switcher;
	}

	@Override
	public void onEnter(int msgId) {
		Logger.logError(TAG, "entry");
		if (msgId != 16777250) {
			core.setPlayState();
		}
	}

	@Override
	public void doAction(int msgId) {
		Logger.logError(TAG, "doAction msgId = " + msgId);
		switch (msgId) {
		case 16777217:
			switcher.transitionTo(0, msgId);
			break;
		case 16777218:
			switcher.transitionTo(4, msgId);
			break;
		case 16777220:
			switcher.transitionTo(1, msgId);
			break;
		case 16777223:
			switcher.transitionTo(4, msgId);
			break;
		case 16777224:
			// Calls the core directly and stays in this state, so onExit and onEnter are not run.
			core.setPlayState();
			break;
		case 16777232:
			core.showControls();
			break;
		case 16777233:
			switcher.transitionTo(6, msgId);
			break;
		case 16777234:
			switcher.transitionTo(5, msgId);
			break;
		case 16777235:
			switcher.transitionTo(4, msgId);
			break;
		case 16777237:
			switcher.transitionTo(4, msgId);
			break;
		case 16777241:
			// Through handleMessage the current index is 3 here, so this calls setPlayState.
			if (switcher.getCurrentState() == 3) {
				core.setPlayState();
			}
			break;
		case 16777248:
			core.setPlayState();
			break;
		default:
			break;
		}
	}

	@Override
	public void onExit() {
	}

}
