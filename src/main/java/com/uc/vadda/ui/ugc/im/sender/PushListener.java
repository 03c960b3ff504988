/*
 * Adapts the TCP client's listener to a MessageCallback, forwarding each received string
 * unchanged. The package-private constructor limits creation to this package.
 */
package com.uc.vadda.ui.ugc.im.sender;

import com.uc.base.push.tcp.TcpMessageListener;

public class PushListener implements TcpMessageListener {
	private MessageCallback callback;
	PushListener(MessageCallback callback){
		this.callback = callback;
	}

	@Override
	public void onMessage(String s) {
		callback.onMessage(s);
	}
}
