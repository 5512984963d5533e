/*
 * Forwards debug messages to Android's Log.d under the caller's tag.
 */
package net.lanbeno.dispy.client;

import android.util.Log;

/**
 * Debug log, to Android's log.
 */
public class LogCat {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
