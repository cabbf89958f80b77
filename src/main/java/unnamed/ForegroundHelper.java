package unnamed;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

public final class ForegroundHelper {
   /** API 34 form, with the type that the manifest declares; 4300 is LiveService's notification id. */
   public static void startForeground(Service service, Notification notification) {
      service.startForeground(4300, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
   }
}
