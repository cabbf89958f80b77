/*
 * Runnable run by the PIN dialog's "bio" key. It closes the PIN dialog and passes the same
 * activity and success and error callbacks to AppLockManager.authenticate, so the biometric result
 * reaches the caller directly.
 */
package unnamed;

import android.app.Activity;

/** The PIN dialog's biometric choice: closes the dialog and goes to the biometric prompt. */
public final class PinDialogListener implements Runnable {
   public final AppLockManager lock;
   public final PinPromptDialog dialog;
   public final Activity activity;
   public final LockResultCallback onSuccess;
   public final LockResultCallback onError;
   public final int kind;

   public PinDialogListener(AppLockManager lock, PinPromptDialog dialog, Activity activity, LockResultCallback onSuccess, LockResultCallback onError, int kind) {
      this.lock = lock;
      this.dialog = dialog;
      this.activity = activity;
      this.onSuccess = onSuccess;
      this.onError = onError;
      this.kind = kind;
   }

   @Override
   public final void run() {
      dialog.dismiss();
      lock.authenticate(activity, onSuccess, onError);
   }
}
