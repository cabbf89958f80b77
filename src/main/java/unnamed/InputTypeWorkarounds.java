package unnamed;

import android.os.Build;

import java.util.Locale;

public final class InputTypeWorkarounds {
   public static final void applyPasswordFix(InputTypeWorkarounds workarounds, InputTarget inputTarget) {
      workarounds.getClass();
      // Acts only when one of the 12290 bits and bit 128 are both set in the staged type. Bit 128
      // is then replaced by 16.
      if ((inputTarget.getStagedInputType() & 12290) != 0 && (inputTarget.getStagedInputType() & 128) != 0) {
         replaceInputFlags(inputTarget, 128, 16);
      }
   }

   public static final boolean isXiaomiApi29(InputTypeWorkarounds workarounds) {
      workarounds.getClass();
      String manufacturer = Build.MANUFACTURER;
      // Locale.ROOT keeps the manufacturer comparison independent of the device locale.
      manufacturer = manufacturer.toLowerCase(Locale.ROOT);
      boolean matches;
      if (Build.VERSION.SDK_INT == 29 && StringChecks.matchesName(manufacturer, "xiaomi")) {
         matches = true;
      } else {
         matches = false;
      }

      return matches;
   }

   public static void replaceInputFlags(InputTarget target, int flagsToDrop, int flagsToAdd) {
      // The drop is applied before the add, so a bit named in both ends up set.
      target.setStagedInputType(target.getStagedInputType() & ~flagsToDrop | flagsToAdd);
   }
}
