package unnamed;

import android.app.Activity;

/**
 * A back callback. It turns itself off while it hands the press to the activity, so the
 * dispatcher does not route the press back into it.
 */
public final class BackPressGuard {
   public final int kind;
   public final Activity activity;
   private boolean enabled = true;

   public BackPressGuard(int kind, Activity activity) {
      this.kind = kind;
      this.activity = activity;
   }

   public final boolean isEnabled() {
      return enabled;
   }

   public final void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public final void handleOnBackPressed() {
      setEnabled(false);
      activity.onBackPressed();
      setEnabled(true);
   }
}
