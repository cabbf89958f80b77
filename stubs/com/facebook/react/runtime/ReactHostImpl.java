// Stand-in for React Native's bridgeless host, under the shrunk member names that MainActivity
// uses. It creates the ReactInstance and its context with the core modules DeviceEventManager,
// Appearance and Permissions plus the app's modules; it runs no JS.
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.devsupport.inspector.FrameTimingsObserver;
import com.facebook.react.modules.appearance.AppearanceModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.permissions.PermissionsModule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import unnamed.BackPressable;
import unnamed.DevSupport;
import unnamed.DisabledDevSupport;
import unnamed.HostHandle;
import unnamed.LifecycleController;
import unnamed.LifecycleLogger;
import unnamed.ReactUtil;
import unnamed.SurfaceEntry;
import unnamed.TaskChain;

public final class ReactHostImpl implements HostHandle {
  /** The host's own executor. */
  public final ExecutorService d = Executors.newSingleThreadExecutor();
  /** Dev support: the release build's, which is never enabled. */
  public final DevSupport f = new DisabledDevSupport();
  /** The attached surfaces. */
  public final HashSet<SurfaceEntry> h = new HashSet<>();
  /** The task that gives the instance. */
  public final AtomicReference<TaskChain> i = new AtomicReference<>();
  public volatile ReactInstance j;
  public final LifecycleLogger n = new LifecycleLogger();
  public final LifecycleController o = new LifecycleController(n);
  /** The default back handler while an activity is resumed. */
  public volatile BackPressable p;
  public FrameTimingsObserver s;
  private volatile Activity currentActivity;

  public ReactHostImpl(Context context, ReactPackage reactPackage) {
    ReactApplicationContext reactContext = new ReactApplicationContext(context);
    ReactUtil.initDisplayMetrics(reactContext);
    List<ReactContextBaseJavaModule> modules = new ArrayList<>();
    modules.add(new DeviceEventManagerModule(reactContext, () -> {
      BackPressable handler = p;
      if (handler != null) handler.backPressedFallback();
    }));
    modules.add(new AppearanceModule(reactContext));
    modules.add(new PermissionsModule(reactContext));
    modules.addAll(reactPackage.createNativeModules(reactContext));
    j = new ReactInstance(reactContext, modules);
    i.set(TaskChain.forResult(j));
  }

  /** The current activity. */
  public Activity b() {
    return currentActivity;
  }

  /** The current context, or null before the instance exists. */
  public ReactContext c() {
    ReactInstance instance = j;
    return instance == null ? null : instance.context;
  }

  /** Logs a call that could not be carried out. */
  public void f(String method, String message, Throwable error) {
    Log.w("ReactHost", method + ": " + message, error);
  }

  /** Sets the current activity. */
  public void g(Activity activity) {
    currentActivity = activity;
  }
}
