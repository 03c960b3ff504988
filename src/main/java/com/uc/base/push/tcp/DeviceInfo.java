/*
 * Copies settings from the client's TcpConfig into the static fields that the client, heartbeat
 * thread and socket factory read, and builds the JSON bodies sent to the server, each returned as
 * a hex string ready to follow an 8-byte header. applyConfig runs at init and again before every
 * connect, so config changes apply from the next connection. The chat register body carries the
 * login uid and ticket as plain JSON; the push register body carries device and location values
 * and is AES-encrypted before hex encoding. The result body answers a usermsgnotify datagram.
 */
package com.uc.base.push.tcp;

import android.text.TextUtils;

import com.uc.vadda.common.AppConfig;
import com.uc.vadda.manager.login.LoginManager;
import com.uc.vadda.mediaplayer.network.NetworkUtil;
import com.uc.vadda.util.AesCipher;
import com.uc.vadda.util.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    private static final String TAG = "PushTCP:" + DeviceInfo.class.getSimpleName();

    /**
     * Requires TcpPushClient.init to have stored a config first, since every value here is read
     * from getConfig.
     */
    protected static void applyConfig() {
        TcpPushClient.enabled = TcpPushClient.getInstance().getConfig().getEnabled();
        String server = TcpPushClient.getInstance().getConfig().getServer();
        // Server must be "host:port" with exactly one colon; the port is parsed first, so a
        // non-numeric port leaves both the old host and the old port in place.
        if (!TextUtils.isEmpty(server) && server.contains(":")) {
            String[] cmsServerSplit = server.split(":");
            if (cmsServerSplit.length == 2) {
                try {
                    TcpPushClient.serverPort = (Integer.parseInt(cmsServerSplit[1]));
                    TcpPushClient.serverIp = cmsServerSplit[0];
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        int TcpReconnect = TcpPushClient.getInstance().getConfig().getReconnectInterval();
        // Intervals arrive in seconds, so 30 becomes 30000 ms; zero or negative keeps the current
        // value.
        if (TcpReconnect > 0) {
            TcpPushClient.reconnectIntervalMs  = TcpReconnect * 1000;
        }
        int TcpHeartbeat = TcpPushClient.getInstance().getConfig().getHeartbeatInterval();
        if (TcpHeartbeat > 0) {
            HeartbeatThread.heartbeatIntervalMs = TcpHeartbeat * 1000;
        }
        int TcpTimeout = TcpPushClient.getInstance().getConfig().getTimeout();
        if (TcpTimeout > 0) {
            SocketFactory.soTimeoutMs = TcpTimeout * 1000;
        }
        Logger.logFormat(TAG, "readTCPConfig mTcpEnable=" + TcpPushClient.enabled + " TcpServer=" + server
                + " TcpReconnect=" + TcpReconnect
                + " TcpHeartbeat=" + TcpHeartbeat
                + " TcpTimeout=" + TcpTimeout);
    }

    /**
     * Builds {type: register_message, body: {token, uid, ticket}} and hex encodes it without
     * encryption.
     */
    public static String getChatRegisterContent() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "register_message");
            JSONObject object = new JSONObject();
            object.put("token", "chat");
            object.put("uid", LoginManager.getUid());
            object.put("ticket", LoginManager.getTicket());
            jsonObject.putOpt("body", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = jsonObject.toString();
        // the content carries the login ticket, so only its length is logged
        Logger.logFormat(TAG, "getChatRegisterContent jsonString length=" + jsonString.length());
        String contentString = jsonString;
        Logger.logFormat(TAG, "getChatRegisterContent contentString length=" + contentString.length());

        // Newlines are stripped before hex encoding so none reach the wire.
        return ByteUtils.stringToHex(contentString.replace("\n",""));
    }

    public static String getPushRegisterContent() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "register");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Each field has its own try so a failure on one key still leaves the others in the body.
        JSONObject object = new JSONObject();
        try {
            object.put("longitude", AppConfig.readValue("lon"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("latitude", AppConfig.readValue("lat"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("utdid", AppConfig.readValue("utdid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("client_id", AppConfig.readValue("clientid"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("app_ver", AppConfig.readValue("appver"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("location", AppConfig.readValue("location"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            object.put("network", NetworkUtil.getNetworkTypeName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            jsonObject.putOpt("body", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String jsonString = jsonObject.toString();
        Logger.logFormat(TAG, "getPushRegisterContent jsonString=" + jsonString);
        String contentString = AesCipher.encrypt(jsonString);
        // A null from encrypt becomes an empty string, which hex encodes to an empty body.
        if (contentString == null) {
            contentString = "";
        }
        Logger.logFormat(TAG, "getPushRegisterContent contentString=" + contentString);
        return ByteUtils.stringToHex(contentString.replace("\n",""));
    }

    /**
     * Status 1 reports success and 0 a body that failed MessageDispatcher's checks; errorMsg is
     * empty on success.
     */
    public static String getDatagramResponseMsg(int status, String errorMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "result");
            JSONObject object = new JSONObject();
            object.put("status", status);
            object.put("errmsg", errorMsg);
            jsonObject.put("body", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonString = jsonObject.toString();
        Logger.logFormat(TAG, "getDatagramResponseMsg jsonString=" + jsonString);
        return ByteUtils.stringToHex(jsonString);
    }
}
