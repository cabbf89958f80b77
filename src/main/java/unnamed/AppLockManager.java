/*
 * Locks an activity behind a stored PIN, with optional biometric unlock. Settings are read once
 * from a JSON store into the shared settings object, and its "hash", "len" and "biometric" keys
 * drive every check here. authenticate is the entry point. With no stored hash it succeeds at
 * once. Otherwise it shows the system biometric prompt when that is enabled and available, and
 * falls back to the PIN dialog when it is not or when the prompt throws. hashPin turns a PIN and
 * salt into a Base64 PBKDF2 string.
 */
package unnamed;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.json.JSONObject;

public final class AppLockManager {
    /**
     * PBKDF2 iteration count; changing it, or KEY_LENGTH, changes what hashPin returns for the
     * same PIN and salt, so earlier hashes would no longer be equal.
     */
    private static final int ITERATIONS = 120000;
    /**
     * Derived key length in bits: 32 bytes, which Base64 without wrapping encodes as 44 characters
     * including padding.
     */
    private static final int KEY_LENGTH = 256;
    private static final String PREF_NAME = "app_lock_v1";
    public final JsonStore storage;
    public JSONObject settings;

    
    public AppLockManager(ReactApplicationContext context) {
        this.storage = new JsonStore(context, PREF_NAME, false);
        JSONObject loaded = storage.load();
        // A null result from the store becomes an empty object, so every opt lookup returns its
        // default: no PIN, length 0, biometric off.
        this.settings = loaded != null ? loaded : new JSONObject();
    }

    public final boolean isBiometricEnabled() {
        // Needs API 28 (P) as well as the stored flag, because authenticate relies on
        // Activity.getMainExecutor, which exists only from P.
        return settings.optBoolean("biometric") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 16 dp at density 2.75 is 44.0 px, and Math.round returns 44.
        return Math.round(dp * metrics.density);
    }

    public static GradientDrawable createRoundedBackground(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    public static boolean canUseBiometric(Activity activity) {
        // Checks run in order: API level, then a secure keyguard, then the biometric service on Q
        // and later or the fingerprint service on P. Any runtime exception reports false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        try {
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (keyguardManager == null || !keyguardManager.isKeyguardSecure()) return false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BiometricManager biometricManager = (BiometricManager) activity.getSystemService(Context.BIOMETRIC_SERVICE);
                return biometricManager != null && biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
            }
            @SuppressWarnings("deprecation")
            FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
            return fingerprintManager != null && fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Derives a Base64 PBKDF2 hash of the PIN with the given salt.
    public static String hashPin(byte[] salt, String pin) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, KEY_LENGTH);
            byte[] encoded = factory.generateSecret(spec).getEncoded();
            return Base64.encodeToString(encoded, Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure, including a null PIN, surfaces as an unchecked exception, so callers
            // get either a string or a throw, never null.
            throw new IllegalStateException(e);
        }
    }

    public final boolean hasPin() {
        // optString gives "" for a missing key, so a hash that is absent or empty both count as no
        // PIN.
        return !settings.optString("hash").isEmpty();
    }

    public final void authenticate(Activity activity, LockResultCallback onSuccess, LockResultCallback onError) {
        // With no PIN set, the lock is skipped and onSuccess runs synchronously before this method
        // returns.
        if (!hasPin()) { onSuccess.run(); return; }
        if (isBiometricEnabled() && canUseBiometric(activity)) {
            try {
                CancellationSignal cancellationSignal = new CancellationSignal();
                Executor executor = activity.getMainExecutor();
                // Passed to both prompt callbacks so that they share a single flag for this
                // prompt.
                AtomicBoolean closed = new AtomicBoolean(false);
                BiometricPromptHelper.prepare();
                BiometricPromptHelper.withNegativeButton(
                        BiometricPromptHelper.applyDescription(BiometricPromptHelper.applyTitle(BiometricPromptHelper.newBuilder(activity))),
                        executor, new BiometricSuccessCallback(this, onSuccess, onError, activity, closed)).build()
                        .authenticate(cancellationSignal, executor, new BiometricErrorCallback(this, onSuccess, onError, activity, closed));
            } catch (RuntimeException e) {
                // Falls back to the PIN dialog when the biometric prompt cannot be shown.
                showPinDialog(activity, onSuccess, onError);
            }
        } else {
            showPinDialog(activity, onSuccess, onError);
        }
    }

    public final void showPinDialog(Activity activity, LockResultCallback onSuccess, LockResultCallback onError) {
        // 0 when no length is stored.
        int maxDigits = settings.optInt("len", 0);
        boolean canPick = isBiometricEnabled() && canUseBiometric(activity);
        // The last argument is true only when biometrics are usable and a positive length is
        // stored.
        PinPromptDialog dialog = new PinPromptDialog(
            activity,
            "\u0ec3\u0eaa\u0ec8 PIN \u0ec0\u0e9e\u0eb7\u0ec8\u0ead\u0ec0\u0e9b\u0eb5\u0e94 KVAT",
            "\u0ea5\u0eb1\u0ead\u0e81\u0ec1\u0ead\u0eb1\u0e9a\u0ec0\u0e9b\u0eb5\u0e94\u0ea2\u0eb9\u0ec8",
            false,
            canPick && maxDigits > 0
        );
        dialog.maxDigits = maxDigits;
        // The constructor drew the dots before the length was known.
        dialog.refreshDots();
        // The same listener is reused by the biometric footer link below.
        dialog.dialogListener = new PinDialogListener(this, dialog, activity, onSuccess, onError, 0);
        // Complements the constructor flag: when biometrics are usable, a zero length adds this
        // link and a positive length sets the flag, so at most one of the two applies.
        if (canPick && maxDigits == 0) dialog.addFooterLink("\u0ec3\u0e8a\u0ec9\u0ea5\u0eb2\u0e8d\u0e99\u0eb4\u0ec9\u0ea7\u0ea1\u0eb7", dialog.dialogListener);
        dialog.addFooterLink("\u0ead\u0ead\u0e81\u0e88\u0eb2\u0e81\u0ec1\u0ead\u0eb1\u0e9a", new CopyTask(dialog, 2, onError));
        // Both listeners are set before show, so they are in place before the dialog is displayed.
        dialog.keypadListener = new PinDialogDismissListener(this, dialog, onSuccess, 0);
        dialog.show();
    }
}
