package unnamed;

public final class ReactFeatureUtil {
   /** The flags that App's mode chose. */
   public static volatile FeatureFlags flags;
}
