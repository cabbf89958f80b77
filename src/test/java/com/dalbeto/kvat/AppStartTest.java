package com.dalbeto.kvat;

import static org.junit.Assert.*;


import com.facebook.react.common.LifecycleState;
import com.facebook.react.runtime.ReactHostImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  @Test
  public void launch() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    App app = (App) controller.get().getApplication();
    ReactHostImpl host = app.reactHost;
    assertEquals(LifecycleState.RESUMED, host.o.state);
  }
}
