/*
 * Exercises the module methods that drive the screen and the system: the launch target, barcode
 * scanning, clipboard copy, the date picker, finish and restart. Calls that wait on the user are
 * started with KvatExample.invoke and return futures. The test then plays the user's part through
 * Robolectric shadows or the dialog. It reads each result with getNow("pending"), which yields
 * "pending" while the future hasn't settled.
 */
package com.dalbeto.kvat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.DatePicker;

import com.journeyapps.barcodescanner.CaptureActivity;

import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest extends ModuleTestBase {
  @Test
  public void launchGivesTheOpenTargetOnce() throws Exception {
    // Builds its own activity with an open extra in place of the one from launch, and takes the
    // module from that activity's host.
    controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("open", "vat")).setup();
    module = ((App) controller.get().getApplication()).reactHost.c().getNativeModule(KvatModule.class);
    // demo is false in this build. The open key comes only in the first answer, so the target is
    // handed out a single time.
    assertEquals("resolve {\"demo\":false,\"open\":\"vat\"}", call("launch"));
    assertEquals("resolve {\"demo\":false}", call("launch"));
    // demoData rejects with code demo and message release when demo is false.
    assertEquals("reject demo release", call("demoData", "/x", ""));
  }

  @Test
  public void scanResolvesTheCameraResult() throws Exception {
    ShadowActivity shadow = shadowOf(activity);
    // The scan future stays open until an activity result arrives for it.
    CompletableFuture<String> scan = KvatExample.invoke(module, "scan", new JSONArray());
    ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
    assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
    // receiveResult below is matched to the module's pending scan by this request code.
    assertEquals(0xc0de, started.requestCode);
    // The scan intent is started with beep on, orientation not locked and some prompt text.
    assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
    assertTrue(started.intent.getBooleanExtra("BEEP_ENABLED", false));
    assertFalse(started.intent.getBooleanExtra("SCAN_ORIENTATION_LOCKED", true));
    assertNotNull(started.intent.getStringExtra("PROMPT_MESSAGE"));
    // The scanner reports the code in the SCAN_RESULT extra, and the future resolves with it as a
    // bare value.
    shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "8850000000011"));
    assertEquals("resolve 8850000000011", scan.getNow("pending"));
    // A second scan settles the first with null; a cancel resolves null.
    scan = KvatExample.invoke(module, "scan", new JSONArray());
    CompletableFuture<String> second = KvatExample.invoke(module, "scan", new JSONArray());
    assertEquals("resolve null", scan.getNow("pending"));
    // getNextStartedActivityForResult now yields the second scan's intent, because the first was
    // already taken above.
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("resolve null", second.getNow("pending"));
  }

  @Test
  public void copyPutsTheTextOnTheClipboard() throws Exception {
    assertEquals("done", call("copy", "INV-1001"));
    assertEquals("INV-1001", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    // copy also shows a toast with a fixed confirmation text.
    assertEquals("\u0eaa\u0eb3\u0ec0\u0e99\u0ebb\u0eb2\u0ec1\u0ea5\u0ec9\u0ea7", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void pickDateResolvesThePickOrNull() throws Exception {
    CompletableFuture<String> picked = KvatExample.invoke(module, "pickDate", new JSONArray().put("2026-03-05T10:00:00"));
    DatePickerDialog dialog = (DatePickerDialog) KvatExample.dialog();
    // The picker's month is 0-based, so March in the initial date reads as 2.
    assertEquals(2, dialog.getDatePicker().getMonth());
    // updateDate also takes a 0-based month, so 3 is April and the answer is 2026-04-09 in
    // yyyy-MM-dd form.
    dialog.getDatePicker().updateDate(2026, 3, 9);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling the main looper runs the callbacks queued by the click, which settle the future.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals("resolve 2026-04-09", picked.getNow("pending"));
    // A bad initial date opens on today in Vientiane.
    picked = KvatExample.invoke(module, "pickDate", new JSONArray().put("bad"));
    DatePicker picker = ((DatePickerDialog) KvatExample.dialog()).getDatePicker();
    // Today is taken in Asia/Vientiane, so the check holds even when the machine's own zone is
    // already on another day. The month needs + 1 because the picker counts from 0.
    LocalDate today = LocalDate.now(ZoneId.of("Asia/Vientiane"));
    assertEquals(today, LocalDate.of(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth()));
    // Dismissing the dialog without a pick resolves null.
    KvatExample.dialog().dismiss();
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals("resolve null", picked.getNow("pending"));
  }

  @Test
  public void finishEndsTheActivity() throws Exception {
    call("finish");
    assertTrue(activity.isFinishing());
  }

  @Test
  public void restartStartsTheLauncherAsANewTaskAndEndsTheProcess() throws Exception {
    // The process exit is refused here and seen as an exception.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission permission) {}
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      call("restart");
      fail("no exit");
    } catch (InvocationTargetException exit) {
      assertEquals("exit 0", exit.getCause().getMessage());
    } finally {
      // Removed even when an assertion fails, so the rest of the run doesn't execute under this
      // manager.
      System.setSecurityManager(null);
    }
    // The relaunch intent was started before the exit, so the activity's shadow still records it.
    Intent restart = shadowOf(activity).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    // Exactly these two flags: the launcher opens in a new task with the old task cleared.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
  }
}
