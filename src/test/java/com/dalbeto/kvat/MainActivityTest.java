/*
 * Robolectric tests for App and MainActivity hosting React Native: startup flags and native
 * loading, the host's lifecycle as the activity resumes, pauses and is destroyed, back handling
 * through JS, deep-link intents, configuration changes and permission results. launch sets up the
 * activity and then redirects every event sent to JS into the events list, and tests compare that
 * list in order. Several checks read the host's fields right after a lifecycle step, so they
 * depend on each step finishing synchronously.
 */
package com.dalbeto.kvat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.permissions.PermissionsModule;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.soloader.SoLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.DefaultFeatureFlagOverrides;
import unnamed.ReactFeatureUtil;
import unnamed.SurfaceEntry;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Events sent to JS, in order, as "name data" strings; JUnit makes a new test instance for each
   * test, so the list starts empty.
   */
  private final List<String> events = new ArrayList<>();

  /**
   * jsEvents is replaced only after setup, so events sent during launch itself are not recorded.
   */
  private ActivityController<MainActivity> launch() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    ((ReactApplicationContext) host(controller).c()).jsEvents = (name, data) -> events.add(name + " " + data);
    return controller;
  }

  private static ReactHostImpl host(ActivityController<MainActivity> controller) {
    // The host lives on App, not on the activity, so a later launch finds the same one.
    return ((App) controller.get().getApplication()).reactHost;
  }

  @Test
  public void appStartsWithStableFlagsAndNativeStartup() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof App);
    // The active feature flags are the default overrides, with bridgeless architecture enabled.
    assertEquals(DefaultFeatureFlagOverrides.class, ReactFeatureUtil.flags.getClass());
    assertTrue(ReactFeatureUtil.flags.enableBridgelessArchitecture());
    // SoLoader is initialised at startup and asked for the "appmodules" library.
    assertTrue(SoLoader.initialized);
    assertTrue(SoLoader.requested.contains("appmodules"));
  }

  @Test
  public void launchResumesHostWithSurfaceAndModule() {
    ActivityController<MainActivity> controller = launch();
    MainActivity activity = controller.get();
    ReactHostImpl host = host(controller);
    // After setup, the host's lifecycle state reads RESUMED, and the module sees this activity as
    // its current one.
    assertEquals(LifecycleState.RESUMED, host.o.state);
    assertSame(activity, host.b());
    assertSame(activity, host.p);
    KvatModule module = host.c().getNativeModule(KvatModule.class);
    assertSame(module, host.j.c("Kvat"));
    assertSame(activity, module.getCurrentActivity());
    SurfaceEntry surface = host.h.iterator().next();
    // The first surface runs the JS app registered as "KVAT", and its view is the first child of
    // the content view.
    assertEquals("KVAT", surface.handle.moduleName);
    assertTrue(surface.handle.running);
    assertSame(surface.viewRef.get(), ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
    // Light mode's window colours.
    assertEquals(0xFFF3F4F6, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
    assertEquals(0xFFFFFFFF, activity.getWindow().getNavigationBarColor());
  }

  @Test
  public void pauseAndDestroyWalkTheHostBack() throws Exception {
    ActivityController<MainActivity> controller = launch();
    ReactHostImpl host = host(controller);
    SurfaceEntry surface = host.h.iterator().next();
    controller.pause();
    // Pause moves the state back to BEFORE_RESUME.
    assertEquals(LifecycleState.BEFORE_RESUME, host.o.state);
    assertNull(host.p);
    controller.stop().destroy();
    // Stop and destroy move it back to BEFORE_CREATE and leave no surfaces.
    assertEquals(LifecycleState.BEFORE_CREATE, host.o.state);
    assertNull(host.b());
    assertTrue(host.h.isEmpty());
    // The surface's running flag is read only after an empty task submitted through host.d has
    // completed.
    host.d.submit(() -> {}).get();
    assertFalse(surface.handle.running);
    assertNull(host.c().getCurrentActivity());
    // A second launch reuses App's host.
    assertSame(host, host(launch()));
  }

  @Test
  public void backGoesToJsAndJsDefaultFinishes() {
    ActivityController<MainActivity> controller = launch();
    controller.get().onBackPressed();
    // Back goes to JS as one hardwareBackPress event with null data, and the activity does not
    // finish on its own.
    assertEquals(List.of("hardwareBackPress null"), events);
    assertFalse(controller.get().isFinishing());
    host(controller).c().getNativeModule(com.facebook.react.modules.core.DeviceEventManagerModule.class)
        .invokeDefaultBackPressHandler();
    // The default back handler finishes the activity only after the main looper runs.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(controller.get().isFinishing());
  }

  @Test
  public void newIntentEmitsUrlAndOpenTarget() {
    ActivityController<MainActivity> controller = launch();
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("kvat://invoice/7")));
    controller.newIntent(new Intent("android.nfc.action.NDEF_DISCOVERED", Uri.parse("kvat://product/3")));
    // Without data, or with another action, no url goes to JS.
    controller.newIntent(new Intent(Intent.ACTION_VIEW));
    controller.newIntent(new Intent(Intent.ACTION_SEND, Uri.parse("kvat://invoice/8")));
    controller.newIntent(new Intent().putExtra("open", "alerts"));
    // Five intents give three events: ACTION_VIEW and NDEF_DISCOVERED with data each send "url",
    // and an "open" extra sends KvatOpen.
    assertEquals(List.of("url kvat://invoice/7", "url kvat://product/3", "KvatOpen alerts"), events);
    // latestIntent is left null after these intents.
    assertNull(MainActivity.latestIntent);
  }

  @Test
  public void configurationChangeRelaysOutOnANewFontScaleAndTellsJs() {
    ActivityController<MainActivity> controller = launch();
    View root = host(controller).h.iterator().next().viewRef.get();
    // Idling first lets the launch layout finish, so any layout request seen later comes from the
    // change.
    shadowOf(Looper.getMainLooper()).idle();
    RuntimeEnvironment.setQualifiers("+night");
    controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    assertEquals(List.of("appearanceChanged dark"), events);
    // A switch to night mode sends appearanceChanged dark but requests no layout.
    assertFalse(root.isLayoutRequested());
    RuntimeEnvironment.setFontScale(1.3f);
    controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    // A new font scale does request a layout of the root view.
    assertTrue(root.isLayoutRequested());
  }

  @Test
  public void permissionResultReachesModuleOnceResumed() {
    ActivityController<MainActivity> controller = launch();
    PermissionsModule permissions = host(controller).c().getNativeModule(PermissionsModule.class);
    List<Object> results = new ArrayList<>();
    Promise promise = new Promise() {
      @Override public void resolve(Object value) { results.add(value); }
      @Override public void reject(String code, String message) { results.add(code); }
    };
    String[] camera = {"android.permission.CAMERA"};
    permissions.requestPermission(camera[0], promise);
    // requestPermission asks the activity for the permission.
    assertArrayEquals(camera, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions);
    controller.pause();
    // A result delivered while paused is held, and it reaches the promise only on resume; 0 is
    // reported as granted.
    controller.get().onRequestPermissionsResult(0, camera, new int[] {0});
    assertTrue(results.isEmpty());
    controller.resume();
    assertEquals(List.of("granted"), results);
    // While resumed, the result is delivered at once.
    permissions.requestPermission(camera[0], promise);
    // -1 is reported as denied.
    controller.get().onRequestPermissionsResult(1, camera, new int[] {-1});
    assertEquals(List.of("granted", "denied"), results);
    // ACCESS_LOCAL_NETWORK alone is denied at once, with no system dialog.
    permissions.requestPermission("android.permission.ACCESS_LOCAL_NETWORK", promise);
    // ACCESS_LOCAL_NETWORK alone is denied without a new request, so the last request code stays
    // at 1.
    assertEquals(List.of("granted", "denied", "denied"), results);
    assertEquals(1, shadowOf(controller.get()).getLastRequestedPermission().requestCode);
  }
}
