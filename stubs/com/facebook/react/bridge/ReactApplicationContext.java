// Stand-in for React Native's ReactApplicationContext. Events emitted to JS go to jsEvents, set by
// whoever stands in for the JS layer; with none set, emitting fails as with no active bridge.
package com.facebook.react.bridge;

import android.content.Context;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.function.BiConsumer;

public class ReactApplicationContext extends ReactContext {
  public volatile BiConsumer<String, Object> jsEvents;

  public ReactApplicationContext(Context base) {
    super(base.getApplicationContext());
  }

  public <T> T getJSModule(Class<T> type) {
    if (type != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("No JS module " + type.getName());
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (event, data) -> {
      BiConsumer<String, Object> js = jsEvents;
      if (js == null) throw new IllegalStateException("No active JS bridge");
      js.accept(event, data);
    };
    return type.cast(emitter);
  }
}
