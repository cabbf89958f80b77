// Stand-in for React Native's ReactContext: the host's context with its native modules, the
// current activity and the activity events that modules listen to. No JS runs here.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {
  public final Map<Class<?>, Object> nativeModules = new LinkedHashMap<>();
  private final CopyOnWriteArraySet<ActivityEventListener> activityEventListeners = new CopyOnWriteArraySet<>();
  private volatile WeakReference<Activity> currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    activityEventListeners.add(listener);
  }

  public <T> T getNativeModule(Class<T> type) {
    return type.cast(nativeModules.get(type));
  }

  public Activity getCurrentActivity() {
    WeakReference<Activity> ref = currentActivity;
    return ref == null ? null : ref.get();
  }

  public JSExceptionHandler getExceptionHandler() {
    return e -> Log.e("ReactNative", "Exception in native call", e);
  }

  /**
   * Only stores the activity here, while React Native's version also moves the lifecycle state and
   * notifies its lifecycle event listeners.
   */
  public void onHostResume(Activity activity) {
    currentActivity = new WeakReference<>(activity);
  }

  /**
   * Empty in this stub; React Native notifies its lifecycle listeners of the pause.
   */
  public void onHostPause() {}

  public void onHostDestroy() {
    currentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : activityEventListeners) {
      listener.onActivityResult(activity, requestCode, resultCode, data);
    }
  }

  public void onNewIntent(Activity activity, Intent intent) {
    UiThreadUtil.assertOnUiThread();
    if (activity != null) currentActivity = new WeakReference<>(activity);
    for (ActivityEventListener listener : activityEventListeners) listener.onNewIntent(intent);
  }

  public void onUserLeaveHint(Activity activity) {}

  public void onWindowFocusChange(boolean hasFocus) {}
}
