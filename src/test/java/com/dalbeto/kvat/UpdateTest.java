package com.dalbeto.kvat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends ModuleTestBase {
  private static final String APK = "https://mobile-api.example/api/mobile/apk";

  @Test
  public void updateDownloadsTheNewerApkIntoAnInstallSession() throws Exception {
    assertEquals("resolve null", call("update", "http://mobile-api.example/api/mobile/apk"));
    assertEquals("resolve {\"permissionRequired\":true}", call("update", APK));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    PackageManager pm = activity.getPackageManager();
    shadowOf(pm).setCanRequestPackageInstalls(true);
    assertEquals("resolve {\"installing\":true}", call("update", APK));
    assertTrue(events.contains("KvatUpdateProgress 100.0"));
    PackageInstaller installer = pm.getPackageInstaller();
    PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
    assertEquals("com.dalbeto.kvat", session.getAppPackageName());
    // The installer's answer comes back to MainActivity as a new intent.
    shadowOf(installer).setSessionFails(session.getSessionId());
    Intent status = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals("com.dalbeto.kvat.INSTALL_STATUS", status.getAction());
    controller.newIntent(status);
    assertTrue(events.toString(), events.get(events.size() - 1).startsWith("KvatInstallFailed "));
    // Waiting for the user: the installer's own confirmation screen is started.
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    controller.newIntent(new Intent("com.dalbeto.kvat.INSTALL_STATUS")
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
    assertEquals(confirm.getAction(), shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
  }
}
