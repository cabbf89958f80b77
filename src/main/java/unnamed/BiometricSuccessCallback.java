/*
 * Handles the prompt's negative button by switching to the PIN dialog. It shares the closed flag
 * with the prompt's result callbacks.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.concurrent.atomic.AtomicBoolean;

/** The biometric prompt's "use PIN" button: the PIN dialog instead, unless the prompt already ended. */
public final class BiometricSuccessCallback implements DialogInterface.OnClickListener {
   public final AppLockManager lock;
   public final LockResultCallback onSuccess;
   public final LockResultCallback onError;
   public final Activity activity;
   public final AtomicBoolean closed;

   public BiometricSuccessCallback(AppLockManager lock, LockResultCallback onSuccess, LockResultCallback onError, Activity activity, AtomicBoolean closed) {
      this.lock = lock;
      this.onSuccess = onSuccess;
      this.onError = onError;
      this.activity = activity;
      this.closed = closed;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // If success or an error has already set closed, the click does nothing, so the PIN dialog
      // opens at most once.
      if (closed.compareAndSet(false, true)) {
         lock.showPinDialog(activity, onSuccess, onError);
      }
   }
}
