package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity engine's UnityPlayer, which no registry serves: it holds the activity
 * the plug-ins work in and logs each message sent to Unity under the tag "Unity", as
 * "object method message".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + " " + method + " " + message);
    }
}
