// Stand-in for React Native's UnexpectedNativeTypeException.
package com.facebook.react.bridge;

public class UnexpectedNativeTypeException extends RuntimeException {
  public UnexpectedNativeTypeException(String message) {
    super(message);
  }
}
