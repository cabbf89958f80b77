package unnamed;

public enum FeatureFlagMode {
   STABLE,
   CANARY,
   EXPERIMENTAL;

   /**
    * Final and fixed, so the mode never changes at run time.
    */
   public static final FeatureFlagMode current = STABLE;
}
