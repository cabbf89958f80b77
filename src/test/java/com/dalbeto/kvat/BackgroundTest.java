/*
 * Robolectric tests for the app's background work, driven through the Kvat module's bridge calls:
 * the periodic job from startServices, the live service and its alarm loop, alert notifications,
 * typed preference writes, and the notification, battery and exact-alarm calls. Each test uses the
 * activity and the call and login helpers inherited from ModuleTestBase, and reads results back
 * through Robolectric shadows of the system services. Order matters in several places: the
 * services start only after login, and alarm state is read right after the step that changes it.
 */
package com.dalbeto.kvat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends ModuleTestBase {
  /**
   * Shadow of the application, which records the services and activities started through it; each
   * getNext call takes one entry off, so the order of assertions matters.
   */
  private ShadowApplication app() {
    return shadowOf((Application) activity.getApplicationContext());
  }

  /**
   * peekNextScheduledAlarm returns the next alarm without removing it, and null once it has been
   * cancelled.
   */
  private ShadowAlarmManager alarms() {
    return shadowOf(activity.getSystemService(AlarmManager.class));
  }

  /**
   * The "notify" preferences file, holding the "since", "instant" and "daily" keys this test
   * reads.
   */
  private SharedPreferences notifyPrefs() {
    return activity.getSharedPreferences("notify", 0);
  }

  @Test
  public void startServicesAfterLogin() throws Exception {
    // Before login, startServices must do nothing: no job 4201 and no started service.
    call("startServices");
    assertNull(activity.getSystemService(JobScheduler.class).getPendingJob(4201));
    assertNull(app().getNextStartedService());
    login("owner");
    call("startServices");
    JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(4201);
    // The job repeats every 15 * 60 * 1000 = 900000 ms.
    assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
    String since = notifyPrefs().getString("since", null);
    // A repeat startServices keeps the same pending job object and the same stored "since", so
    // calling it again neither reschedules nor resets.
    call("startServices");
    assertSame(job, activity.getSystemService(JobScheduler.class).getPendingJob(4201));
    assertEquals(since, notifyPrefs().getString("since", null));
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    assertNotNull(nm.getNotificationChannel("alerts"));
    assertNotNull(nm.getNotificationChannel("summary"));
    // The default passed here is true, so reading false proves push_ok was written as false.
    assertFalse(activity.getSharedPreferences("push", 0).getBoolean("push_ok", true));
    assertEquals(LiveService.class.getName(), app().getNextStartedService().getComponent().getClassName());
    // The live service as Android creates it: in the foreground, with its first tick armed.
    LiveService live = Robolectric.buildService(LiveService.class).create().get();
    // Creating the service puts it in the foreground under notification id 4300.
    assertEquals(4300, shadowOf(live).getLastForegroundNotificationId());
    ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
    // Robolectric's clock does not move on its own, so the first tick can be compared exactly with
    // now plus 1000 ms.
    assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
    // With push working the loop is stopped.
    activity.getSharedPreferences("push", 0).edit().putBoolean("push_ok", true).commit();
    // startLiveIfEnabled reads push_ok again; with it true, the alarm is cancelled and the service
    // is stopped.
    LiveService.startLiveIfEnabled(activity);
    assertNull(alarms().peekNextScheduledAlarm());
    assertEquals(LiveService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void notifyAlertShowsEachIdOnce() {
    NotificationManager nm = activity.getSystemService(NotificationManager.class);
    // A repeated id shows once and an empty id shows nothing, so three calls leave one
    // notification.
    AlertJobService.notifyAlert(activity, "void-7", "t", "d", null);
    AlertJobService.notifyAlert(activity, "void-7", "t", "d", null);
    AlertJobService.notifyAlert(activity, "", "t", "d", null);
    assertEquals(1, shadowOf(nm).size());
    assertEquals("alerts", shadowOf(nm).getAllNotifications().get(0).getChannelId());
    // With "instant" set to false, a new id is not shown either, and the count stays at 1.
    notifyPrefs().edit().putBoolean("instant", false).commit();
    AlertJobService.notifyAlert(activity, "void-8", "t", "d", "home");
    assertEquals(1, shadowOf(nm).size());
  }

  @Test
  public void liveTickRearmsAndChecksUnderAWakeLock() throws Exception {
    Intent tick = new Intent(activity, LiveService.Tick.class);
    activity.sendBroadcast(tick);
    // The broadcast is handled on the main looper, so it is idled before the alarm is checked.
    shadowOf(Looper.getMainLooper()).idle();
    // Before login a tick arms nothing.
    assertNull(alarms().peekNextScheduledAlarm());
    login("owner");
    activity.sendBroadcast(tick);
    shadowOf(Looper.getMainLooper()).idle();
    // After login each tick arms the next one 30 seconds ahead.
    assertEquals(SystemClock.elapsedRealtime() + 30_000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    // The check ends on its own while holding a wake lock, so the test polls for up to 30 seconds
    // until the lock is released.
    for (long end = System.currentTimeMillis() + 30_000; lock.isHeld() && System.currentTimeMillis() < end; ) Thread.sleep(20);
    assertFalse(lock.isHeld());
    // The finished check has stored a "since" value.
    assertNotNull(notifyPrefs().getString("since", null));
    // Boot starts the service; liveStop cancels the alarm and stops it.
    activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(activity, LiveService.Boot.class));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(LiveService.class.getName(), app().getNextStartedService().getComponent().getClassName());
    LiveService.liveStop(activity);
    assertNull(alarms().peekNextScheduledAlarm());
    assertEquals(LiveService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void prefsKeepTheirTypesAndNotifyReschedules() throws Exception {
    // setPref takes the file, key, type and a string value, and writes the value with the matching
    // editor type.
    call("setPref", "prefs", "sound", "bool", "true");
    call("setPref", "prefs", "copies", "int", "2");
    call("setPref", "prefs", "since", "long", "5");
    call("setPref", "prefs", "target", "int", "1500000");
    call("setPref", "other", "font", "string", "1.2");
    call("setPref", "prefs", "name", "string", "Shop");
    call("setPref", "prefs", "gone", "string", "x");
    // The "remove" type deletes the key, so "gone" is absent afterwards.
    call("setPref", "prefs", "gone", "remove", "");
    Map<String, ?> all = activity.getSharedPreferences("prefs", 0).getAll();
    assertEquals(Boolean.TRUE, all.get("sound"));
    assertEquals(2, all.get("copies"));
    assertEquals(5L, all.get("since"));
    // An "int" of 1500000 comes back as the Float 1500000f, and the string "1.2" in the "other"
    // file comes back as the Float 1.2f.
    assertEquals(1500000f, all.get("target"));
    assertEquals(1.2f, all.get("font"));
    assertEquals("Shop", all.get("name"));
    assertFalse(all.containsKey("gone"));
    // prefs returns the whole file as JSON text.
    assertTrue(call("prefs", "prefs").contains("\"name\":\"Shop\""));
    // Writing to the "notify" file leaves job 4201 pending even though this test never called
    // startServices or logged in.
    call("setPref", "notify", "daily", "bool", "false");
    assertFalse(notifyPrefs().getBoolean("daily", true));
    assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(4201));
  }

  @Test
  public void notificationBatteryAndAlarmCalls() throws Exception {
    // With POST_NOTIFICATIONS not granted, notifyAllowed resolves false.
    assertEquals("resolve false", call("notifyAllowed"));
    // The first ask requests the permission with request code 77 and resolves true; a second ask
    // resolves false.
    assertEquals("resolve true", call("askNotifyPermission"));
    assertEquals(77, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertEquals("resolve false", call("askNotifyPermission"));
    app().grantPermissions("android.permission.POST_NOTIFICATIONS");
    assertEquals("resolve true", call("notifyAllowed"));
    // notifyTest posts under id 9001 and puts the body on one line, replacing the newline in
    // "a\nb".
    call("notifyTest", "Test", "a\nb");
    assertEquals("a \u00b7 b", shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(9001)
        .extras.getCharSequence("android.text").toString());
    call("openNotificationSettings");
    assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", app().getNextStartedActivity().getAction());
    assertEquals("resolve false", call("batteryExempt"));
    // Once the package is marked as ignoring battery optimizations, batteryExempt resolves true.
    shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
    assertEquals("resolve true", call("batteryExempt"));
    call("requestBatteryExemption");
    assertEquals("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", app().getNextStartedActivity().getAction());
    // With exact alarms refused, exactAlarmAllowed resolves false and requestExactAlarms opens the
    // matching settings screen.
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertEquals("resolve false", call("exactAlarmAllowed"));
    call("requestExactAlarms");
    assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", app().getNextStartedActivity().getAction());
  }
}
