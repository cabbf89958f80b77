// Stand-in for React Native's ReactPackage: hands the app's native modules to the host.
package com.facebook.react;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.List;

public interface ReactPackage {
  List<ReactContextBaseJavaModule> createNativeModules(ReactApplicationContext reactContext);
}
