package unnamed;

import android.os.Build;
import android.text.InputType;

import java.util.Locale;

public final class InputTypeWorkarounds {
   public static final void applyPasswordFix(InputTypeWorkarounds workarounds, InputTarget inputTarget) {
      workarounds.getClass();
      // Acts only when one of the number class and flag bits and the text password bit are both
      // set in the staged type. The text password bit is then replaced by the number password one.
      if ((inputTarget.getStagedInputType() & (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL)) != 0 && (inputTarget.getStagedInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0) {
         replaceInputFlags(inputTarget, InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_NUMBER_VARIATION_PASSWORD);
      }
   }

   public static final boolean isXiaomiApi29(InputTypeWorkarounds workarounds) {
      workarounds.getClass();
      // Locale.ROOT keeps the manufacturer comparison independent of the device locale.
      String manufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
      return Build.VERSION.SDK_INT == Build.VERSION_CODES.Q && StringChecks.matchesName(manufacturer, "xiaomi");
   }

   public static void replaceInputFlags(InputTarget target, int flagsToDrop, int flagsToAdd) {
      // The drop is applied before the add, so a bit named in both ends up set.
      target.setStagedInputType(target.getStagedInputType() & ~flagsToDrop | flagsToAdd);
   }
}
