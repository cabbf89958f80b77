package unnamed;

import android.content.Context;

/**
 * Push registration. Push delivery is Google's service, which can't be reached here and is not
 * rebuilt: nothing starts, push is recorded as unavailable (so LiveService keeps its loop), and
 * unregistering clears the record.
 */
public final class ApiSyncScheduler {
   public static void init(Context context) {
   }

   public static void schedule(Context context) {
      context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putBoolean("push_ok", false).apply();
   }

   public static void unregister(Context context, String token) {
      context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().clear().apply();
   }
}
