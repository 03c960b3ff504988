/*
 * Handler for state index 5. Entry shows the loading indicator. Message IDs move to index 0, 1 or
 * 3, hide loading, or re-enter this state.
 */
package com.uc.vadda.mediaplayer.state;

import com.uc.vadda.mediaplayer.core.MediaPlayerCore;

public class PausedState implements State {
	private MediaPlayerCore core;
	private StateContext switcher;
	
	public PausedState(MediaPlayerCore core, StateContext switcher) {
		super();
		this.core = core;
		this.switcher = switcher;
	}
	
	@Override
	public void onEnter(int msgId) {
		core.showLoading();
	}

	@Override
	public void doAction(int msgId) {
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
		case 16777240:
			core.hideLoading();
			break;
		case 16777241:
			// Through handleMessage the current index is 5 here, so this re-enters the state and
			// shows loading again.
			if (switcher.getCurrentState() == 5) {
				switcher.transitionTo(5, msgId);
			}
			break;
		case 16777248:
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
