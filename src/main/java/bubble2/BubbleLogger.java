/*
 * Static debug logging helpers that write under one fixed tag; both calls check isDebug, which
 * returns false, so neither writes anything.
 */
package bubble2;

import android.util.Log;

public abstract class BubbleLogger {
    public static boolean isDebug() {
        return false;
    }


    public static void logDebug(String msg) {
        if (isDebug()) {
            Log.d("Bubble Button", msg);
        }

    }

    public static void logError(String msg, Throwable err) {
        if (isDebug()) {
            Log.e("Bubble Button", msg, err);
        }
    }
}
