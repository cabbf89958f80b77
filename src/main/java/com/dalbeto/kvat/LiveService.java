package com.dalbeto.kvat;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import unnamed.DeferredTask;
import unnamed.ForegroundHelper;
import unnamed.JsonStore;

// ════════════════════════════════════════════════════════════════════
// KVAT Live — foreground service (notificação fixa) com alarme
// ────────────────────────────────────────────────────────────────────
// Um alarme dispara o Tick a cada 30 s; cada Tick re-arma o alarme e
// roda uma tacada numa thread, segurando um wake lock.
// ════════════════════════════════════════════════════════════════════
public final class LiveService extends Service {

    private static final int N = 4300;                 // id da notificação
    private static final int T = 4301;                 // requestCode do alarme
    private static final long MS = 30_000L;            // intervalo do keep-alive
    private static final long BOOT = 1_000L;           // 1ª tacada logo ao iniciar
    private static final String CH = "live";
    /**
     * FLAG_IMMUTABLE is required when targeting API 31 or higher. FLAG_UPDATE_CURRENT keeps one
     * PendingIntent per request code.
     */
    private static final int PI_FLAGS = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

    // ── reiniciado pelo sistema se for morto ──
    @Override
    public final int onStartCommand(Intent i, int f, int s) { return START_STICKY; }

    // ── cria o canal e a notificação fixa, sobe em primeiro plano e arma o alarme ──
    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null && nm.getNotificationChannel(CH) == null) {
            NotificationChannel c = new NotificationChannel(
                CH,
                "\u0ec0\u0e8a\u0eb7\u0ec8\u0ead\u0ea1\u0e95\u0ecd\u0ec8\u0ec1\u0e88\u0ec9\u0e87\u0ec0\u0e95\u0eb7\u0ead\u0e99",
                NotificationManager.IMPORTANCE_MIN // sem som, só na gaveta
            );
            c.setDescription("\u0ec3\u0eab\u0ec9 KVAT \u0e81\u0ea7\u0e94\u0ec0\u0eab\u0e94\u0e81\u0eb2\u0e99\u0e97\u0eb8\u0e81 30 \u0ea7\u0eb4\u0e99\u0eb2\u0e97\u0eb5 \u0ec0\u0e96\u0eb4\u0e87\u0ea7\u0ec8\u0eb2\u0e88\u0eb0\u0e9b\u0eb4\u0e94\u0ec1\u0ead\u0eb1\u0e9a");
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification n = new Notification.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(0xFFC8102E)
            .setContentTitle("KVAT \u0e9e\u0ec9\u0ead\u0ea1\u0ec1\u0e88\u0ec9\u0e87\u0ec0\u0e95\u0eb7\u0ead\u0e99")
            .setContentText("\u0e81\u0ea7\u0e94\u0ec0\u0eab\u0e94\u0e81\u0eb2\u0e99\u0e97\u0eb8\u0e81 30 \u0ea7\u0eb4\u0e99\u0eb2\u0e97\u0eb5")
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(PendingIntent.getActivity(this, N, open, PI_FLAGS))
            .build();
        try {
            // If going to the foreground fails, the service stops itself and no alarm is armed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ForegroundHelper.startForeground(this, n);
            else startForeground(N, n);
        } catch (Exception e) { stopSelf(); return; }
        // 1ª tacada ~BOOT ms após iniciar; cada Tick re-arma o alarme
        agendar(this, BOOT);
    }

    @Override public final IBinder onBind(Intent i) { return null; }

    // ── alarme: re-arma e dá uma tacada (só se o JsonStore tem dados) ──
    public static final class Tick extends BroadcastReceiver {
        @Override public final void onReceive(Context ctx, Intent i) {
            Context app = ctx.getApplicationContext();
            if (new JsonStore(app).load() == null) return;
            // Re-armed before the work starts, so a slow or failing run in the thread does not
            // break the 30 s chain. When the store is empty the method returns before this line
            // and the chain ends.
            agendar(app, MS); // re-arma antes da tacada
            // Keeps the broadcast alive after onReceive returns. pend and wl are handed to the
            // thread, and a null wl is passed on as is.
            final PendingResult pend = goAsync();
            PowerManager pm = app.getSystemService(PowerManager.class);
            final PowerManager.WakeLock wl = pm == null
                ? null
                : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "smlaokvat:live");
            // Capped at 40 s, 10 s past the interval, so the lock drops by itself if the thread
            // never releases it.
            if (wl != null) wl.acquire(40_000L);
            new Thread(new DeferredTask(app, wl, pend, 8)).start();
        }
    }

    // ── pede para tirar a app da otimização de bateria ──
    public static void requestIgnoreBatteryOptimizations(Context c) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is set because c may not be an Activity.
            c.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                Uri.parse("package:" + c.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            // sem o pedido direto → abre a lista geral
            try {
                c.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {}
        }
    }

    // ── cancela o alarme e para o serviço ──
    public static void liveStop(Context c) {
        try {
            AlarmManager am = c.getSystemService(AlarmManager.class);
            // Tick re-arms itself without the service, so stopping the service alone would leave
            // the alarm firing. The alarm is cancelled first.
            if (am != null) am.cancel(alvo(c));
        } catch (Exception ignored) {}
        try { c.stopService(new Intent(c, LiveService.class)); } catch (Exception ignored) {}
    }

    // ════════  BOOT/ATUALIZAÇÃO  ════════
    public static final class Boot extends BroadcastReceiver {
        @Override public final void onReceive(Context ctx, Intent i) { startLiveIfEnabled(ctx); }
    }
    // sobe o serviço se o JsonStore tem dados; com push já ativo, para o loop
    public static void startLiveIfEnabled(Context ctx) {
        try {
            if (new JsonStore(ctx).load() == null) return;
            // With push_ok set, the loop is not needed, so the alarm and the service are stopped
            // even when stored data exists.
            if (ctx.getSharedPreferences("push", Context.MODE_PRIVATE).getBoolean("push_ok", false)) {
                liveStop(ctx); // push cobre → para o loop
                return;
            }
            ctx.startForegroundService(new Intent(ctx, LiveService.class)); // o próprio service arma o próprio alarme
        } catch (Exception ignored) {}
    }

    /**
     * The same request code T and the same Tick intent give back an equal PendingIntent on every
     * call, so each agendar replaces the pending alarm instead of adding a second one, and
     * liveStop cancels exactly that alarm.
     */
    public static PendingIntent alvo(Context c) {
        return PendingIntent.getBroadcast(c, T, new Intent(c, Tick.class), PI_FLAGS);
    }

    // exato mesmo em modo de espera; sem permissão de alarme exato (ou se o
    // Android a nega) cai em alarme inexato.
    public static void agendar(Context c, long atraso) {
        AlarmManager am = c.getSystemService(AlarmManager.class);
        if (am == null) return;
        // Time since boot, unaffected by wall-clock changes. For example, 1,000,000 + 30,000 gives
        // a trigger at 1,030,000 ms.
        long quando = SystemClock.elapsedRealtime() + atraso;
        try {
            // canScheduleExactAlarms exists only from API 31, and below that the exact call needs
            // no check. A SecurityException from the exact call falls back to the inexact one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, quando, alvo(c));
            else
                am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, quando, alvo(c));
        } catch (SecurityException e) { am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, quando, alvo(c)); }
    }
}
