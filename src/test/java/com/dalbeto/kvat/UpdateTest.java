/*
 * Tests the in-app update. update downloads the APK over HTTPS from the mobile API and asks for
 * the unknown-sources install grant when it is missing. It refuses a file that isn't an APK, one
 * over the size cap, one without a newer version, and one of another package. It writes an
 * accepted APK into a PackageInstaller session, whose result comes back to MainActivity as an
 * INSTALL_STATUS intent and becomes JS events. updateTo restarts the server from a temporary
 * folder so that each test serves its own APK, and aapt builds real APKs from the app's manifest.
 */
package com.dalbeto.kvat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.provider.Settings;

import api.ApiStandIn;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends ModuleTestBase {
  /**
   * An https URL on the API host, which update accepts as a download source.
   */
  private static final String APK = "https://mobile-api.example/api/mobile/apk";

  @Test
  public void updateDownloadsTheNewerApkIntoAnInstallSession() throws Exception {
    // The plain http URL is refused with null, before the grant is even checked.
    assertEquals("resolve null", call("update", "http://mobile-api.example/api/mobile/apk"));
    PackageManager pm = activity.getPackageManager();
    shadowOf(pm).setCanRequestPackageInstalls(false); // Robolectric keeps it between tests
    // Without the grant, update resolves permissionRequired and opens the system screen for
    // unknown sources.
    assertEquals("resolve {\"permissionRequired\":true}", call("update", APK));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    shadowOf(pm).setCanRequestPackageInstalls(true);
    // With the grant the APK downloads, reporting progress as KvatUpdateProgress events up to
    // 100.0.
    assertEquals("resolve {\"installing\":true}", call("update", APK));
    assertTrue(events.contains("KvatUpdateProgress 100.0"));
    PackageInstaller installer = pm.getPackageInstaller();
    // The session is opened for the app's own package name.
    PackageInstaller.SessionInfo session = installer.getAllSessions().get(0);
    assertEquals("com.dalbeto.kvat", session.getAppPackageName());
    // The installer's answer comes back to MainActivity as a new intent.
    shadowOf(installer).setSessionFails(session.getSessionId());
    Intent status = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals("com.dalbeto.kvat.INSTALL_STATUS", status.getAction());
    controller.newIntent(status);
    // events.toString() is the message, so a failure shows every event received.
    assertTrue(events.toString(), events.get(events.size() - 1).startsWith("KvatInstallFailed "));
  }

  @Test
  public void noApkATooLargeOneOrOneOfTheSameVersionIsRefused() throws Exception {
    // A file that isn't an APK resolves null.
    assertEquals("resolve null", updateTo(file -> Files.writeString(file, "no APK")));
    // Over the 60 MiB cap, by the declared length.
    assertTrue(updateTo(file -> {
      // setLength gives the file 62,914,561 bytes, one over 60 << 20, without writing data. The
      // server declares that size as the response length.
      try (RandomAccessFile big = new RandomAccessFile(file.toFile(), "rw")) { big.setLength((60L << 20) + 1); }
    }).startsWith("reject network "));
    // With no options aapt builds versionCode 40, the app's own version, so the file isn't newer
    // and update resolves null.
    assertEquals("resolve null", updateTo(aapt("")));
    // None of these refusals opens an install session.
    assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
  }

  @Test
  public void anApkOfAnotherPackageIsRefused() throws Exception {
    // The options rename the package and set versionCode 41, so only the package name stops the
    // install.
    assertEquals("resolve null", updateTo(aapt("--rename-manifest-package com.dalbeto.other --replace-version --version-code 41")));
    assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
  }

  @Rule public final TemporaryFolder temp = new TemporaryFolder();

  /**
   * Writes the content the server will serve as update.apk. It may throw any exception.
   */
  interface Apk { void writeTo(Path file) throws Exception; }

  /** An APK that aapt builds from the app's manifest with these options; versionCode 40 without them. */
  private static Apk aapt(String options) {
    // split(" +") also absorbs the double space left when options is empty. The build must exit 0,
    // and inheritIO sends aapt's output to the test log.
    return file -> assertEquals(0, new ProcessBuilder(("aapt package " + options + " -M src/main/AndroidManifest.xml -S src/main/res"
        + " -I /usr/share/android-framework-res/framework-res.apk -F " + file).split(" +")).inheritIO().start().waitFor());
  }

  /**
   * Calls update with the install grant while the stand-in serves this file as the APK. Robolectric
   * keeps the first APK parsed at a path, and the app downloads each update to the same one, so a
   * test parses one APK at most.
   */
  private String updateTo(Apk apk) throws Exception {
    // The grant is always given, so only the served file decides the outcome.
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    Path dir = temp.newFolder().toPath();
    // Copies the seed data and keystore so that the new server starts with fresh state and its TLS
    // key, beside the update.apk it serves.
    for (String file : new String[] {"data.json", "keystore.jks"}) Files.copy(Paths.get("stubs/api", file), dir.resolve(file));
    apk.writeTo(dir.resolve("update.apk"));
    // The shared server holds port 443, so it stops first. The finally frees the port again and
    // restarts it.
    api.stop();
    ApiStandIn server = ApiStandIn.start(dir.resolve("data.json"));
    try {
      return call("update", APK);
    } finally {
      server.stop();
      api.listen();
    }
  }

  @Test
  public void installStatusConfirmsOrReportsTheFailure() {
    // Each status intent below is a copy of this base with its own extras.
    Intent status = new Intent("com.dalbeto.kvat.INSTALL_STATUS");
    // STATUS_SUCCESS sends no event, so events lists only the three failures.
    controller.newIntent(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    controller.newIntent(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE"));
    // An aborted install is reported with a fixed text instead of its message. An intent with no
    // status extra gives another fixed text.
    controller.newIntent(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "aborted"));
    controller.newIntent(new Intent(status));
    assertEquals(List.of("KvatInstallFailed INSTALL_FAILED_UPDATE_INCOMPATIBLE",
        "KvatInstallFailed \u0e8d\u0ebb\u0e81\u0ec0\u0ea5\u0eb5\u0e81\u0e81\u0eb2\u0e99\u0e95\u0eb4\u0e94\u0e95\u0eb1\u0ec9\u0e87",
        "KvatInstallFailed \u0ea5\u0ead\u0e87\u0ec3\u0edd\u0ec8\u0ead\u0eb5\u0e81\u0e84\u0eb1\u0ec9\u0e87"), events);
    // Waiting for the user: the installer's own confirmation screen is started.
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    controller.newIntent(new Intent(status)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
    // The EXTRA_INTENT supplied with the pending status is the one that gets started.
    assertEquals(confirm.getAction(), shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
  }
}
