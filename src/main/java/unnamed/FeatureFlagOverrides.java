package unnamed;

/** The canary (0) and experimental (1) flags; both run bridgeless as the stable ones do. */
public final class FeatureFlagOverrides extends DefaultFeatureFlagOverrides {
   public FeatureFlagOverrides(int kind) {
      super(kind);
   }
}
