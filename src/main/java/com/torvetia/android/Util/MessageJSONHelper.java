/*
 * Converts chat Message objects to and from JSON using the key names below. getAsJSONObject writes
 * a message out. The parseMessage overloads read one back, and the string form first parses the
 * text through JSONHelper.optJsonObject.
 */
package com.torvetia.android.Util;

import android.util.Log;

import com.torvetia.db.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageJSONHelper {

    public static final String MSG_ID = "id";
    public static final String MSG_SESSION_ID = "sessionId";
    public static final String MSG_SENDER_ID = "senderId";
    public static final String MSG_SENDER = "sender";
    public static final String MSG_CONTENT = "message";
    public static final String MSG_SENDER_TYPE = "user_type";
    public static final String MSG_STATUS = "status";
    public static final String MSG_TIMESTAMP = "timestamp";
    public static final String MSG_URI = "uri";


    public static JSONObject getAsJSONObject(Message chatMessage) {
        JSONObject msgJson = new JSONObject();
        // A put failure is logged and the partly filled object is returned; with org.json, putting
        // a null value drops the key.
        try {
            msgJson.put(MSG_SENDER_ID, chatMessage.getUserId());
            msgJson.put(MSG_SENDER, chatMessage.getUserName());
            msgJson.put(MSG_CONTENT, chatMessage.getMessageText());
            msgJson.put(MSG_SENDER_TYPE, chatMessage.getUserType());
            msgJson.put(MSG_STATUS, chatMessage.getMessageStatus());
            msgJson.put(MSG_TIMESTAMP, chatMessage.getMessageTime());
            msgJson.put(MSG_URI, chatMessage.getUri());
        } catch (JSONException e) {
            Log.e("Message", "getAsJSONObject : " + e.toString());
        }
        return msgJson;
    }

    public static Message parseMessage(JSONObject messageObj) {

        Message chatMessage = null;

        // A null input gives a null Message. Missing keys read as defaults: optString gives "" and
        // optLong gives 0, so a message sent without a uri parses with uri "".
        if (messageObj != null) {
            chatMessage = new Message();
            chatMessage.setUserId(messageObj.optString(MSG_SENDER_ID));
            chatMessage.setUserName(messageObj.optString(MSG_SENDER));
            chatMessage.setMessageText(messageObj.optString(MSG_CONTENT));
            // Parsed messages are always marked OTHER and DELIVERED, whatever user_type and status
            // the JSON holds.
            chatMessage.setUserType("OTHER");
            chatMessage.setMessageStatus("DELIVERED");
            chatMessage.setMessageTime(messageObj.optLong(MSG_TIMESTAMP));
            chatMessage.setUri(messageObj.optString(MSG_URI));
        }
        return chatMessage;
    }

    public static Message parseMessage(String jsonMsg) {
        // Malformed text makes optJsonObject log and return null, which then becomes a null
        // Message.
        JSONObject jsonObj = JSONHelper.optJsonObject(jsonMsg);
        return parseMessage(jsonObj);
    }
}
