/*
 * Runs as a periodic JobScheduler job (id 4201) that turns server data into local notifications.
 * scheduleJob registers the job, onStartJob hands each run to a worker thread, and checkAlerts
 * does three checks: new alerts, the daily summary and the VAT reminder. notifyAlert, checkAlerts,
 * scheduleJob and logout share state through the "notify" SharedPreferences, namely seenIds, the
 * "since" cursor, the lastSummary and lastVat markers and the user toggles. logout cancels the job
 * and clears that state.
 */
package com.dalbeto.kvat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiSyncScheduler;
import unnamed.CopyTask;
import unnamed.JsonStore;
import unnamed.KvatApiClient;

/** แจ้งเตือนทุก ~15 นาที: เตือนใหม่ (high) / สรุปประจำวัน (ค่าเริ่ม 21:00) / เตือน VAT วันที่ 1–5.
 *  ต้อง login แล้ว (มี token ใน session) ถึงจะเช็ค */
public final class AlertJobService extends JobService {
  /**
   * All hour, day-of-month and month checks in checkAlerts use this zone, not the device's.
   */
  public static final ZoneId zone = ZoneId.of("Asia/Vientiane");
  /**
   * Held so onStopJob can interrupt the worker from the latest onStartJob.
   */
  public Thread jobThread;

  /**
   * Returning true tells JobScheduler the work continues on jobThread after this returns.
   */
  @Override public final boolean onStartJob(JobParameters p) {
    LiveService.startLiveIfEnabled(this);
    jobThread = new Thread(new CopyTask(this, 0, p));
    jobThread.start();
    return true;
  }
  /**
   * Returning true asks JobScheduler to reschedule the interrupted run.
   */
  @Override public final boolean onStopJob(JobParameters p) {
    if (jobThread != null) jobThread.interrupt();
    return true;
  }

  /**
   * Unregisters sync with the stored token, cancels job 4201 and stops the live service. It then
   * clears all "notify" preferences, including "since", so the next scheduleJob sets a fresh
   * cursor. Exceptions from the unregister step are swallowed so the remaining steps still run.
   */
  public static void logout(Context c) {
    try {
      JSONObject sess = new JsonStore(c).load();
      ApiSyncScheduler.unregister(c, sess == null ? null : sess.optString("token"));
    } catch (Exception e) { /* best-effort */ }
    JobScheduler sched = c.getSystemService(JobScheduler.class);
    if (sched != null) sched.cancel(4201);
    LiveService.liveStop(c);
    c.getSharedPreferences("notify", Context.MODE_PRIVATE).edit().clear().apply();
  }

