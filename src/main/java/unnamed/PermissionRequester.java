/*
 * Asks for the given permissions under a request code, naming the PermissionsModule that should
 * get the result.
 */
package unnamed;

import com.facebook.react.modules.permissions.PermissionsModule;

public interface PermissionRequester {
   void requestPermissionsWithModule(String[] permissions, int requestCode, PermissionsModule module);
}
