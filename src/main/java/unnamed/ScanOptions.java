/*
 * Carries what a scanner launch needs: the starting activity, extra named values and the capture
 * activity class.
 */
package unnamed;

import android.app.Activity;

import java.util.HashMap;

/** What the scanner is started with. */
public final class ScanOptions {
   public final Activity activity;
   public final HashMap<String, Object> moreExtras = new HashMap<>();
   public Class<?> captureActivity;
   /**
    * A fixed request code, the same for every instance.
    */
   public final int requestCode = 0x0000c0de;

   public ScanOptions(Activity activity) {
      this.activity = activity;
   }
}
