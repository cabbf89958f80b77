/*
 * Logs the method name alone, or "method: message" when the message is non-null, at debug level.
 */
package unnamed;

import android.util.Log;

public final class LifecycleLogger {
   public final void log(String method, String message) {
      Log.d("ReactHost", message == null ? method : method + ": " + message);
   }
}
