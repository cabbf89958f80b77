/*
 * Checks a submitted PIN by decoding the stored Base64 salt, hashing the entry with
 * AppLockManager.hashPin and comparing the result with the stored hash string.
 */
package unnamed;

import android.util.Base64;

/** Unlock: the right PIN closes the dialog and runs onSuccess; a wrong one shows an error and clears. */
public final class PinDialogDismissListener implements KeypadListener {
   public final AppLockManager lock;
   public final PinPromptDialog dialog;
   public final LockResultCallback onSuccess;
   public final int kind;

   public PinDialogDismissListener(AppLockManager lock, PinPromptDialog dialog, LockResultCallback onSuccess, int kind) {
      this.lock = lock;
      this.dialog = dialog;
      this.onSuccess = onSuccess;
      this.kind = kind;
   }

   @Override
   public final void onPinEntered(String pin) {
      byte[] salt = Base64.decode(lock.settings.optString("salt"), Base64.NO_WRAP);
      if (AppLockManager.hashPin(salt, pin).equals(lock.settings.optString("hash"))) {
         dialog.dismiss();
         // dismiss runs first, so onSuccess always finds the dialog already closed.
         onSuccess.run();
         return;
      }
      // On a mismatch the typed digits are dropped and the dots redrawn, so the next attempt
      // starts from zero.
      dialog.pin.setLength(0);
      dialog.refreshDots();
      dialog.showError("PIN \u0e9a\u0ecd\u0ec8\u0e96\u0eb7\u0e81\u0e95\u0ec9\u0ead\u0e87");
   }
}
