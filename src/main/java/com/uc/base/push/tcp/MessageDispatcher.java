/*
 * Routes datagrams decoded on the receive thread: server requests are answered (heartbeat echo,
 * result datagram) and their JSON delivered, while server responses are only delivered. Listeners
 * are keyed by a type string and always run through the handler given to setHandler, which the
 * client sets to the main looper. clear drops both, after which dispatch ignores every datagram.
 */
package com.uc.base.push.tcp;

import android.os.Handler;
import android.text.TextUtils;

import com.uc.vadda.util.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {

    private final String TAG = "PushTCP:" + MessageDispatcher.class.getSimpleName();
    /**
     * Concurrent map because register and clear run on the handler thread while lookups run on the
     * receive thread and on the main looper.
     */
    private Map<String, TcpMessageListener> listeners = new ConcurrentHashMap<>();

    public void register(String key, TcpMessageListener receiver) {
        listeners.put(key, receiver);
    }

    private Handler handler;
    protected void   setHandler(Handler handler) {
        this.handler = handler;
    }

    protected void clear() {
        handler = null;
        listeners.clear();
    }

    protected void dispatch(DatagramStruct msg) {
        Logger.logFormat(TAG, "handleMsg msg=" + msg);
        // A null handler means the service is stopped or not yet started, so the datagram is
        // dropped unanswered.
        if (handler == null || msg == null) {
            return;
        }

        // requestId 0 is a request from the server that expects a reply; 1 is the server's answer
        // to something this client sent.
        if (msg.requestId == 0) {
            switch (msg.datagramId) {
                case 0: {//普通数据报，请求服务器
                    dispatchJson(msg.content);
                    break;
                }
                case 1: {//心跳包，请求服务器
                    sendHeartbeatResponse();
                    break;
                }
            }
        } else if (msg.requestId == 1) {
            switch (msg.datagramId) {
                case 0: {//普通数据报，服务器响应
                    Logger.logFormat(TAG, "handleMsg normal datagram response");
                    dispatchResponse(msg.content);
                    break;
                }
                case 1: {//心跳包，服务器响应
                    Logger.logFormat(TAG, "handleMsg heartbeat response");
                    break;
                }
            }
        }
    }

    private void dispatchJson(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject object = new JSONObject(jsonString);
                String type = object.optString("type");
                switch (type) {
                    case "usermsgnotify": {
                        int status = 1;
                        String errorMsg = "";
                        JSONObject body = object.optJSONObject("body");
                        String bodyString = object.optString("body");
                        // type is known to be non-empty here; the check rejects a body that is
                        // missing or not a JSON object, answering status 0 with the raw text and
                        // skipping the listener.
                        if (TextUtils.isEmpty(type) || body == null || TextUtils.isEmpty(bodyString)) {
                            status = 0;
                            errorMsg = "JSONException:" + jsonString;
                        }
                        // The result datagram is queued before the listener is posted, so the
                        // server is answered even when no listener is registered.
                        sendDatagramResponse(status, errorMsg);
                        notifyListener(status, type, bodyString);
                        break;
                    }
                    case "push_message":
                    case "send_message_result": {
                        // Chat messages go to the listener registered under "private_chat" with
                        // the whole JSON, not just its body.
                        notifyListener(1, "private_chat", jsonString);
                        break;
                    }
                }
            } catch (JSONException e) {
                // Unparseable JSON gets neither a result datagram nor a listener call.
                e.printStackTrace();
            }
        }
    }

    private void dispatchResponse(String jsonString) {
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject object = new JSONObject(jsonString);
                String type = object.optString("type");
                switch (type) {
                    case "push_message":
                    case "send_message_result": {
                        notifyListener(1, "private_chat", jsonString);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyListener(int status, final String type, final String msg) {
        // Only status 1 reaches a listener; the callback runs later on the handler's looper, not
        // on the receive thread.
        if(status == 1) {
            if (listeners.get(type) != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listeners.get(type).onMessage(msg);
                    }
                });
            }
        }
    }

    private void sendHeartbeatResponse() {
        byte[] response = new byte[8];
        int headerId = 0XFE;
        response[0] = ByteUtils.intToBytes(headerId, 1)[0];
        int headerId2 = 0XF1;
        response[1] = ByteUtils.intToBytes(headerId2, 1)[0];
        int version = 1;
        response[2] = ByteUtils.intToBytes(version, 1)[0];
        int requestId = 1;
        int b7 = 0;
        int b6 = 1;
        int b5 = 0;
        // Evaluates to 0x60: response bit 6 plus heartbeat bit 5, with bytes 4 to 7 left at zero.
        int flag = (b7 << 7) | (requestId << 6) | (b6 << 5) | b5;
        response[3] = ByteUtils.intToBytes(flag, 1)[0];
        String heartbeatResponseMsg = ByteUtils.bytesToHex(response);
        Logger.logFormat(TAG, "sendHeartbeatResponseMsg heartbeatResponseMsg=" + heartbeatResponseMsg);
        TcpPushClient.getInstance().sendMsg(heartbeatResponseMsg);
    }

    private void sendDatagramResponse(int status, String errorMsg) {
        byte[] response = new byte[8];
        int headerId = 0XFE;
        response[0] = ByteUtils.intToBytes(headerId, 1)[0];
        int headerId2 = 0XF1;
        response[1] = ByteUtils.intToBytes(headerId2, 1)[0];
        int version = 1;
        response[2] = ByteUtils.intToBytes(version, 1)[0];
        int requestId = 1;
        int b7 = 0;
        int b6 = 0;
        int b5 = 0;
        // Evaluates to 0x40: a response carrying a normal datagram.
        int flag = (b7 << 7) | (requestId << 6) | (b6 << 5) | b5;
        response[3] = ByteUtils.intToBytes(flag, 1)[0];
        String   content = DeviceInfo.getDatagramResponseMsg(status, errorMsg);
        // The content is hex, so half its length is the byte count; a 30-character string gives
        // the length bytes 00 00 00 0F.
        int size = content.length() / 2;
        byte[] sizeBytes = ByteUtils.intToBytes(size, 4);
        System.arraycopy(sizeBytes, 0, response, 4, 4);
        String header = ByteUtils.bytesToHex(response);
        String datagramResponseMsg = header + content;
        Logger.logFormat(TAG, "sendDatagramResponseMsg datagramResponseMsg=" + datagramResponseMsg);
        TcpPushClient.getInstance().sendMsg(datagramResponseMsg);
    }
}
