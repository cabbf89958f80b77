/*
 * Sets up the process at start: it wraps the base context, loads native libraries through
 * SoLoader, installs the feature-flag overrides chosen by FeatureFlagMode.current, then runs
 * NativeStartup.load and ApiSyncScheduler.init.
 */
package com.dalbeto.kvat;

import android.app.Application;
import android.content.Context;

import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsCxxInterop;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import java.io.IOException;

import unnamed.ApiSyncScheduler;
import unnamed.ContextWrappers;
import unnamed.DefaultFeatureFlagOverrides;
import unnamed.FeatureFlagMode;
import unnamed.FeatureFlagOverrides;
import unnamed.NativeStartup;
import unnamed.Unreachable;

public final class App extends Application {
  public static final int DEFAULT_MODE = 0;

  @Override public final void attachBaseContext(Context base) {
    super.attachBaseContext(ContextWrappers.wrap(base));
  }

  public ReactHostImpl reactHost;

  @Override public final void onCreate() {
    super.onCreate();
    // A failed native library load becomes a RuntimeException, so startup fails instead of
    // continuing without libraries.
    try { SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE); }
    catch (IOException e) { throw new RuntimeException(e); }

    // เลือกชุด feature flags ตามโหมดที่ตั้งไว้
    switch (FeatureFlagMode.current) {
      case STABLE:
        ReactNativeFeatureFlagsCxxInterop.override(new DefaultFeatureFlagOverrides(0));
        break;
      case CANARY:
        ReactNativeFeatureFlagsCxxInterop.override(new FeatureFlagOverrides(0));
        break;
      case EXPERIMENTAL:
        ReactNativeFeatureFlagsCxxInterop.override(new FeatureFlagOverrides(1));
        break;
      default:
        Unreachable.fail();
        return;
    }

    NativeStartup.load();
    // Failures from sync setup are ignored so the app still starts.
    try { ApiSyncScheduler.init(this); } catch (RuntimeException ignored) {}
  }
}
