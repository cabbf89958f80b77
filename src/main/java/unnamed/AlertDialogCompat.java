// The plainest declaration a library fragment needs.
package unnamed;

import android.app.Dialog;
import android.content.Context;

public class AlertDialogCompat extends Dialog {
   /**
    * Each dialog gets its own controller, so dialogs share no view state.
    */
   public final DialogController controller = new DialogController();

   public AlertDialogCompat(Context context, int theme) {
      super(context, theme);
   }

   /**
    * Hands the theme back unchanged, so the caller's value is used as is.
    */
   public static int resolveTheme(Context context, int theme) {
      return theme;
   }
}
