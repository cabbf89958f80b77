// Stand-in for React Native's ReactInstance: the context and the native modules by name. It runs
// no JS.
package com.facebook.react.runtime;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReactInstance {
  public final ReactApplicationContext context;
  private final Map<String, ReactContextBaseJavaModule> modules = new LinkedHashMap<>();

  public ReactInstance(ReactApplicationContext context, List<ReactContextBaseJavaModule> nativeModules) {
    this.context = context;
    for (ReactContextBaseJavaModule module : nativeModules) {
      modules.put(module.getName(), module);
      context.nativeModules.put(module.getClass(), module);
    }
  }

  public ReactContextBaseJavaModule c(String name) {
    return modules.get(name);
  }
}
