package unnamed;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class DisplayUtil {
   /** sp to pixels by the metrics that ReactUtil keeps; maxScale caps the font scale unless NaN. */
   public static float spToPx(float sp, float maxScale) {
      DisplayMetrics metrics = ReactUtil.displayMetrics;
      float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics);
      return Float.isNaN(maxScale) ? px : Math.min(px, sp * metrics.density * maxScale);
   }
}
