package unnamed;

import android.content.pm.PackageInstaller;

public final class SessionCompat {
   /** An update of this app needs no user action where the system allows it (API 31). */
   public static void applyDefaults(PackageInstaller.SessionParams params) {
      params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
   }
}
