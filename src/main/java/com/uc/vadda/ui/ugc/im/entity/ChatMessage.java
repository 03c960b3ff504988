/*
 * Holds one chat message: sender, receiver, Base64-free text content, send time, extra text, an
 * integer type and a read flag, each behind a getter and setter. The public fields token,
 * timestamp and priority sit outside the accessors; ChatMessenger reads token directly when it
 * encodes an outgoing message.
 */
package com.uc.vadda.ui.ugc.im.entity;

public class ChatMessage {
	private Long id;
	private String sender;
	private String receiver;
	private String content;
	private Long sendTime;
	private String extra;
	private Integer type;
	/**
	 * Defaults to true, so a message built with the no-argument constructor counts as read until
	 * setRead is called; incoming pushes set it to false.
	 */
	private Boolean read = true;

	/**
	 * Sent as String.valueOf(token), so a null token goes out as the text "null".
	 */
	public String token;
	public long timestamp;
	public short priority;

	public ChatMessage() {
	}

	/**
	 * Assigns read as given, so passing null here replaces the true default with null.
	 */
	public ChatMessage(Long id, String sender, String receiver, String content, Long sendTime,String extra, Integer type,Boolean read) {
		this.id = id;
		this.sender = sender;
		this.receiver = receiver;
		this.content = content;
		this.sendTime = sendTime;
		this.extra = extra;
		this.type = type;
		this.read = read;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Long getSendTime() {
		return sendTime;
	}

	public void setSendTime(Long sendTime) {
		this.sendTime = sendTime;
	}

	public String getExtra() {
		return extra;
	}

	public void setExtra(String extra) {
		this.extra = extra;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	/**
	 * Returns the boxed Boolean, which is null when the full constructor or setRead was given
	 * null.
	 */
	public Boolean isRead() {
		return read;
	}

	public void setRead(Boolean read) {
		this.read = read;
	}
}
