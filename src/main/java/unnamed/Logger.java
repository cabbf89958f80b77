/*
 * Static logging helpers under one fixed tag, plus a warn that takes its own tag. report logs at
 * error level with a new exception attached, so the log records the stack trace of report's
 * caller.
 */
package unnamed;

import android.util.Log;

public final class Logger {
   private static final String TAG = "KVAT";

   public static void error(String message) {
      Log.e(TAG, message);
   }

   public static void warn(String message) {
      Log.w(TAG, message);
   }

   public static void warn(String tag, String method, String message) {
      Log.w(tag, method + ": " + message);
   }

   public static void report(String message) {
      Log.e(TAG, message, new IllegalStateException(message));
   }
}
