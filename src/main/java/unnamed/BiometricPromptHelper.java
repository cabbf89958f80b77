/*
 * Static builder steps for the app-lock biometric prompt, meant to be chained on one Builder:
 * create, then title, description and PIN button.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.Executor;

/** Builds the biometric prompt of the app lock. */
public final class BiometricPromptHelper {
   /** Nothing to get ready: android.hardware.biometrics is part of the platform. */
   public static void prepare() {
   }

   /**
    * The Builder needs the activity as its context.
    */
   public static BiometricPrompt.Builder newBuilder(Activity activity) {
      return new BiometricPrompt.Builder(activity);
   }

   public static BiometricPrompt.Builder applyTitle(BiometricPrompt.Builder builder) {
      // Sets a fixed title string, not a resource, so it does not follow the device language.
      return builder.setTitle("\u0e9b\u0ebb\u0e94\u0ea5\u0eb1\u0ead\u0e81 KVAT");
   }

   public static BiometricPrompt.Builder applyDescription(BiometricPrompt.Builder builder) {
      return builder.setDescription("\u0ec3\u0e8a\u0ec9\u0ea5\u0eb2\u0e8d\u0e99\u0eb4\u0ec9\u0ea7\u0ea1\u0eb7\u0ec0\u0e9e\u0eb7\u0ec8\u0ead\u0ec0\u0e9b\u0eb5\u0e94\u0ec1\u0ead\u0eb1\u0e9a");
   }

   /**
    * The negative button's click runs on the given executor; its listener is the path to the PIN
    * dialog.
    */
   public static BiometricPrompt.Builder withNegativeButton(BiometricPrompt.Builder builder, Executor executor, DialogInterface.OnClickListener listener) {
      return builder.setNegativeButton("\u0ec3\u0e8a\u0ec9 PIN", executor, listener);
   }
}
