// Stand-in for React Native's FrameTimingsObserver (the inspector's frame timings): keeps the window.
package com.facebook.react.devsupport.inspector;

import android.view.Window;

public final class FrameTimingsObserver {
  public Window window;

  public void setCurrentWindow(Window window) {
    this.window = window;
  }
}
