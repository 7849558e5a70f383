/*
 * Builds each event as a JSON object and hands its text to UnityPlayer.UnitySendMessage, always
 * for the same GameObject and method; send is the form without an object.
 */
package com.pelrivia.renderingplugin;

import org.json.JSONException;
import org.json.JSONObject;

import com.unity3d.player.UnityPlayer;

/**
 * Hands events to Unity: one message a call to one receiver GameObject, as JSON text with the
 * listener id, the event id and, where given, the object, so the Unity side can route it by
 * listener id.
 */
public class Messanger
{
    public static final String RECEIVER_GAME_OBJECT = "ETNativeReceiver";
    public static final String RECEIVER_METHOD = "OnNativeEvent";

    public static void send(int listenerId, int eventId)
    {
        sendAndForget(listenerId, eventId, null);
    }

    /** The object is not kept once its message is sent. */
    public static void sendAndForget(int listenerId, int eventId, UnityObject object)
    {
        try {
            // For example, listener 11 and event 3 with a ClickThroughArgs object give
            // {"listenerId":11,"eventId":3,"object":{"type":"ClickThroughArgs","fields":{"Url":...}}}.
            JSONObject message = new JSONObject().put("listenerId", listenerId).put("eventId", eventId);
            if (object != null)
                message.put("object", object.toJson());
            UnityPlayer.UnitySendMessage(RECEIVER_GAME_OBJECT, RECEIVER_METHOD, message.toString());
        } catch (JSONException ex) {
            // JSONException is checked, so it is rethrown unchecked to keep send free of a throws
            // clause.
            throw new IllegalStateException(ex);
        }
    }
}
