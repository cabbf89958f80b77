package unnamed;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/** Saved state by key: each provider's bundle is saved, and read back once on restore. */
public final class StateRegistry {
   private final Map<String, Supplier<Bundle>> providers = new LinkedHashMap<>();
   private Bundle restored;

   public final void registerProvider(String key, Supplier<Bundle> provider) {
      providers.put(key, provider);
   }

   public final void save(Bundle outState) {
      for (Map.Entry<String, Supplier<Bundle>> entry : providers.entrySet()) {
         outState.putBundle(entry.getKey(), entry.getValue().get());
      }
   }

   public final void restore(Bundle savedInstanceState) {
      this.restored = savedInstanceState;
   }

   /** The bundle saved under key, once; null when there is none. */
   public final Bundle consumeRestoredState(String key) {
      Bundle saved = restored;
      if (saved == null) {
         return null;
      }
      Bundle state = saved.getBundle(key);
      saved.remove(key);
      return state;
   }
}
