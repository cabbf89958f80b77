/*
 * Handles each PIN the setup dialog submits, keeping the first entry and the biometric choice in
 * one-slot arrays that outlive each call. A first entry is stored in firstPin[0] and the subtitle
 * is replaced. A second entry is compared with it. On a match, a fresh 16-byte SecureRandom salt
 * (Base64 without line breaks), the AppLockManager.hashPin result, the PIN length and the switch
 * state go into lock.settings. The settings are then saved through lock.storage before the dialog
 * closes.
 */
package unnamed;

import android.app.Activity;
import android.util.Base64;

import java.security.SecureRandom;

import org.json.JSONException;

/**
 * PIN setup: a PIN of 4 to 8 digits entered twice. A match stores the salted hash, its length and
 * the biometric choice and closes the dialog; a mismatch shows an error and starts over.
 */
public final class PinCallback implements KeypadListener {
   public final AppLockManager lock;
   public final String[] firstPin;
   public final PinPromptDialog prompt;
   public final boolean[] biometric;
   public final Activity activity;
   /**
    * Captured at construction, so a mismatch can put back the subtitle the prompt started with.
    */
   private final CharSequence subtitle;

   public PinCallback(AppLockManager lock, String[] firstPin, PinPromptDialog prompt, boolean[] biometric, Activity activity) {
      this.lock = lock;
      this.firstPin = firstPin;
      this.prompt = prompt;
      this.biometric = biometric;
      this.activity = activity;
      this.subtitle = prompt.subtitleView.getText();
   }

   @Override
   public final void onPinEntered(String pin) {
      // Cleared before either branch, so the confirm step and a retry both start with no dots.
      prompt.pin.setLength(0);
      prompt.refreshDots();
      if (firstPin[0] == null) {
         firstPin[0] = pin;
         prompt.errorView.setText("");
         prompt.subtitleView.setText("\u0ea2\u0eb7\u0e99\u0ea2\u0eb1\u0e99 PIN \u0ead\u0eb5\u0e81\u0e84\u0eb1\u0ec9\u0e87");
         return;
      }
      if (!firstPin[0].equals(pin)) {
         // Resetting makes the next submission count as a new first PIN, not a second try at
         // confirming.
         firstPin[0] = null;
         prompt.subtitleView.setText(subtitle);
         prompt.showError("PIN \u0e9a\u0ecd\u0ec8\u0e81\u0ebb\u0e87\u0e81\u0eb1\u0e99; \u0ea5\u0ead\u0e87\u0ec3\u0edd\u0ec8");
         return;
      }
      byte[] salt = new byte[16];
      new SecureRandom().nextBytes(salt);
      try {
         lock.settings.put("salt", Base64.encodeToString(salt, Base64.NO_WRAP))
               .put("hash", AppLockManager.hashPin(salt, pin))
               .put("len", pin.length())
               .put("biometric", biometric[0]);
      } catch (JSONException e) {
         throw new IllegalStateException(e);
      }
      // Saving comes after every put succeeds, so a JSONException never leaves a half-written
      // record on disk.
      lock.storage.save(lock.settings);
      prompt.dismiss();
   }
}
