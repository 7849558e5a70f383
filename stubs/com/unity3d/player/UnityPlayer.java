// Stand-in for the Unity engine, which is not rebuilt here and brings the real class in a Unity
// build: the activity that the plugin uses, and the call that hands a message to a Unity
// GameObject, which only logs it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static final String TAG = "UnitySendMessage";

    public static Activity currentActivity;

    /**
     * Only logs the message; Unity calls the GameObject's method.
     */
    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        Log.i(TAG, gameObject + "." + method + " " + message);
    }
}
