// Stand-in for React Native's bridge Promise: the JS side's pending promise, settled once by native code.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);
}
