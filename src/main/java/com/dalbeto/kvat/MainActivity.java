/*
 * Hosts the React Native screen and, when the bridgeless-architecture flag is on and a host is
 * attached, passes most activity callbacks (results, back, configuration, keys, intents, focus,
 * lifecycle) on to the React host and its ReactContext. The host's lifecycle controller walks
 * three states: onResume sets RESUMED, onPause sets BEFORE_RESUME and onDestroy sets
 * BEFORE_CREATE, and the ReactContext pause, resume and destroy calls are chosen from the state
 * being left. Permission results are delivered at once when the host is RESUMED and are otherwise
 * parked on the delegate until the next onResume. The static latestIntent holds the launch intent
 * and is overwritten by each new intent, which is also handed to KvatModule.
 */
package com.dalbeto.kvat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.devsupport.inspector.FrameTimingsObserver;
import com.facebook.react.modules.appearance.AppearanceModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.permissions.PermissionsModule;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.ReactInstance;

import java.util.concurrent.ExecutorService;

import unnamed.ActivityDelegate;
import unnamed.ActivityInit;
import unnamed.ContextWrappers;
import unnamed.AppCompatHook;
import unnamed.BackPressGuard;
import unnamed.BackPressable;
import unnamed.BaseActivity;
import unnamed.CreateTask;
import unnamed.DevSupport;
import unnamed.DisabledDevSupport;
import unnamed.DisplayUtil;
import unnamed.DoubleTapDetector;
import unnamed.ErrorReporter;
import unnamed.FeatureFlags;
import unnamed.HostDelegate;
import unnamed.HostHandle;
import unnamed.HostTask;
import unnamed.LegacyRootView;
import unnamed.LifecycleController;
import unnamed.LifecycleLogger;
import unnamed.Logger;
import unnamed.PermissionCallback;
import unnamed.PermissionRequester;
import unnamed.ReactFeatureUtil;
import unnamed.ReactModuleAnnotation;
import unnamed.ReactUtil;
import unnamed.RunnableTask;
import unnamed.StopSurfaceTask;
import unnamed.StringUtil;
import unnamed.SurfaceEntry;
import unnamed.TaskContinuation;
import unnamed.TaskExecutors;
import unnamed.ThemeUtil;

public final class MainActivity extends BaseActivity implements BackPressable, PermissionRequester {
  /**
   * Written on the UI thread in onCreate and onNewIntent; volatile makes the newest value visible
   * to a reader on any other thread.
   */
  public static volatile Intent latestIntent;

  /**
   * Built with the arguments (1, this); it is added to the back dispatcher only on API 36+ with
   * targetSdk 36+, and backPressedFallback switches it off around the default handling.
   */
  public final BackPressGuard backPressGuard;
  public final ActivityDelegate reactDelegate;

  /**
   * Runs before any base context is attached, so the saved-state provider and context listener are
   * in place before onCreate; the delegate gets its activity here because every callback later
   * reads delegate.activity.
   */
  public MainActivity() {
    savedStateController.registry.registerProvider("androidx:appcompat", new AppCompatHook(this));
    addContextListener(new ActivityInit(this));
    backPressGuard = new BackPressGuard(1, this);
    ActivityDelegate delegate = new ActivityDelegate();
    delegate.activity = this;
    reactDelegate = delegate;
  }

  @Override
  public final void attachBaseContext(Context base) {
    // The base is wrapped before super sees it, so every later resource and configuration lookup
    // goes through the wrapped context.
    super.attachBaseContext(ContextWrappers.wrap(base));
  }

  @Override
  public final void backPressedFallback() {
    backPressGuard.setEnabled(false);
    super.onBackPressed();
    backPressGuard.setEnabled(true);
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    HostDelegate delegate = reactDelegate.delegate;
    if (ReactFeatureUtil.flags.enableBridgelessArchitecture()) {
      HostHandle host = delegate.host;
      if (host != null) {
        MainActivity activity = delegate.activity;
        ReactHostImpl impl = (ReactHostImpl) host;
        // This label is built up front but used only in the error log when the context is not
        // ready yet.
        String method = "onActivityResult(activity = \"" + activity + "\", requestCode = \"" + requestCode
            + "\", resultCode = \"" + resultCode + "\", data = \"" + data + "\")";
        ReactContext context = impl.c();
        if (context != null) {
          context.onActivityResult(activity, requestCode, resultCode, data);
          return;
        }
        // With a host but no context the result is only logged; it reaches neither React nor any
        // other handler.
        impl.f(method, "Tried to access onActivityResult while context is not ready", null);
      }
    }
  }

