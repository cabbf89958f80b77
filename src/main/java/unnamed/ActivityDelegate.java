package unnamed;

import com.dalbeto.kvat.App;
import com.dalbeto.kvat.MainActivity;
import com.facebook.react.modules.permissions.PermissionsModule;
import com.facebook.react.runtime.ReactHostImpl;

/** MainActivity's side of the React host: its HostDelegate and a permission result on hold. */
public final class ActivityDelegate {
   public MainActivity activity;
   public HostDelegate delegate;
   public PermissionCallback pendingPermissionResult;
   public PermissionsModule permissionListener;

   public final ReactHostImpl getHost() {
      return ((App) activity.getApplication()).reactHost;
   }
}
