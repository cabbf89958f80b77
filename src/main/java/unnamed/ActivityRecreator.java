/*
 * Recreation reads the handler, relaunch method, stop hooks and reflected fields shared in
 * RecreateHooks. On API 28 and up, or when the hooks it needs are missing, it just calls recreate.
 * Otherwise it registers an ActivityLifecycleTracker, posts tasks to the main handler before and
 * after the relaunch, and falls back to recreate if any reflective step throws.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;

import com.dalbeto.kvat.KvatModule;

import java.lang.reflect.Method;

/**
 * Runs one of two actions chosen by kind: 0 recreates the activity, any other value opens the
 * scanner through KvatModule.startScan.
 */
public final class ActivityRecreator implements Runnable {
   public final Activity activity;
   public final int kind;

   public ActivityRecreator(Activity activity, int kind) {
      this.kind = kind;
      this.activity = activity;
   }

   @Override
   public final void run() {
      switch (kind) {
         case 0: {
            // A finishing activity is left alone: it is neither recreated nor relaunched.
            if (!activity.isFinishing()) {
               Handler handler = RecreateHooks.mainHandler;
               Method method = RecreateHooks.relaunchMethod;
               int sdk = Build.VERSION.SDK_INT;
               if (sdk >= Build.VERSION_CODES.P) {
                  activity.recreate();
                  return;
               }

               boolean fallback = sdk == Build.VERSION_CODES.O || sdk == Build.VERSION_CODES.O_MR1;

               // Direct recreate happens on API 26 or 27 without a relaunch method, or when both
               // stop hooks are null; && binds tighter, so the stop-hook test applies on every API
               // below 28.
               if (fallback && method == null || RecreateHooks.stopHookPrimary == null && RecreateHooks.stopHookSecondary == null) {
                  activity.recreate();
                  return;
               }

               relaunch: {
                  try {
                     Object token = RecreateHooks.tokenField.get(activity);
                     // A null token or activity thread breaks out to the plain recreate at the
                     // end.
                     if (token == null) {
                        break relaunch;
                     }

                     Object activityThread = RecreateHooks.mainThreadField.get(activity);
                     if (activityThread == null) {
                        break relaunch;
                     }

                     Application application = activity.getApplication();
                     ActivityLifecycleTracker callback = new ActivityLifecycleTracker(activity);
                     application.registerActivityLifecycleCallbacks(callback);
                     // The tracker is registered, and a kind-2 task carrying it and the token is
                     // posted, before the relaunch starts.
                     handler.post(new PostedTask(callback, token, 2, false));

                     try {
                        if (!fallback) {
                           activity.recreate();
                        } else {
                           // API 26/27: relaunch the activity through the activity thread
                           method.invoke(activityThread, token, null, null, 0, false, null, null, false, false);
                        }
                     } finally {
                        // Posting in finally queues the kind-3 task with the application and
                        // tracker even when recreate or invoke throws.
                        handler.post(new PostedTask(application, callback, 3, false));
                     }
                     return;
                  } catch (Throwable throwable) {
                     // reflection failed; recreate normally below
                  }
               }
               activity.recreate();
            }
            break;
         }
         default: {
            KvatModule.startScan(this.activity);
         }
      }
   }
}