  @Override
  public final void onBackPressed() {
    // A back press is sent to JavaScript as a hardware-back event; the default activity handling
    // runs only when the flag is off, there is no host or instance, or the event module cannot be
    // found.
    HostDelegate delegate = reactDelegate.delegate;
    if (ReactFeatureUtil.flags.enableBridgelessArchitecture()) {
      HostHandle host = delegate.host;
      if (host != null) {
        ReactHostImpl impl = (ReactHostImpl) host;
        UiThreadUtil.assertOnUiThread();
        ReactInstance instance = impl.j;
        if (instance != null) {
          // The module is looked up by the name in its annotation; with no annotation the lookup
          // is skipped and the module stays null, which falls through to the default back
          // handling.
          ReactModuleAnnotation annotation = DeviceEventManagerModule.class.getAnnotation(ReactModuleAnnotation.class);
          DeviceEventManagerModule module = (DeviceEventManagerModule) (annotation != null
              ? instance.c(annotation.name()) : null);
          if (module != null) {
            module.emitHardwareBackPressed();
            return;
          }
        }
      }
    }
    super.onBackPressed();
  }

  @Override
  public final void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    HostDelegate delegate = reactDelegate.delegate;
    FeatureFlags flags = ReactFeatureUtil.flags;
    if (flags.enableBridgelessArchitecture()) {
      HostHandle host = delegate.host;
      if (host != null) {
        MainActivity activity = delegate.activity;
        ReactHostImpl impl = (ReactHostImpl) host;
        ReactContext context = impl.c();
        if (context != null) {
          if (flags.enableFontScaleChangesUpdatingLayout()) {
            // font scale changed → re-layout every attached surface
            float before = DisplayUtil.spToPx(1.0F, Float.NaN);
            ReactUtil.initDisplayMetrics(context);
            if (before != DisplayUtil.spToPx(1.0F, Float.NaN)) {
              // The surface list is locked because onDestroy removes entries from it under the
              // same monitor.
              synchronized (impl.h) {
                for (SurfaceEntry entry : impl.h) {
                  // A reference whose view is already gone yields null and is skipped.
                  View view = entry.viewRef.get();
                  if (view != null) {
                    view.requestLayout();
                  }
                }
              }
            }
          }
          // The appearance module is told about every configuration change that reaches a ready
          // context, whether or not the font-scale flag is on.
          AppearanceModule appearance = context.getNativeModule(AppearanceModule.class);
          if (appearance != null) {
            appearance.onConfigurationChanged(activity);
          }
        }
      }
    }
  }

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    // Recorded before React is initialised, so the value is already set when initialisation runs.
    latestIntent = getIntent();
    // This call runs super.onCreate itself, so onCreate does not call it directly; the bundle
    // passed on is null.
    initReactDelegate(null);
    boolean dark = ThemeUtil.isDarkMode(this);
    // Window background and navigation bar colours follow dark mode so the screen has a matching
    // backdrop before React draws.
    getWindow().setBackgroundDrawable(new ColorDrawable(dark ? 0xFF0F1115 : 0xFFF3F4F6));
    getWindow().setNavigationBarColor(dark ? 0xFF1A1D23 : 0xFFFFFFFF);
  }

  @Override
  public final void onDestroy() {
    super.onDestroy();
    // Teardown runs in two phases: first the surface (or legacy root view) is detached, then the
    // host lifecycle is moved to BEFORE_CREATE.
    HostDelegate delegate = reactDelegate.delegate;
    FeatureFlags flags = ReactFeatureUtil.flags;
    if (flags.enableBridgelessArchitecture()) {
      SurfaceEntry surface = delegate.surface;
      if (surface != null) {
        ReactHostImpl impl = surface.getHost();
        if (impl == null) {
          ErrorReporter.report(new IllegalStateException("Trying to call ReactSurface.stop(), but no ReactHost is attached."));
        } else {
          String method = StringUtil.concat("stopSurface(surfaceId = ", ")", surface.handle.getSurfaceId());
          impl.n.log(method, "Schedule");
          impl.n.log("detachSurface(surfaceId = " + surface.handle.getSurfaceId() + ")", null);
          // Removing the surface here means the font-scale relayout in onConfigurationChanged no
          // longer touches its view.
          synchronized (impl.h) {
            impl.h.remove(surface);
          }
          ExecutorService executor = impl.d;
          StopSurfaceTask stopTask = new StopSurfaceTask(impl, method, surface, 0);
          // The stop work is chained after the task held in impl.i and runs on executor impl.d;
          // its outcome goes to a continuation on the immediate executor.
          impl.i.get().continueWithTask(new HostTask(impl, method, stopTask, 1), executor)
              .continueWith(new TaskContinuation(1), TaskExecutors.immediate);
        }
      }
      // The surface reference is cleared even when no host was attached and the stop could not be
      // scheduled.
      delegate.surface = null;
    } else {
      // Without the bridgeless flag only the legacy root view is marked detached and dropped, and
      // the host lifecycle block below is skipped as well.
      LegacyRootView rootView = delegate.rootView;
      if (rootView != null) {
        UiThreadUtil.assertOnUiThread();
        rootView.attached = false;
        delegate.rootView = null;
      }
    }
    if (flags.enableBridgelessArchitecture()) {
      HostHandle host = delegate.host;
      if (host != null) {
        MainActivity activity = delegate.activity;
        ReactHostImpl impl = (ReactHostImpl) host;
        impl.n.log("onHostDestroy(activity)", null);
        // Lifecycle changes happen only when the host's current activity is this instance; any
        // other activity being destroyed leaves the host state alone.
        if (impl.b() == activity) {
          ReactContext context = impl.c();
          LifecycleController lifecycle = impl.o;
          LifecycleLogger logger = lifecycle.tracker;
          if (context != null) {
            // ordinal: 0 BEFORE_CREATE, 1 BEFORE_RESUME, 2 RESUMED
            int ordinal = lifecycle.state.ordinal();
            // Trace: from RESUMED the context is paused and then destroyed; from BEFORE_RESUME it
            // is only destroyed; from BEFORE_CREATE neither call is made.
            if (ordinal != 1) {
              if (ordinal == 2) {
                logger.log("ReactContext.onHostPause()", null);
                context.onHostPause();
                logger.log("ReactContext.onHostDestroy()", null);
                context.onHostDestroy();
              }
            } else {
              logger.log("ReactContext.onHostDestroy()", null);
              context.onHostDestroy();
            }
          }
          // The state is reset even when no context exists, so a later onResume starts from
          // BEFORE_CREATE.
          lifecycle.state = LifecycleState.BEFORE_CREATE;
          impl.g(null);
          FrameTimingsObserver observer = impl.s;
          if (observer != null) {
            observer.setCurrentWindow(null);
          }
        }
      }
    }
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event) {
    HostDelegate delegate = reactDelegate.delegate;
    // Tracking the fast-forward key down is what lets Android deliver the long press to
    // onKeyLongPress.
    if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && ReactFeatureUtil.flags.enableBridgelessArchitecture()) {
      HostHandle host = delegate.host;
      if (host != null && ((ReactHostImpl) host).f != null) {
        event.startTracking();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public final boolean onKeyLongPress(int keyCode, KeyEvent event) {
    HostDelegate delegate = reactDelegate.delegate;
    // Holding back or fast-forward opens the developer options menu, but only when dev support
    // exists and is not the disabled kind.
    if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
        && ReactFeatureUtil.flags.enableBridgelessArchitecture()) {
      HostHandle host = delegate.host;
      if (host != null) {
        DevSupport devSupport = ((ReactHostImpl) host).f;
        if (devSupport != null && !(devSupport instanceof DisabledDevSupport)) {
          devSupport.showDevOptions();
          return true;
        }
      }
    }
    return super.onKeyLongPress(keyCode, event);
  }

  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event) {
    HostDelegate delegate = reactDelegate.delegate;
    boolean bridgeless = ReactFeatureUtil.flags.enableBridgelessArchitecture();
    DevSupport devSupport = null;
    if (bridgeless) {
      HostHandle host = delegate.host;
      if (host != null && ((ReactHostImpl) host).f != null) {
        devSupport = ((ReactHostImpl) host).f;
      }
    }
    // Key handling below applies only when dev support is present, enabled and not the disabled
    // kind; otherwise every key goes to the default handling.
    if (devSupport != null && devSupport.isEnabled() && !(devSupport instanceof DisabledDevSupport)) {
      // The menu key is consumed so the default activity menu does not open.
      if (keyCode == KeyEvent.KEYCODE_MENU) {
        return true;
      }
      DoubleTapDetector detector = delegate.reloadDetector;
      View currentFocus = delegate.activity.getCurrentFocus();
      boolean handled;
      // double "R" outside a text field
      if (keyCode == KeyEvent.KEYCODE_R && !(currentFocus instanceof EditText)) {
        if (detector.waitingForSecondTap) {
          detector.waitingForSecondTap = false;
          handled = true;
        } else {
          detector.waitingForSecondTap = true;
          new Handler(Looper.getMainLooper()).postDelayed(new RunnableTask(9, detector), 200L);
          handled = false;
        }
      } else {
        handled = false;
      }
      if (handled) {
        return true;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  public final void onNewIntent(Intent intent) {
    // React is given the intent first, then getIntent is switched to it, latestIntent is updated
    // and KvatModule receives it.
    handleNewIntent(intent);
    setIntent(intent);
    latestIntent = intent;
    KvatModule.deliverIntent(intent);
  }

  @Override
  public final void onPause() {
    super.onPause();
    HostDelegate delegate = reactDelegate.delegate;
    FeatureFlags flags = ReactFeatureUtil.flags;
    if (flags.enableBridgelessArchitecture()) {
      HostHandle host = delegate.host;
      if (host != null) {
        MainActivity activity = delegate.activity;
        ReactHostImpl impl = (ReactHostImpl) host;
        impl.n.log("onHostPause(activity)", null);
        Activity current = impl.b();
        // A host whose current activity is not this one either only logs a warning or fails an
        // assertion, chosen by a feature flag.
        if (current != null) {
          boolean same = activity == current;
          if (!same) {
            String message = "Pausing an activity that is not the current activity, this is incorrect! Current activity: "
                + current.getClass().getSimpleName() + " Paused activity: MainActivity";
            if (flags.skipActivityIdentityAssertionOnHostPause()) {
              Logger.warn("ReactHost", "onHostPause(activity)", message);
            } else {
              ReactUtil.assertCondition(same, message);
            }
          }
        }
        impl.p = null;
        LifecycleController lifecycle = impl.o;
        ReactContext context = impl.c();
        LifecycleLogger logger = lifecycle.tracker;
        if (context != null) {
          // ordinal: 0 BEFORE_CREATE, 1 BEFORE_RESUME, 2 RESUMED
          int ordinal = lifecycle.state.ordinal();
          // Trace: from BEFORE_CREATE the context is resumed and immediately paused so it still
          // ends paused; from RESUMED it is only paused; from BEFORE_RESUME nothing is called.
          if (ordinal != 0) {
            if (ordinal == 2) {
              logger.log("ReactContext.onHostPause()", null);
              context.onHostPause();
            }
          } else {
            logger.log("ReactContext.onHostResume()", null);
            context.onHostResume(current);
            logger.log("ReactContext.onHostPause()", null);
            context.onHostPause();
          }
        }
        // BEFORE_RESUME is set even without a context, so the next onResume sees a non-RESUMED
        // state and fires onHostResume.
        lifecycle.state = LifecycleState.BEFORE_RESUME;
      }
    }
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PermissionCallback callback = new PermissionCallback(reactDelegate, requestCode, permissions, grantResults);
    ReactHostImpl impl = reactDelegate.getHost();
    // deliver now if resumed, otherwise on the next onResume
    if ((impl != null ? impl.o.state : LifecycleState.BEFORE_CREATE) == LifecycleState.RESUMED) {
      callback.invoke(new Object[0]);
      return;
    }
    // Only one result can wait; a second result arriving before the next resume replaces the
    // first.
    reactDelegate.pendingPermissionResult = callback;
  }

  @Override
  public final void onResume() {
    super.onResume();
    HostDelegate delegate = reactDelegate.delegate;
    MainActivity activity = delegate.activity;
    if (ReactFeatureUtil.flags.enableBridgelessArchitecture()) {
      HostHandle host = delegate.host;
      if (host != null) {
        ReactHostImpl impl = (ReactHostImpl) host;
        impl.p = activity;
        impl.n.log("onHostResume(activity)", null);
        impl.g(activity);
        FrameTimingsObserver observer = impl.s;
        if (observer != null) {
          observer.setCurrentWindow(activity.getWindow());
        }
        LifecycleController lifecycle = impl.o;
        ReactContext context = impl.c();
        // onHostResume fires only on the change into RESUMED, so repeated onResume calls do not
        // resume the context twice; the state becomes RESUMED even when no context exists yet.
        if (lifecycle.state != LifecycleState.RESUMED) {
          if (context != null) {
            lifecycle.tracker.log("ReactContext.onHostResume()", null);
            context.onHostResume(activity);
          }
          lifecycle.state = LifecycleState.RESUMED;
        }
      }
    }
    // Parked permission results are delivered after the host has been moved to RESUMED, then
    // cleared so each one runs once.
    PermissionCallback pending = reactDelegate.pendingPermissionResult;
    if (pending != null) {
      pending.invoke(new Object[0]);
      reactDelegate.pendingPermissionResult = null;
    }
  }

  @Override
  public final void onUserLeaveHint() {
    super.onUserLeaveHint();
    HostDelegate delegate = reactDelegate.delegate;
    if (ReactFeatureUtil.flags.enableBridgelessArchitecture()) {
      HostHandle host = delegate.host;
      if (host != null) {
        MainActivity activity = delegate.activity;
        ReactHostImpl impl = (ReactHostImpl) host;
        impl.n.log("onUserLeaveHint(activity)", null);
        ReactContext context = impl.c();
        // Unlike the focus and intent callbacks, a missing context here is skipped without logging
        // anything.
        if (context != null) {
          context.onUserLeaveHint(activity);
        }
      }
    }
  }

  @Override
  public final void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    HostDelegate delegate = reactDelegate.delegate;
    if (ReactFeatureUtil.flags.enableBridgelessArchitecture()) {
      HostHandle host = delegate.host;
      if (host != null) {
        ReactHostImpl impl = (ReactHostImpl) host;
        ReactContext context = impl.c();
        if (context != null) {
          context.onWindowFocusChange(hasFocus);
          return;
        }
        // Without a context the focus change is only logged and super is not consulted.
        impl.f("onWindowFocusChange(hasFocus = \"" + hasFocus + "\")",
            "Tried to access onWindowFocusChange while context is not ready", null);
      }
    }
  }

  /**
   * super.onCreate runs first so the activity is fully created before the React delegate's create
   * task runs inside a named trace section; the finally block closes that section even if the task
   * throws.
   */
  public final void initReactDelegate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    CreateTask init = new CreateTask(reactDelegate, 0);
    Trace.beginSection("ReactActivityDelegate.onCreate::init");
    try {
      init.run();
    } finally {
      Trace.endSection();
    }

    // The back guard is registered only when both the device API level and the app's targetSdk are
    // at least 36; elsewhere back presses come through onBackPressed.
    if (Build.VERSION.SDK_INT >= 36 && getApplicationInfo().targetSdkVersion >= 36) {
      backDispatcher.addCallback(this, backPressGuard);
    }
  }

  public final void handleNewIntent(Intent intent) {
    HostDelegate delegate = reactDelegate.delegate;
    if (ReactFeatureUtil.flags.enableBridgelessArchitecture()) {
      HostHandle host = delegate.host;
      if (host != null) {
        ReactHostImpl impl = (ReactHostImpl) host;
        ReactContext context = impl.c();
        if (context != null) {
          String action = intent.getAction();
          Uri data = intent.getData();
          // Only VIEW and NDEF_DISCOVERED intents that carry a data URI raise the URL event to
          // JavaScript; every intent, with or without one, is still passed to the context with the
          // host's current activity.
          if (data != null && ("android.intent.action.VIEW".equals(action)
              || "android.nfc.action.NDEF_DISCOVERED".equals(action))) {
            DeviceEventManagerModule module = context.getNativeModule(DeviceEventManagerModule.class);
            if (module != null) {
              module.emitNewIntentReceived(data);
            }
          }
          context.onNewIntent(impl.b(), intent);
          return;
        }
        // With a host but no context the intent is only logged, and the return skips the
        // superclass handling too.
        impl.f("onNewIntent(intent = \"" + intent + "\")",
            "Tried to access onNewIntent while context is not ready", null);
        return;
      }
    }
    // super.onNewIntent runs only when the bridgeless flag is off or no host is attached.
    super.onNewIntent(intent);
  }

  public final void requestPermissionsWithModule(final String[] permissions, final int requestCode, final PermissionsModule module) {
    // A request made up of exactly the local-network permission is answered at once with DENIED
    // and no system prompt; if it is one of several permissions, the normal request path below is
    // used.
    if (
      permissions.length == 1 &&
      "android.permission.ACCESS_LOCAL_NETWORK".equals(permissions[0])
    ) {
      module.onRequestPermissionsResult(requestCode, permissions, new int[] {PackageManager.PERMISSION_DENIED});
      return;
    }

    // The module is stored on the delegate before the system request starts, so it is already in
    // place when the result comes back through onRequestPermissionsResult.
    reactDelegate.permissionListener = module;
    reactDelegate.activity.requestPermissions(permissions, requestCode);
  }
}
