// Stand-in for SoLoader. No native code exists here: init marks it ready, and loadLibrary records
// the name and loads nothing.
package com.facebook.soloader;

import android.content.Context;

import com.facebook.react.soloader.OpenSourceMergedSoMapping;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class SoLoader {
  public static volatile boolean initialized;
  public static final Set<String> requested = new CopyOnWriteArraySet<>();

  public static void init(Context context, OpenSourceMergedSoMapping mapping) throws IOException {
    initialized = true;
  }

  public static boolean loadLibrary(String name) {
    if (!initialized) throw new IllegalStateException("SoLoader.init() not yet called");
    requested.add(name);
    return false;
  }
}
