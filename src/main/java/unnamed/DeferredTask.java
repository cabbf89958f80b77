package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.PowerManager;

import com.dalbeto.kvat.AlertJobService;

import org.json.JSONObject;

/**
 * Kind 0: the lock's turn-off link, which clears the lock settings and closes the dialog. Kind 8:
 * the live tick's thread, which checks alerts, then releases the wake lock and finishes the
 * broadcast.
 */
public final class DeferredTask implements Runnable {
   public final Object first;
   public final Object second;
   public final Object third;
   public final int kind;

   public DeferredTask(Object first, Object second, Object third, int kind) {
      this.first = first;
      this.second = second;
      this.third = third;
      this.kind = kind;
   }

   @Override
   public final void run() {
      if (kind == 0) {
         AppLockManager lock = (AppLockManager) first;
         lock.settings = new JSONObject();
         lock.storage.save(lock.settings);
         ((PinPromptDialog) second).dismiss();
         return;
      }
      PowerManager.WakeLock wakeLock = (PowerManager.WakeLock) second;
      try {
         AlertJobService.checkAlerts((Context) first);
      } catch (Exception e) {
         Logger.warn("live: " + e);
      } finally {
         if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
         }
         ((BroadcastReceiver.PendingResult) third).finish();
      }
   }
}
