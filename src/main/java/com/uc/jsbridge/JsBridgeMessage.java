/*
 * Holds one bridge message as five optional string fields and converts it to and from JSON. toJson
 * writes all five fields into one object, and fromJsonArray reads an array of such objects back
 * into a list. Both use the same five key names, so a key renamed in one method must be renamed in
 * the other.
 */
package com.uc.jsbridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsBridgeMessage {

    private String responseId;
    private String responseData;
    private String callbackId;
    private String data;
    private String handlerName;

    public String getResponseId() {
        return responseId;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getHandlerName() {
        return handlerName;
    }

    public void setHandlerName(String handlerName) {
        this.handlerName = handlerName;
    }

    /**
     * Returns null if a JSONException occurs. Null fields are left out of the object, because
     * putting null removes that key, and fromJsonArray reads a missing key back as null.
     */
    public String toJson (){
        String result = null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("callbackId", getCallbackId());
            jsonObject.put("data", getData());
            jsonObject.put("handlerName", getHandlerName());
            jsonObject.put("responseData", getResponseData());
            jsonObject.put("responseId", getResponseId());
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Never returns null. On malformed input, or on an element that is not an object, the catch
     * ends the loop and the messages read so far are returned. For example, [{"data":"x"},5] gives
     * one message, and unparsable text gives an empty list.
     */
    public static List<JsBridgeMessage> fromJsonArray(String json){
        List<JsBridgeMessage> messageList = new ArrayList<JsBridgeMessage>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0, len = array.length(); i < len; i++) {
                JsBridgeMessage message = new JsBridgeMessage();
                JSONObject jsonObject = array.getJSONObject(i);

                // Each key is checked with has() first, because getString throws on a missing key.
                message.setHandlerName(jsonObject.has("handlerName")?jsonObject.getString("handlerName"):null);
                message.setCallbackId(jsonObject.has("callbackId")?jsonObject.getString("callbackId"):null);
                message.setResponseData(jsonObject.has("responseData")?jsonObject.getString("responseData"):null);
                message.setResponseId(jsonObject.has("responseId")?jsonObject.getString("responseId"):null);
                message.setData(jsonObject.has("data")?jsonObject.getString("data") :null);

                messageList.add(message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return messageList;
    }

}
