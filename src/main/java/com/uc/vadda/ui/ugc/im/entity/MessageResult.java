/*
 * Holds the token, time, status and error text of a send result.
 */
package com.uc.vadda.ui.ugc.im.entity;

public class MessageResult {
	public String token;
	public long time;
	public int status;
	public String errmsg;
}
