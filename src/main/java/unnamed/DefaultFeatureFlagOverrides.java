package unnamed;

/** The stable flags: bridgeless, with font scale changes laid out again. */
public class DefaultFeatureFlagOverrides implements FeatureFlags {
   public final int kind;

   public DefaultFeatureFlagOverrides(int kind) {
      this.kind = kind;
   }

   @Override
   public boolean enableBridgelessArchitecture() {
      return true;
   }

   @Override
   public boolean enableFontScaleChangesUpdatingLayout() {
      return true;
   }

   @Override
   public boolean skipActivityIdentityAssertionOnHostPause() {
      return false;
   }
}
