package unnamed;

import android.view.View;

/**
 * One key of the PIN dialog: a digit (eight at most), "del", "ok" (submits from four digits) or
 * "bio". A positive maxDigits submits as soon as that many digits are in.
 */
public final class KeyClickListener implements View.OnClickListener {
   public final PinPromptDialog dialog;
   public final String key;

   public KeyClickListener(PinPromptDialog dialog, String key) {
      this.dialog = dialog;
      this.key = key;
   }

   @Override
   public final void onClick(View view) {
      StringBuilder pin = dialog.pin;
      switch (key) {
         case "del":
            if (pin.length() > 0) {
               pin.setLength(pin.length() - 1);
               dialog.refreshDots();
            }
            return;
         case "bio":
            if (dialog.dialogListener != null) {
               dialog.dialogListener.run();
            }
            return;
         case "ok":
            if (pin.length() >= 4) {
               submit();
            }
            return;
         default:
            if (pin.length() >= 8) {
               return;
            }
            pin.append(key);
            dialog.refreshDots();
            if (dialog.maxDigits > 0 && pin.length() == dialog.maxDigits) {
               submit();
            }
      }
   }

   private void submit() {
      if (dialog.keypadListener != null) {
         dialog.keypadListener.onPinEntered(dialog.pin.toString());
      }
   }
}
