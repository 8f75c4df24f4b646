/*
 * Both methods log at error level under the "Forum" tag with the stack trace, and they differ only
 * in their message text.
 */
package util;

import android.util.Log;

/**
 * Logs the failures that the app catches and goes on from.
 */
public final class ErrorLog {
    private static final String TAG = "Forum";

    public static void logException(Exception ex) {
        Log.e(TAG, "Exception", ex);
    }

    public static void logError(Error e) {
        Log.e(TAG, "Error", e);
    }
}
