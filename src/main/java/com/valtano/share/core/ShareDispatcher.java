/*
 * Routes share requests from callers to a background service and routes results back to caller
 * listeners, both through one handler on the main looper. send checks SDK state, assigns a
 * sequence number, stores the listener under it and posts message 0. On message 0 the handler lets
 * the listener adjust the ShareParams, then starts ActService. ActionManager.finishAction later
 * posts message 1 with a result, and the handler calls onSuccess, onFailed or onCancel on the
 * listener found by the same sequence number.
 */
package com.valtano.share.core;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valtano.share.action.ActService;
import com.valtano.share.action.ActionRet;
import com.valtano.share.bean.ShareParams;
import com.valtano.share.core.util.PlatformUtil;
import com.valtano.share.open.OnActionListener;
import com.valtano.share.open.OnShareActionListener;
import com.valtano.share.open.ShareSdk;

import java.util.HashSet;
import java.util.WeakHashMap;

public class ShareDispatcher{

	private static ShareDispatcher instance;
	/**
	 * Starts at 100 and increases by one per request that passes the checks, so the first request
	 * gets 100 and the next 101.
	 */
	private static int seqNumber = 100;
	/**
	 * Weakly keyed by the boxed sequence number; an entry survives only while that Integer is also
	 * held in seqKeys.
	 */
	private static WeakHashMap<Integer, OnActionListener> listeners;
	// Strong references to the map keys, so entries stay until a result arrives.
	private static final HashSet<Integer> seqKeys = new HashSet<Integer>();
	private static DispatchHandler handler;

	static {
		listeners = new WeakHashMap<Integer, OnActionListener>();
		handler = new DispatchHandler(Looper.getMainLooper());
	}
	
	public static ShareDispatcher getInstance() {
		if(instance == null) {
			synchronized (ShareDispatcher.class) {
				if(instance == null) {
					instance = new ShareDispatcher();
				}
			}
		}
		return instance;
	}

	public synchronized void send(Bundle request, OnActionListener listener) {
		if(null != request){
			String platformName = request.getString("platformName");

			// These early exits report codes 10106, 10107 and 10109 before a sequence number is
			// consumed, so no message is posted.
			if(!ShareSdk.isSdkInitialized()) {
				listener.onFailed(platformName, 10106, "Sdk not initialized");
				return;
			}

			//初始化Sdk配置的时候出现错误
			if(!ShareSdk.availableSdkCongfig()) {
				listener.onFailed(platformName, 10107, "Sdk read config xml error");
				return;
			}

			//SDK没有该功能
			if(!PlatformUtil.isPlatformAvailable(platformName)) {
				listener.onFailed(platformName, 10109, "SDK没有该功能，请检查打包是否选择正确");
				return ;
			}

			// The number is stored in the Bundle so the handler and the service can find the
			// listener again.
			int seqNum = seqNumber++;
			request.putInt("seqNum", seqNum);
			
			if(null != listener){
				Integer key = seqNum;
				seqKeys.add(key);
				listeners.put(key, listener);
			}
			// what 0 asks the handler to start the action on the main thread.
			Message msg = new Message();
			msg.what = 0;
			msg.setData(request);
			getHandler().sendMessage(msg);
		}
	}

	/**
	 * Recreates the handler if the static one is null; normally the static block has already set
	 * it.
	 */
	public DispatchHandler getHandler(){
		if(null == handler){
			handler = new DispatchHandler(Looper.getMainLooper());
		}
		return handler;
	}

	public static final class DispatchHandler extends Handler {
		public DispatchHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				Bundle b = msg.getData();
				if(null != b){
					String platformName = b.getString("platformName");
					int seqNum = b.getInt("seqNum");
					// A request with no listener still starts the service; only the callbacks are
					// skipped.
					OnActionListener listener = listeners.get(seqNum);
					if(listener != null) {
						listener.onPreAction(platformName, null);
						if(listener instanceof OnShareActionListener){
							ShareParams sp =b.getParcelable("shareParam");
							ShareParams finalSp = ((OnShareActionListener)listener).onPreShareAction(platformName, sp);
							// A null return keeps the original ShareParams in the Bundle.
							if(finalSp != null){
								b.putParcelable("shareParam", finalSp);
							}
						}
					}

					Intent intent = new Intent(ShareSdk.getApplicationContext(), ActService.class);
					intent.setAction("action_start");
					intent.putExtras(b);
					ShareSdk.getApplicationContext().startService(intent);
				}
				break;
			}
			case 1:
				// Results come from ActionManager.finishAction as ActionRet.Result objects.
				if (msg.obj !=null && msg.obj instanceof ActionRet.Result) {
					ActionRet.Result ret = (ActionRet.Result) msg.obj;
					OnActionListener listen = listeners.get(ret.seqNum);
					if(listen != null) {
						if("result_success".equals(ret.status)) {
							// Dropping the strong key after a final status lets the weak map entry
							// be collected.
							seqKeys.remove(ret.seqNum);
							if(ret instanceof ActionRet.LoginResult) {
								listen.onSuccess(ret.platformName, ((ActionRet.LoginResult) ret).userInfo);
							} else {
								listen.onSuccess(ret.platformName, null);
							}
						} else if("result_failed".equals(ret.status)) {
							seqKeys.remove(ret.seqNum);
							if (ret.error !=null) {
								listen.onFailed(ret.platformName, ret.error.getErrorCode(), ret.error.getErrorMsg());
							} else {
								// A failure without an error object is reported as code -1 with an
								// empty message.
								listen.onFailed(ret.platformName,-1, "");
							}
						} else if("result_cancle".equals(ret.status)) {
							seqKeys.remove(ret.seqNum);
							listen.onCancel(ret.platformName);
						}
					}
				}
				break;
			default:
				break;
			}
		}

	}

}
