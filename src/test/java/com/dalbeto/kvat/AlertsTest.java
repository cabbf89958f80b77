/*
 * Robolectric tests of the alert job. Each starts a fresh ApiStandIn server, logs in, sets notify
 * preferences through the module's setPref call and records sales. Then AlertJobService runs, and
 * the notifications are checked by id against the title and big text. Three of the four tests
 * clear the notifications, run the job again and expect nothing to come back.
 */
package com.dalbeto.kvat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import api.ApiStandIn;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNotificationManager;

/** The alert job's run. Maven runs this class at 10:00 on 2 January in Vientiane (see pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends ModuleTestBase {
  private ShadowNotificationManager notifications;

  @Before public void freshServer() throws Exception {
    LocalDateTime now = LocalDateTime.now(AlertJobService.zone);
    // Fails fast unless the clock is the fixed one the build sets, since the hour and month checks
    // below depend on it.
    assertEquals("the fake clock of pom.xml", "2027-01-02T10", now.toString().substring(0, 13));
    api.stop();
    // A new server per test keeps sales and purchases made by earlier tests out of these totals.
    api = ApiStandIn.start();
    notifications = shadowOf(activity.getSystemService(NotificationManager.class));
  }

  private void runJob() throws Exception {
    AlertJobService service = Robolectric.buildService(AlertJobService.class).create().get();
    // For a JobService, true means the work continues in the background, so the job thread is
    // awaited next.
    assertTrue(service.onStartJob(null));
    // Waits up to 30 seconds for the worker, then the shadow must report that jobFinished was
    // called.
    service.jobThread.join(30_000);
    assertTrue(((ShadowJobService) Shadow.extract(service)).getIsJobFinished());
  }

  private String shown(int id) {
    Notification n = notifications.getNotification(id);
    // Title and big text joined by "|", or null when no notification with that id is posted.
    return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
  }

  private void sell(String items, String payment) throws Exception {
    // clientRef is built from the items' hash and the payment, so each distinct sale gets its own
    // reference.
    String sold = call("request", "POST", "/api/mobile/invoices", "{\"clientRef\":\"" + items.hashCode() + payment + "\",\"items\":" + items + ",\"payment\":\"" + payment + "\"}");
    // The answer must start with "resolve {". The whole answer becomes the failure message.
    assertTrue(sold, sold.startsWith("resolve {"));
  }

  private void notify(String key, String type, String value) throws Exception {
    call("setPref", "notify", key, type, value);
  }

  @Test
  public void newHighAlertsAreShownOnceAtMostThreeAndAMoreNotice() throws Exception {
    login("owner");
    // The daily summary and the VAT notice are turned off, so only the alert notifications remain.
    notify("daily", "bool", "false");
    notify("vat", "bool", "false");
    // since must already exist before the run; the run is expected to move it.
    String since = activity.getSharedPreferences("notify", 0).getString("since", null);
    assertNotNull(since);
    sell("[{\"productId\":1,\"qty\":1,\"price\":10000,\"discount\":0}]", "cash");
    sell("[{\"productId\":3,\"qty\":1,\"price\":20000,\"discount\":5000}]", "cash");
    sell("[{\"productId\":2,\"qty\":1,\"price\":5000,\"discount\":0}]", "cash");
    call("request", "POST", "/api/mobile/invoices/1005/action", "{\"action\":\"void\",\"requestKey\":\"v\"}");
    call("request", "POST", "/api/mobile/invoices/1003/action", "{\"action\":\"refund\",\"requestKey\":\"r\"}");
    runJob();
    // Exactly four notifications are posted, and id 99 must carry the expected text.
    assertEquals(4, notifications.size());
    assertEquals("\u0ea1\u0eb5\u0ead\u0eb5\u0e81 2 \u0ec0\u0ea5\u0eb7\u0ec8\u0ead\u0e87\u0e95\u0ec9\u0ead\u0e87\u0e81\u0ea7\u0e94|"
        + "\u0ec0\u0e9b\u0eb5\u0e94 KVAT \u2192 \u0ec0\u0e95\u0eb7\u0ead\u0e99", shown(99));
    // A changed since is the only mark the run leaves, and the rerun below then posts nothing.
    assertNotEquals(since, activity.getSharedPreferences("notify", 0).getString("since", null));
    // The same alerts again: nothing new is shown.
    activity.getSystemService(NotificationManager.class).cancelAll();
    runJob();
    assertEquals(0, notifications.size());
  }

  @Test
  public void dailySummaryAfterItsHourOnceADay() throws Exception {
    login("owner");
    notify("vat", "bool", "false");
    // With summaryHour 11 and the fixed clock at hour 10, no summary (id 50) is posted yet.
    notify("summaryHour", "int", "11");
    sell("[{\"productId\":1,\"qty\":10,\"price\":15000,\"discount\":0}]", "cash");
    runJob();
    assertNull(shown(50));
    // Lowering the hour to 10 makes the same sale produce a summary on the next run.
    notify("summaryHour", "int", "10");
    runJob();
    // A rise against last week's 77,000.
    assertEquals("\u0eaa\u0eb0\u0eab\u0ebc\u0eb8\u0e9a\u0ea1\u0eb7\u0ec9\u0e99\u0eb5\u0ec9|"
        + "\u0e82\u0eb2\u0e8d 165,000 \u20ad \u00b7 1 \u0e9a\u0eb4\u0e99 (\u25b2114%)\n"
        + "\u0e81\u0eb3\u0ec4\u0ea5 30,000 \u20ad\n"
        + "\u0ec0\u0e87\u0eb4\u0e99\u0eaa\u0ebb\u0e94 165,000 \u00b7 \u0ec2\u0ead\u0e99 0 \u00b7 \u0e95\u0eb4\u0e94\u0edc\u0eb5\u0ec9 0", shown(50));
    activity.getSystemService(NotificationManager.class).cancelAll();
    runJob();
    // A third run the same day posts no summary again.
    assertNull(shown(50));
  }

  @Test
  public void summaryOfAFallWithoutProfitForACashier() throws Exception {
    // As a cashier, the expected body has two lines where the owner's summary had three.
    login("cashier");
    notify("vat", "bool", "false");
    // Hour 0 is already past at the fixed clock's hour, so the first run posts the summary.
    notify("summaryHour", "int", "0");
    sell("[{\"productId\":2,\"qty\":1,\"price\":5000,\"discount\":0}]", "transfer");
    runJob();
    // Against the same 77,000 baseline, 5,500 is about 7.1%, which is the 93% fall shown.
    assertEquals("\u0eaa\u0eb0\u0eab\u0ebc\u0eb8\u0e9a\u0ea1\u0eb7\u0ec9\u0e99\u0eb5\u0ec9|"
        + "\u0e82\u0eb2\u0e8d 5,500 \u20ad \u00b7 1 \u0e9a\u0eb4\u0e99 (\u25bc93%)\n"
        + "\u0ec0\u0e87\u0eb4\u0e99\u0eaa\u0ebb\u0e94 0 \u00b7 \u0ec2\u0ead\u0e99 5,500 \u00b7 \u0e95\u0eb4\u0e94\u0edc\u0eb5\u0ec9 0", shown(50));
  }

  @Test
  public void lastMonthsVatOnceAMonthWithACredit() throws Exception {
    // Adds a purchase one month back (ISO-8601 period -P1M) carrying 100,000 VAT.
    api.data.getJSONArray("purchases").put(new JSONObject().put("id", 9).put("supplier", "x").put("at", "-P1M").put("amount", 1000000).put("vat", 100000));
    login("owner");
    notify("daily", "bool", "false");
    runJob();
    // The figures agree: 140,000 minus 103,000 leaves the 37,000 shown first, posted under id 51.
    assertEquals("VAT \u0ec0\u0e94\u0eb7\u0ead\u0e99 12: \u0ec0\u0e84\u0ea3\u0e94\u0eb4\u0e94 37,000 \u20ad|"
        + "\u0e82\u0eb2\u0ead\u0ead\u0e81 103,000 \u00b7 \u0e82\u0eb2\u0ec0\u0e82\u0ebb\u0ec9\u0eb2 140,000 \u00b7 "
        + "\u0e81\u0eb0\u0ea5\u0eb8\u0e99\u0eb2\u0e8d\u0eb7\u0ec8\u0e99\u0ec3\u0eab\u0ec9\u0e97\u0eb1\u0e99\u0e81\u0eb3\u0e99\u0ebb\u0e94", shown(51));
    activity.getSystemService(NotificationManager.class).cancelAll();
    runJob();
    // A second run in the same month posts no VAT notice.
    assertNull(shown(51));
  }
}
