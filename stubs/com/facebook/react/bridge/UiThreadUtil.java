// Stand-in for React Native's UiThreadUtil.
package com.facebook.react.bridge;

import android.os.Looper;

/**
 * Checks the caller's thread by comparing its looper with the main looper, throwing AssertionError
 * on a mismatch.
 */
public final class UiThreadUtil {
  public static void assertOnUiThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) throw new AssertionError("Expected to run on UI thread!");
  }
}
