// Stand-in for React Native's DeviceEventManager module: hardware back and new intent events go
// to JS, and JS's default back handler comes back through invokeDefaultBackPressHandler.
package com.facebook.react.modules.core;

import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import unnamed.ReactModuleAnnotation;

@ReactModuleAnnotation(name = "DeviceEventManager")
public final class DeviceEventManagerModule extends ReactContextBaseJavaModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }

  private final Runnable defaultBackPressHandler;

  public DeviceEventManagerModule(ReactApplicationContext context, Runnable defaultBackPressHandler) {
    super(context);
    this.defaultBackPressHandler = defaultBackPressHandler;
  }

  @Override
  public String getName() {
    return "DeviceEventManager";
  }

  public void emitHardwareBackPressed() {
    getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("hardwareBackPress", null);
  }

  public void emitNewIntentReceived(Uri uri) {
    // Emits the URL string itself; React Native's module sends a map with the string under url.
    getReactApplicationContext().getJSModule(RCTDeviceEventEmitter.class).emit("url", uri.toString());
  }

  public void invokeDefaultBackPressHandler() {
    getReactApplicationContext().getMainExecutor().execute(defaultBackPressHandler);
  }
}
