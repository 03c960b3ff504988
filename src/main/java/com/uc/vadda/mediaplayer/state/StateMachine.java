/*
 * Message-driven state machine for the media player core. The constructor builds the seven state
 * handlers and stores them so that each handler's list position is the index used by transitionTo.
 * The machine starts in the idle handler. handleMessage forwards each message to the current
 * handler, which may call back into transitionTo to switch states.
 */
package com.uc.vadda.mediaplayer.state;

import com.uc.vadda.util.log.Logger;
import com.uc.vadda.mediaplayer.core.MediaPlayerCore;

import java.util.ArrayList;
import java.util.List;

/**
 * MediaPlayer state machine
 * 
 */
public class StateMachine implements StateContext {

	private static final String TAG = StateMachine.class.getSimpleName();

	private List<State> states = new ArrayList<State>();
	private State currentHandler;
	private int currentState;

	public StateMachine(MediaPlayerCore core) {
		IdleState idleState = new IdleState(core, this);
		BufferingState bufferState = new BufferingState(core, this);
		PreparingState preparingState = new PreparingState(core, this);
		StoppedState stoppedState = new StoppedState(core, this);
		CompletedState completedState = new CompletedState(core, this);
		PausedState pausedState = new PausedState(core, this);
		PlayingState playingState = new PlayingState(core, this);

		// Insertion order fixes the indices: 0 Idle, 1 Buffering, 2 Preparing, 3 Stopped, 4
		// Completed, 5 Paused, 6 Playing.
		states.add(idleState);
		states.add(bufferState);
		states.add(preparingState);
		states.add(stoppedState);
		states.add(completedState);
		states.add(pausedState);
		states.add(playingState);
		// currentState keeps its default 0, matching the idle handler; onEnter is not run for this
		// initial state.
		currentHandler = idleState;
	}

	/**
	 * 发送action及状态切换处理判断
	 * 
	 * @param msgId
	 */
	public void handleMessage(int msgId) {
		Logger.logObject(TAG, "handleMessage currStateInt = " + currentState);
		currentHandler.doAction(msgId);
	}

	/**
	 * 改变当前状态
	 * 
	 * @param newState
	 */
	@Override
	public void transitionTo(int newState,int msgId) {
		currentHandler.onExit();
		// An index outside 0..6 makes states.get throw after onExit has run but before
		// currentState changes.
		currentHandler = states.get(newState);
		// Updated before onEnter so the entering handler sees its own index from getCurrentState.
		currentState = newState;
		currentHandler.onEnter(msgId);
	}

	@Override
	public int getCurrentState() {
		return currentState;
	}
}
