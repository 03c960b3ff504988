/*
 * Handler for state index 6. Entry calls setPlayErrState on the core. One message ID returns to
 * index 0, and five others share a move to index 1.
 */
package com.uc.vadda.mediaplayer.state;

import com.uc.vadda.mediaplayer.core.MediaPlayerCore;

public class PlayingState implements State {

	private MediaPlayerCore core;
	private StateContext switcher;

	public PlayingState(MediaPlayerCore core, StateContext switcher) {
		super();
		this.core = core;
		this.switcher = switcher;
	}

	@Override
	public void onEnter(int msgId) {
		core.setPlayErrState();
	}

	@Override
	public void doAction(int msgId) {
		switch (msgId) {
			case 16777217:
				switcher.transitionTo(0, msgId);
				break;
			case 16777218:
			case 16777220:
			case 16777223:
			case 16777238:
			case 16777239:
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
