/*
 * Handler for state index 4. Entry calls setPauseState on the core. Its message switch moves to
 * index 0, 1, 3 or 6, hides controls or loading without a transition, or re-enters this state.
 */
package com.uc.vadda.mediaplayer.state;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.core.MediaPlayerCore;

public class CompletedState implements State {

	private static final String TAG = CompletedState.class.getSimpleName();
	private MediaPlayerCore core;
	private StateContext switcher;

	public CompletedState(MediaPlayerCore core, StateContext switcher) {
		super();
		this.core = core;
		this.switcher = switcher;
	}

	@Override
	public void onEnter(int msgId) {
		Logger.logError(TAG, "entry");
		core.setPauseState();
	}

	@Override
	public void doAction(int msgId) {
		Logger.logError(TAG, "doAction msgId = " + msgId);
		switch (msgId) {
		case 16777217:
			switcher.transitionTo(0, msgId);
			break;
		case 16777218:
			switcher.transitionTo(3, msgId);
			break;
		case 16777220:
			switcher.transitionTo(1, msgId);
			break;
		case 16777223:
			switcher.transitionTo(3, msgId);
			break;
		case 16777232:
			core.hideControls();
			break;
		case 16777233:
			switcher.transitionTo(6, msgId);
			break;
		case 16777236:
			switcher.transitionTo(3, msgId);
			break;
		case 16777240:
			core.hideLoading();
			break;
		case 16777241:
			// When dispatched through StateMachine.handleMessage, the current index is already 4,
			// so this runs onExit and onEnter again and repeats setPauseState.
			if (switcher.getCurrentState() == 4) {
				switcher.transitionTo(4, msgId);
			}
			break;
		case 16777248:
			switcher.transitionTo(3, msgId);
			break;
		case 16777250:
			// Moving to index 3 with this ID makes StoppedState skip its setPlayState call on
			// entry.
			switcher.transitionTo(3, msgId);
			break;
		default:
			break;
		}
	}

	@Override
	public void onExit() {
	}

}
