package unnamed;

import android.app.Activity;

import com.dalbeto.kvat.App;
import com.facebook.react.runtime.ReactHostImpl;

/** MainActivity's side of the React host: its HostDelegate and a permission result on hold. */
public final class ActivityDelegate {
   public Object activity;
   public Object delegate;
   public Object pendingPermissionResult;
   public Object permissionListener;

   public final ReactHostImpl getHost() {
      return ((App) ((Activity) activity).getApplication()).reactHost;
   }
}
