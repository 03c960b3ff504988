package com.uc.vadda.mediaplayer.state;

public interface StateContext {
	// newState is the index of the state in the state machine's list
	void transitionTo(int newState,int msgId);
	/**
	 * Index last passed to transitionTo; starts at 0 (IdleState).
	 */
	int getCurrentState();
}
