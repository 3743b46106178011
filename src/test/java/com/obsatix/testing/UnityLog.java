package com.obsatix.testing;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads what the UnityPlayer stand-in logged as sent to Unity. */
public final class UnityLog {
    private UnityLog() {
    }

    /** Messages sent to "GameRoot"'s method, oldest first. */
    public static List<String> sent(String method) {
        return sent("GameRoot", method);
    }

    /**
     * Log lines on tag "Unity" read "gameObject.method: message"; only the message part is
     * returned, so "GameRoot.Init: x" gives "x".
     */
    public static List<String> sent(String gameObject, String method) {
        // The ": " in the prefix keeps method "Init" from also matching "InitDone".
        String prefix = gameObject + "." + method + ": ";
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg.substring(prefix.length()));
            }
        }
        return messages;
    }
}
