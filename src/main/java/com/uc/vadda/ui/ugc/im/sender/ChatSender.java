/*
 * Sends packets through the shared TcpPushClient on its own background HandlerThread, so send
 * returns at once and queued sends run one at a time in post order. When the socket is down, the
 * worker opens it and polls until it connects or ten seconds pass; on timeout the callback runs on
 * the main thread.
 */
package com.uc.vadda.ui.ugc.im.sender;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.uc.base.push.tcp.TcpPushClient;

public class ChatSender {
	private Handler workerHandler, mainHandler;
	public ChatSender() {
		HandlerThread handlerThread = new HandlerThread("ChatSender",3);
		handlerThread.start();
		workerHandler = new Handler(handlerThread.getLooper());
		mainHandler = new Handler(Looper.getMainLooper());
	}

	void send(final int type, final String content, final SendCallback callback) {
		workerHandler.post(new Runnable() {
			@Override
			public void run() {
				// A send on an open socket reports nothing back to the callback.
				if (TcpPushClient.getInstance().isSocketConnected()) {
					TcpPushClient.getInstance().sendMsgWithType(type, content);
				} else {
					// Blocks the worker thread, so later queued sends wait until this one connects
					// or times out.
					sendWhenReady(type, content, callback);
				}
			}
		});
	}

	private void sendWhenReady(final int type, final String content, final SendCallback callback) {
		TcpPushClient.getInstance().openSocket();

		long timeoutMs = 10000;//10 seconds
		int waited = 0;
		// Polls every 50 ms; after 200 failed checks waited reaches 10000 and the loop stops. An
		// interrupted sleep still counts 50.
		while (true){
			if (!TcpPushClient.getInstance().isSocketConnected()) {
				waited+=50;
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				TcpPushClient.getInstance().sendMsgWithType(type, content);
				break;
			}

			if (waited>=timeoutMs){
				break;
			}
		}

		// Only true when nothing was sent, because a send breaks out while waited is still below
		// the limit.
		if (waited>=timeoutMs) {
			if (callback != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onTimeout();
					}
				});
			}
		}
	}

}
