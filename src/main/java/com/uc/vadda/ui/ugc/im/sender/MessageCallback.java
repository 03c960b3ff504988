/*
 * Receives one raw text message from the push channel; ChatMessenger supplies the implementation
 * that parses it.
 */
package com.uc.vadda.ui.ugc.im.sender;

public interface MessageCallback {
	void onMessage(String s);
}
