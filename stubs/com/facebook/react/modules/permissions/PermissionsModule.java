// Stand-in for React Native's Permissions module: asks the current PermissionRequester activity
// and settles JS's promise from the result.
package com.facebook.react.modules.permissions;

import android.content.pm.PackageManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

import unnamed.PermissionRequester;

public final class PermissionsModule extends ReactContextBaseJavaModule {
  private final Map<Integer, Promise> pending = new HashMap<>();
  private int nextRequestCode;

  public PermissionsModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "PermissionsAndroid";
  }

  public void requestPermission(String permission, Promise promise) {
    if (getReactApplicationContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
      promise.resolve("granted");
      return;
    }
    int requestCode = nextRequestCode++;
    pending.put(requestCode, promise);
    ((PermissionRequester) getCurrentActivity()).requestPermissionsWithModule(new String[] {permission}, requestCode, this);
  }

  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    Promise promise = pending.remove(requestCode);
    if (promise != null) {
      // Settles with granted or denied only; React Native's module also resolves never_ask_again
      // when the user has barred further prompts.
      promise.resolve(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied");
    }
    return pending.isEmpty();
  }
}
