/*
 * Connects the chat feature to the shared TCP push client. The constructor registers a listener on
 * the "private_chat" channel with settings read from AppConfig, and connect and disconnect start
 * and stop that client's service. Outgoing messages and results are wrapped as JSON with a type
 * and a body, passed through PacketEncoder and queued on ChatSender as packet type 128 or 192.
 * Incoming text comes back through PushListener, is parsed, and push_message batches or
 * send_message_result replies go to the ImListCallback given at construction.
 */
package com.uc.vadda.ui.ugc.im.sender;

import android.text.TextUtils;
import android.util.Base64;

import com.uc.base.push.tcp.DeviceInfo;
import com.uc.base.push.tcp.PacketEncoder;
import com.uc.base.push.tcp.TcpConfig;
import com.uc.base.push.tcp.TcpPushClient;
import com.uc.vadda.common.AppConfig;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.ui.ugc.im.entity.ChatMessage;
import com.uc.vadda.ui.ugc.im.entity.MessageResult;
import com.uc.vadda.ui.ugc.im.service.ImListCallback;
import com.uc.vadda.ui.ugc.im.service.ImSession;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessenger implements ImSession {
	private ChatSender sender;
	private ImListCallback service;

	public ChatMessenger(ImListCallback service) {
		this.service = service;

		sender = new ChatSender();

		// The service is checked again at delivery time, so a null service drops incoming text.
		pushListener = new PushListener(new MessageCallback() {
			@Override
			public void onMessage(String s) {
				if (ChatMessenger.this.service != null) {
                    handleIncoming(s, ChatMessenger.this.service);
				}
			}
		});

		// Each getter reads AppConfig at the moment the client calls it, rather than once at
		// construction.
		TcpPushClient.getInstance().init("private_chat", pushListener, new TcpConfig() {

			@Override
			public int getEnabled() {
				return AppConfig.getInt("chat_tcp_enable");
			}

			@Override
			public String getServer() {
				return AppConfig.readValue("chat_tcp_server");
			}

			@Override
			public int getReconnectInterval() {
				return AppConfig.getInt("chat_tcp_reconnect");
			}

			@Override
			public int getHeartbeatInterval() {
				return AppConfig.getInt("chat_tcp_heartbeat");
			}

			@Override
			public int getTimeout() {
				return AppConfig.getInt("chat_tcp_timeout");
			}

			@Override
			public String getRegisterContent() {
				return DeviceInfo.getChatRegisterContent();
			}
		});
	}

	/**
	 * Declared after the constructor but assigned inside it.
	 */
	private PushListener pushListener;

	@Override
	public void connect() {
		TcpPushClient.getInstance().startService();
	}

	@Override
	public void disconnect() {
		TcpPushClient.getInstance().stopService();
	}

	/**
	 * Skips encoding; the text is queued on ChatSender exactly as given.
	 */
	public void sendRaw(int type, String s, SendCallback callback) {
		sender.send(type, s, callback);
	}

	@Override
	public void sendMessage(ChatMessage chat, SendCallback callback) {
		// An empty or null encoding queues nothing, so the callback is never called either.
		String content = encodeMessage(chat);
		if (!TextUtils.isEmpty(content)) {
			sendRaw(128, content, callback);
		}
	}

	@Override
	public void sendResult(MessageResult result, SendCallback callback) {
		String content = encodeResult(result);
		if (!TextUtils.isEmpty(content)) {
			sendRaw(192, content, callback);
		}
	}

	public String encodeMessage(ChatMessage chat) {
		JSONObject json = new JSONObject();
		try {
			JSONObject body = new JSONObject();
			body.put("token", String.valueOf(chat.token));
			// The sender is always the logged-in user's uid; the message's own sender field is not
			// sent.
			body.put("sender", LoginManager.getCurrentUser().getUid());
			body.put("receiver", chat.getReceiver());
			// Null or empty content becomes ""; other content is encoded with the platform default
			// charset and default Base64 flags, which handleIncoming mirrors when decoding.
			body.put("content", TextUtils.isEmpty(chat.getContent()) ? "" : Base64.encodeToString(chat.getContent().getBytes(), Base64.DEFAULT));

			json.put("type", "send_message");
			json.put("body", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return PacketEncoder.encode(json.toString());
	}

	public String encodeResult(MessageResult result) {
		JSONObject json = new JSONObject();
		try {
			JSONObject body = new JSONObject();
			// A null token or errmsg leaves that key out of the body, since JSONObject.put with a
			// null value removes the name.
			body.put("token", result.token);
			body.put("time", result.time);
			body.put("status", result.status);
			body.put("errmsg", result.errmsg);

			json.put("type", "push_message_result");
			json.put("body", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return PacketEncoder.encode(json.toString());
	}

	/**
	 * Ignores empty text, a missing type or body, and any type other than the two handled below.
	 */
	private void handleIncoming(String data, ImListCallback service) {
		if (!TextUtils.isEmpty(data) && service != null) {
			try {
				JSONObject json = new JSONObject(data);
				String type = json.optString("type");
				JSONObject body = json.optJSONObject("body");
				if (!TextUtils.isEmpty(type) && body != null) {
					switch (type) {
						case "push_message": {
							String token = body.optString("token");

							List<ChatMessage> messages = null;

							JSONArray array = body.optJSONArray("data");

							// A missing or empty data array means onMessagesPushed is not called
							// for this push.
							if (array != null && array.length() > 0) {
								messages = new LinkedList<>();

								int count = array.length();
								for (int i = 0; i < count; ++i) {
									// An element that is not an object throws JSONException, which
									// abandons the whole batch, including messages already parsed.
									JSONObject chat = array.getJSONObject(i);
									ChatMessage message = new ChatMessage();
									// Pushed messages start unread, overriding ChatMessage's
									// default of true.
									message.setRead(false);
									message.setSender(chat.optString("sender"));
									message.setReceiver(chat.optString("receiver"));
									String content = chat.optString("content");
									message.setContent(new String(Base64.decode(content.getBytes(), Base64.DEFAULT)));
									// A missing or non-numeric send_time leaves sendTime null.
									// compareSendTime then sorts its conversation last.
									try {
										message.setSendTime(Long.parseLong(chat.optString("send_time")));
									} catch (Exception e) {
									}

									messages.add(message);
								}
								service.onMessagesPushed(token, messages);
							}
							break;
						}
						case "send_message_result": {
							MessageResult result = new MessageResult();
							// optString yields "" for a missing key, so token and errmsg are never
							// null here.
							result.token = body.optString("token");
							result.errmsg = body.optString("errmsg");

							// Status and time stay 0 when their keys are absent.
							if (body.has("status")) {
								result.status = body.optInt("status");
							}

							if (body.has("time")) {
								result.time = body.optLong("time");
							}

							service.onSendResult(result);
							break;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
