package unnamed;

import com.facebook.react.modules.permissions.PermissionsModule;

/** A permission result for the module that asked; the module is let go once it is done. */
public final class PermissionCallback {
   public final ActivityDelegate delegate;
   public final int requestCode;
   public final String[] permissions;
   public final int[] grantResults;

   public PermissionCallback(ActivityDelegate delegate, int requestCode, String[] permissions, int[] grantResults) {
      this.delegate = delegate;
      this.requestCode = requestCode;
      this.permissions = permissions;
      this.grantResults = grantResults;
   }

   public final void invoke(Object[] args) {
      PermissionsModule listener = delegate.permissionListener;
      if (listener != null && listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
         delegate.permissionListener = null;
      }
   }
}
