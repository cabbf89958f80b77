/*
 * Decides the outcome of the biometric prompt. The AtomicBoolean passed in lets only the first
 * callback to arrive act, whether it is success or error. onError itself is never called here; it
 * is passed to the PIN dialog.
 */
package unnamed;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.atomic.AtomicBoolean;

/** The biometric prompt's result: success runs onSuccess, an error falls back to the PIN dialog. */
public final class BiometricErrorCallback extends BiometricPrompt.AuthenticationCallback {
   public final AppLockManager lock;
   public final LockResultCallback onSuccess;
   public final LockResultCallback onError;
   public final Activity activity;
   public final AtomicBoolean closed;

   public BiometricErrorCallback(AppLockManager lock, LockResultCallback onSuccess, LockResultCallback onError, Activity activity, AtomicBoolean closed) {
      this.lock = lock;
      this.onSuccess = onSuccess;
      this.onError = onError;
      this.activity = activity;
      this.closed = closed;
   }

   @Override
   public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
      // compareAndSet makes sure a late error after a success, or a second success, is ignored.
      if (closed.compareAndSet(false, true)) {
         onSuccess.run();
      }
   }

   @Override
   public final void onAuthenticationError(int errorCode, CharSequence message) {
      if (closed.compareAndSet(false, true)) {
         // An error does not fail the lock: the user gets the PIN dialog, which receives both
         // result callbacks.
         lock.showPinDialog(activity, onSuccess, onError);
      }
   }
}
