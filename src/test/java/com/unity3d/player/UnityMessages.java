/*
 * Splits the Unity-tagged log lines, each written as object, method and message separated by
 * spaces, into per-target message lists. Tests read them after the code under test has logged.
 */
package com.unity3d.player;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads what the UnityPlayer stand-in logged, as Unity would receive it. */
public final class UnityMessages {
    private UnityMessages() {
    }

    /** The messages sent to this object and method, oldest first. */
    public static List<String> sentTo(String object, String method) {
        // The trailing space keeps Store OnInitialized from matching a method such as
        // OnInitializedX, and leaves only the message after it.
        String prefix = object + " " + method + " ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }

    /** The last message sent to this object and method; fails when there is none. */
    public static String lastSentTo(String object, String method) {
        List<String> messages = sentTo(object, method);
        if (messages.isEmpty()) {
            throw new AssertionError("Unity got nothing on " + object + "." + method);
        }
        return messages.get(messages.size() - 1);
    }
}