  /**
   * Only "alerts" is high importance; re-creating an existing channel keeps the user's importance
   * choice.
   */
  public static void createChannels(Context c) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (nm == null) return;
    NotificationChannel alerts = new NotificationChannel("alerts", "ເຕືອນທັນທີ", NotificationManager.IMPORTANCE_HIGH);
    alerts.setDescription("ຍົກເລີກບິນ, ລົບການຮັບເງິນ, ຂາຍຕ່ຳກວ່າທຶນ, ຫຼຸດລາຄາເກີນເກນ");
    NotificationChannel summary = new NotificationChannel("summary", "ສະຫຼຸບປະຈຳວັນ / VAT", NotificationManager.IMPORTANCE_DEFAULT);
    nm.createNotificationChannel(alerts);
    nm.createNotificationChannel(summary);
  }

  public static void showNotification(Context c, String channel, int id, String title, String text, String scr) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    // On Android 13+ the notification is dropped silently when the user has disabled
    // notifications.
    if (nm == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !nm.areNotificationsEnabled())) return;
    Intent open = new Intent(c, MainActivity.class).putExtra("open", scr).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The notification id doubles as request code, so each id gets its own PendingIntent, and
    // FLAG_UPDATE_CURRENT refreshes its "open" extra.
    PendingIntent pi = PendingIntent.getActivity(c, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new Notification.Builder(c, channel)
        .setSmallIcon(R.drawable.ic_notify)
        .setColor(0xFFC8102E)
        .setContentTitle(title)
        .setContentText(text.replace("\n", " · "))
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setContentIntent(pi)
        .setAutoCancel(true)
        .build();
    nm.notify(id, n);
  }

  /** ยิงแจ้งเตือน ถ้า id ยังไม่เคยยิง (dedupe ร่วมกันผ่าน seenIds) */
  public static synchronized void notifyAlert(Context c, String id, String title, String detail, String screen) {
    if (id == null || id.isEmpty()) return;
    SharedPreferences sp = c.getSharedPreferences("notify", Context.MODE_PRIVATE);
    if (!sp.getBoolean("instant", true)) return;
    // seenIds is one newline-joined string shared with checkAlerts. The class lock held by both
    // synchronized methods keeps their read-modify-write steps from interleaving.
    List<String> seen = new ArrayList<>(Arrays.asList(sp.getString("seenIds", "").split("\n")));
    if (seen.contains(id)) return;
    createChannels(c);
    showNotification(c, "alerts",
        100 + Math.abs(id.hashCode() % 1000),
        title != null ? title : "KVAT",
        detail != null ? detail : "",
        (screen == null || screen.isEmpty()) ? "alerts" : screen);
    seen.add(id);
    // Keeps only the 300 newest ids.
    if (seen.size() > 300) seen = seen.subList(seen.size() - 300, seen.size());
    sp.edit().putString("seenIds", String.join("\n", seen)).apply();
  }

  public static synchronized void checkAlerts(Context c) {
    JSONObject sess = new JsonStore(c, "session", true).load();
    if (sess == null) return; // ยังไม่ได้ login
    KvatApiClient api = new KvatApiClient(sess.optString("token"));
    SharedPreferences sp = c.getSharedPreferences("notify", Context.MODE_PRIVATE);
    createChannels(c);
    LocalDateTime now = LocalDateTime.now(zone);
    String today = now.toLocalDate().toString();

    // 1) เตือนทันที — ดึงเตือนใหม่ตั้งแต่ since เฉพาะ severity high (ส่งเกณฑ์ส่วนลด disc ไปด้วย)
    if (sp.getBoolean("instant", true)) {
      // Without a stored cursor this looks back one hour.
      String since = sp.getString("since", Instant.now().minusSeconds(3600).toString());
      int disc = sp.getInt("disc", 10);
      String sinceParam;
      try {
        // The ISO instant contains ':' characters. UTF-8 is always supported, so the catch should
        // not fire.
        sinceParam = URLEncoder.encode(since, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        throw new IllegalStateException(e);
      }
      JSONObject ar = api.request("GET",
          "/api/mobile/alerts?since=" + sinceParam + "&disc=" + disc, null);
      JSONArray alerts = ar.optJSONArray("alerts");
      // Insertion order makes trimming drop the oldest ids first. Adding each fresh id immediately
      // also skips duplicates within one response.
      Set<String> seen = new LinkedHashSet<>(Arrays.asList(sp.getString("seenIds", "").split("\n")));
      List<JSONObject> fresh = new ArrayList<>();
      for (int i = 0; alerts != null && i < alerts.length(); i++) {
        JSONObject alert = alerts.optJSONObject(i);
        if ("high".equals(alert.optString("severity")) && !seen.contains(alert.optString("id")))
          { fresh.add(alert); seen.add(alert.optString("id")); }
      }
      // With 5 fresh alerts, three are shown and notification 99 reports the other 2. Those two
      // are still marked seen, so they are never shown individually.
      for (int i = 0; i < Math.min(3, fresh.size()); i++) {
        JSONObject alert = fresh.get(i);
        showNotification(c, "alerts", 100 + Math.abs(alert.optString("id").hashCode() % 1000),
            alert.optString("title"), alert.optString("detail"), "alerts");
      }
      if (fresh.size() > 3)
        showNotification(c, "alerts", 99, "ມີອີກ " + (fresh.size() - 3) + " ເລື່ອງຕ້ອງກວດ", "ເປີດ KVAT → ເຕືອນ", "alerts");
      List<String> kept = new ArrayList<>(seen);
      if (kept.size() > 300) kept = kept.subList(kept.size() - 300, kept.size());
      sp.edit().putString("seenIds", String.join("\n", kept)).apply();
    }

    // 2) สรุปประจำวัน (หลัง summaryHour)
    int hour = sp.getInt("summaryHour", 21);
    // Runs once per local date, on the first run at or after summaryHour.
    if (sp.getBoolean("daily", true) && now.getHour() >= hour && !today.equals(sp.getString("lastSummary", ""))) {
      JSONObject t = api.request("GET", "/api/mobile/today", null);
      java.text.NumberFormat fmt = new java.text.DecimalFormat("#,##0");
      JSONObject m = t.optJSONObject("money");
      StringBuilder daily = new StringBuilder();
      daily.append("ຂາຍ ").append(fmt.format(t.optDouble("sales"))).append(" ₭ · ").append(t.optInt("count")).append(" ບິນ");
      // This guard prevents division by zero, and a missing field reads as NaN, which also fails
      // it. Sales of 120 against 100 gives ▲20%; sales of 80 gives ▼20%.
      if (t.optDouble("lastWeekSales") > 0) {
        double pct = (t.optDouble("sales") - t.optDouble("lastWeekSales")) / t.optDouble("lastWeekSales") * 100;
        daily.append(pct >= 0 ? " (▲" : " (▼").append(Math.round(Math.abs(pct))).append("%)");
      }
      // isNull is true for a missing or a JSON-null profit.
      if (!t.isNull("profit")) daily.append("\nກຳໄລ ").append(fmt.format(t.optDouble("profit"))).append(" ₭");
      if (m != null) daily.append("\nເງິນສົດ ").append(fmt.format(m.optDouble("cash"))).append(" · ໂອນ ").append(fmt.format(m.optDouble("transfer")))
          .append(" · ຕິດໜີ້ ").append(fmt.format(m.optDouble("credit")));
      showNotification(c, "summary", 50, "ສະຫຼຸບມື້ນີ້", daily.toString(), "home");
      sp.edit().putString("lastSummary", today).apply();
    }

    // 3) เตือนวาง VAT (รายเดือน) — เดือนก่อน·วันที่ ≤5·หลัง 08:00
    String monthKey = YearMonth.now(zone).toString();
    // Runs on days 1–5 from 08:00, at most once per month via lastVat, and reports the previous
    // month.
    if (sp.getBoolean("vat", true) && now.getDayOfMonth() <= 5 && now.getHour() >= 8
        && !monthKey.equals(sp.getString("lastVat", ""))) {
      String prev = YearMonth.now(zone).minusMonths(1).toString();
      JSONObject v = api.request("GET", "/api/mobile/vat?ym=" + prev, null);
      double payable = v.optDouble("payable");
      java.text.NumberFormat fmt = new java.text.DecimalFormat("#,##0");
      // substring(5) takes the month digits of prev, so "03" becomes 3. A negative payable shows
      // as a credit of its absolute value, and a missing in/out object counts as 0.
      showNotification(c, "summary", 51,
          "VAT ເດືອນ " + Integer.parseInt(prev.substring(5)) + ": " + (payable >= 0 ? "ຕ້ອງຈ່າຍ " : "ເຄຣດິດ ") + fmt.format(Math.abs(payable)) + " ₭",
          new StringBuilder().append("ຂາອອກ ").append(fmt.format(v.optJSONObject("out") == null ? 0 : v.optJSONObject("out").optDouble("vat")))
          .append(" · ຂາເຂົ້າ ").append(fmt.format(v.optJSONObject("in") == null ? 0 : v.optJSONObject("in").optDouble("vat")))
          .append(" · ກະລຸນາຍື່ນໃຫ້ທັນກຳນົດ").toString(), "vat");
      sp.edit().putString("lastVat", monthKey).apply();
    }

    // The cursor is set two minutes back so alerts near the boundary are refetched; seenIds stops
    // duplicate notifications. It advances even when instant alerts are off.
    sp.edit().putString("since", Instant.now().minusSeconds(120).toString()).apply();
  }

  public static void scheduleJob(Context c) {
    JobScheduler sched = c.getSystemService(JobScheduler.class);
    if (sched == null) return;
    // Skipping when job 4201 is already pending avoids restarting the 15-minute period.
    if (sched.getPendingJob(4201) == null) {
      JobInfo info = new JobInfo.Builder(4201, new ComponentName(c, AlertJobService.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(15 * 60 * 1000L)
          .setPersisted(true)
          .build();
      sched.schedule(info);
      // ไม่ดูอดีต — ตั้ง cursor = ขณะนี้ ถ้ายังไม่มี (ครั้งแรก)
      SharedPreferences sp = c.getSharedPreferences("notify", Context.MODE_PRIVATE);
      // Only set when absent, so the first run starts from now rather than an hour back.
      if (!sp.contains("since")) sp.edit().putString("since", Instant.now().toString()).apply();
    }
  }
}
