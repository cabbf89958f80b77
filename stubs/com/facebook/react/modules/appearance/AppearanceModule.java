// Stand-in for React Native's Appearance module: tells JS when the colour scheme changes.
package com.facebook.react.modules.appearance;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import unnamed.ThemeUtil;

public final class AppearanceModule extends ReactContextBaseJavaModule {
  private String colorScheme;

  public AppearanceModule(ReactApplicationContext context) {
    super(context);
    colorScheme = scheme(context);
  }

  @Override
  public String getName() {
    return "Appearance";
  }

  private static String scheme(Context context) {
    return ThemeUtil.isDarkMode(context) ? "dark" : "light";
  }

  public void onConfigurationChanged(Context context) {
    String now = scheme(context);
    if (now.equals(colorScheme)) return;
    colorScheme = now;
    try {
      // Emits the bare scheme string; React Native's module sends a map holding it under
      // colorScheme.
      getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("appearanceChanged", now);
    } catch (IllegalStateException ignored) {
      // no JS to tell
    }
  }
}
