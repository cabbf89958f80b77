/*
 * The switches that choose the React runtime's behavior.
 */
package unnamed;

public interface FeatureFlags {
   boolean enableBridgelessArchitecture();

   boolean enableFontScaleChangesUpdatingLayout();

   boolean skipActivityIdentityAssertionOnHostPause();
}
