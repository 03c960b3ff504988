/*
 * Keeps the actions that are in progress, keyed by sequence number, and starts each one when it is
 * added. When a result arrives for a known number, the action is removed and the result is posted
 * as message 1 to the dispatcher's main-thread handler.
 */
package com.valtano.share.action;

import com.valtano.share.core.ShareDispatcher;

import java.util.concurrent.ConcurrentHashMap;

public class ActionManager {
	
	private static ConcurrentHashMap<Integer, Action> actions;
	private static ActionManager instance;
	
	static {
		actions = new ConcurrentHashMap<Integer, Action>();
	}
	
	public static ActionManager getInstance() {
		if(instance == null) {
			synchronized (ActionManager.class) {
				if(instance == null) {
					instance = new ActionManager();
				}
			}
		}
		return instance;
	}
	
	public void addAction(Action act) {
		if(act != null && act.hasPlatformName()) {
			// An action without a platform name, or one whose sequence number is already held, is
			// dropped and never started.
			if(!actions.containsKey(act.getSeqNum())) {
				actions.put(act.getSeqNum(), act);
				
				act.start();
			} 
		}
	}
	
	public void finishAction(ActionRet.Result ret) {
		if(ret != null && actions.containsKey(ret.seqNum)){
			actions.remove(ret.seqNum);
			ShareDispatcher.getInstance().getHandler().obtainMessage(1, ret).sendToTarget();
		}
	}
	
}
