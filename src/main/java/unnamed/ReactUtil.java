/*
 * Holds a process-wide copy of the display metrics and a plain assertion helper.
 */
package unnamed;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ReactUtil {
   public static volatile DisplayMetrics displayMetrics;

   public static void initDisplayMetrics(Context context) {
      DisplayMetrics metrics = new DisplayMetrics();
      // setTo copies the values, so later changes to the resources' own metrics do not reach the
      // stored copy.
      metrics.setTo(context.getResources().getDisplayMetrics());
      // Published only once filled; the field is volatile, so other threads see the finished copy.
      displayMetrics = metrics;
   }

   public static void assertCondition(boolean condition, String message) {
      if (!condition) {
         throw new AssertionError(message);
      }
   }
}
