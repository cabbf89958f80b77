/*
 * Robolectric tests for the app lock, driven through lockState, lockConfigure and lockUnlock.
 * lockConfigure takes a PIN twice and resolves true, or false when the lock is turned off, while
 * lockUnlock resolves ok or cancel. The tests reach the dialog's views by child index under its
 * content view and press keys by label through KvatExample.tap, so they depend on the dialog's
 * layout order. Once the keyguard is secure and biometrics can authenticate, unlock shows the
 * biometric prompt before the PIN dialog.
 */
package com.dalbeto.kvat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LockTest extends ModuleTestBase {
  /**
   * Labels are matched exactly against a view's text or content description by KvatExample.tap.
   */
  private static final String OK = "\u2713";
  /**
   * Pressing this label during an unlock resolves "cancel".
   */
  private static final String EXIT = "\u0ead\u0ead\u0e81\u0e88\u0eb2\u0e81\u0ec1\u0ead\u0eb1\u0e9a";
  /**
   * Pressing this label in lockConfigure turns the lock off and resolves false.
   */
  private static final String TURN_OFF = "\u0e9b\u0eb4\u0e94\u0e81\u0eb2\u0e99\u0ea5\u0eb1\u0ead\u0e81\u0ec1\u0ead\u0eb1\u0e9a";

  /**
   * Idles after the call so the dialog is showing before any key is pressed; the future stays
   * pending until the dialog ends.
   */
  private CompletableFuture<String> open(String method) throws Exception {
    CompletableFuture<String> result = KvatExample.invoke(module, method, new JSONArray());
    idle();
    return result;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The dialog's column: title 1, subtitle 2, dots 3, error 4, content slot 5. */
  private static LinearLayout root() {
    // The content view's first child wraps the column, which is that child's own first child.
    ViewGroup container = (ViewGroup) ((ViewGroup) KvatExample.dialog().findViewById(android.R.id.content)).getChildAt(0);
    return (LinearLayout) container.getChildAt(0);
  }

  private static String text(int child) {
    return ((TextView) root().getChildAt(child)).getText().toString();
  }

  private static int dots() {
    // Child 3 holds one view per shown PIN position, so its child count is the number of dots.
    return ((ViewGroup) root().getChildAt(3)).getChildCount();
  }

  private static void press(String... labels) {
    for (String label : labels) KvatExample.tap(label);
  }

  /**
   * Enters the PIN twice, each time followed by the confirm key; the dialog must close and the
   * call resolve true.
   */
  private void setPin(String pin) throws Exception {
    CompletableFuture<String> done = open("lockConfigure");
    press(pin, OK, pin, OK);
    assertNull(KvatExample.dialog());
    assertEquals("resolve true", done.getNow("pending"));
  }

  @Test
  public void setupNeedsTheSamePinTwiceAndTheDialogKeepsItsRules() throws Exception {
    assertEquals("resolve {\"enabled\":false,\"biometric\":false}", call("lockState"));
    // With no PIN set, lockUnlock resolves ok at once, with no dialog.
    assertEquals("resolve ok", call("lockUnlock"));
    CompletableFuture<String> done = open("lockConfigure");
    assertEquals("\u0e95\u0eb1\u0ec9\u0e87\u0ea5\u0eb1\u0ead\u0e81\u0ec1\u0ead\u0eb1\u0e9a", text(1));
    assertEquals("no turn-off link without a PIN", 7, root().getChildCount());
    // Four dots show before any digit is typed.
    assertEquals(4, dots());
    press("123");
    // From the keypad in child 6: the first cell of its fourth row, whose key has empty text.
    TextView ok = (TextView) ((ViewGroup) ((ViewGroup) ((ViewGroup) root().getChildAt(6)).getChildAt(3)).getChildAt(0)).getChildAt(0);
    assertEquals("", ok.getText().toString());
    ok.performClick();
    // The blank key adds no digit: three digits still show four dots, and a fourth digit then
    // brings five.
    assertEquals(4, dots());
    press("4");
    assertEquals(5, dots());
    // Backspace and "4" again leave 1234, and the confirm key moves on to the second entry, which
    // changes the subtitle.
    press("\u232b", "4", OK);
    assertTrue(text(2).startsWith("\u0ea2\u0eb7\u0e99\u0ea2\u0eb1\u0e99"));
    press("4321", OK);
    // A different second PIN sets the error text and changes the subtitle, and the call stays
    // pending.
    assertFalse(text(4).isEmpty());
    assertTrue(text(2).startsWith("\u0ec3\u0eaa\u0ec8 PIN \u0ec3\u0edd\u0ec8"));
    assertEquals("pending", done.getNow("pending"));
    // Eight digits at most: the ninth and tenth are not taken.
    press("1234567890");
    // Only eight digits are taken from "1234567890", so eight dots show.
    assertEquals(8, dots());
    // The first confirm key ends the eight-digit entry; the same eight digits and the confirm key
    // then save it.
    press(OK, "12345678", OK);
    assertEquals("resolve true", done.getNow("pending"));
    assertEquals("resolve {\"enabled\":true,\"biometric\":false}", call("lockState"));
  }

  @Test
  public void unlockChangeAndTurnOff() throws Exception {
    setPin("123456");
    CompletableFuture<String> unlocked = open("lockUnlock");
    // Unlock shows as many dots as the saved PIN has digits, six here.
    assertEquals(6, dots());
    // No confirm key is pressed: the six digits are checked as soon as the last one is typed, and
    // a wrong PIN sets the error text.
    press("654321");
    assertEquals("PIN \u0e9a\u0ecd\u0ec8\u0e96\u0eb7\u0e81\u0e95\u0ec9\u0ead\u0e87", text(4));
    assertEquals("pending", unlocked.getNow("pending"));
    press("123456");
    assertEquals("resolve ok", unlocked.getNow("pending"));
    CompletableFuture<String> cancelled = open("lockUnlock");
    press(EXIT);
    assertEquals("resolve cancel", cancelled.getNow("pending"));
    // Change PIN, then turn the lock off.
    CompletableFuture<String> changed = open("lockConfigure");
    // With a PIN saved, the title differs from the one shown at first setup.
    assertEquals("\u0e9b\u0ec8\u0ebd\u0e99 PIN", text(1));
    press("0000", OK, "0000", OK);
    assertEquals("resolve true", changed.getNow("pending"));
    unlocked = open("lockUnlock");
    // The new four-digit PIN unlocks without a confirm key.
    press("0000");
    assertEquals("resolve ok", unlocked.getNow("pending"));
    CompletableFuture<String> off = open("lockConfigure");
    press(TURN_OFF);
    assertEquals("resolve false", off.getNow("pending"));
    assertEquals("resolve {\"enabled\":false,\"biometric\":false}", call("lockState"));
  }

  @Test
  public void biometricsComeFirstWhereUsable() throws Exception {
    // A secure keyguard and a biometric manager that can authenticate make biometrics usable.
    shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
    ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
    CompletableFuture<String> done = open("lockConfigure");
    // The switch in the content slot, child 5, starts checked when biometrics are usable.
    Switch toggle = (Switch) ((ViewGroup) ((ViewGroup) root().getChildAt(5)).getChildAt(0)).getChildAt(1);
    assertTrue(toggle.isChecked());
    press("2468", OK, "2468", OK);
    assertEquals("resolve true", done.getNow("pending"));
    assertEquals("resolve {\"enabled\":true,\"biometric\":true}", call("lockState"));

    CompletableFuture<String> unlocked = open("lockUnlock");
    // With biometrics on, unlock shows the system prompt and no PIN dialog.
    assertNull(KvatExample.dialog());
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    idle();
    assertEquals("resolve ok", unlocked.getNow("pending"));

    // An error falls back to the PIN dialog, whose biometric key goes back to the prompt.
    unlocked = open("lockUnlock");
    // A lockout error opens the PIN dialog with four dots.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked");
    idle();
    assertEquals(4, dots());
    press("\u0ea5\u0eb2\u0e8d\u0e99\u0eb4\u0ec9\u0ea7\u0ea1\u0eb7");
    assertNull(KvatExample.dialog());
    // The prompt's "use PIN" button.
    Object negative = ReflectionHelpers.getField(ShadowBiometricPrompt.getCurrentPrompt(), "mNegativeButtonInfo");
    ((DialogInterface.OnClickListener) ReflectionHelpers.getField(negative, "listener")).onClick(null, 0);
    // Idling lets the PIN dialog show again before 2468 is typed.
    idle();
    press("2468");
    assertEquals("resolve ok", unlocked.getNow("pending"));

    // Switched off at the next change.
    CompletableFuture<String> changed = open("lockConfigure");
    ((Switch) ((ViewGroup) ((ViewGroup) root().getChildAt(5)).getChildAt(0)).getChildAt(1)).setChecked(false);
    press("1357", OK, "1357", OK);
    // Unchecking the switch before saving keeps the lock enabled and stores biometric as false.
    assertEquals("resolve {\"enabled\":true,\"biometric\":false}", call("lockState"));
  }
}
