// Stand-in for React Native's feature flag override entry point: the flags chosen are kept in
// ReactFeatureUtil.flags.
package com.facebook.react.internal.featureflags;

import unnamed.FeatureFlags;
import unnamed.ReactFeatureUtil;

public final class ReactNativeFeatureFlagsCxxInterop {
  public static void override(FeatureFlags provider) {
    ReactFeatureUtil.flags = provider;
  }
}
