/*
 * Reports whether the context's current configuration is in night mode.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

public final class ThemeUtil {
   public static boolean isDarkMode(Context context) {
      // The mask keeps only the night bits of uiMode, dropping the type bits.
      int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
      return night == Configuration.UI_MODE_NIGHT_YES;
   }
}
