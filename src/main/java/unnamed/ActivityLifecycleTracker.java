// The plainest declaration a library fragment needs.
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Registering this tracker observes activity events without acting on them, because every callback
 * body is empty.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
   /**
    * The activity argument is ignored and nothing is stored.
    */
   public ActivityLifecycleTracker(Activity activity) {
   }

   public void onActivityCreated(Activity a, Bundle b) {
   }

   public void onActivityStarted(Activity a) {
   }

   public void onActivityResumed(Activity a) {
   }

   public void onActivityPaused(Activity a) {
   }

   public void onActivityStopped(Activity a) {
   }

   public void onActivitySaveInstanceState(Activity a, Bundle b) {
   }

   public void onActivityDestroyed(Activity a) {
   }
}
