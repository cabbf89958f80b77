/*
 * Logs an error and its stack trace under the tag "ReactNative".
 */
package unnamed;

import android.util.Log;

public final class ErrorReporter {
   public static void report(Throwable error) {
      Log.e("ReactNative", error.getMessage(), error);
   }
}
