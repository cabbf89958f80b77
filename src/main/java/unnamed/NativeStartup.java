package unnamed;

import com.facebook.soloader.SoLoader;

public final class NativeStartup {
   /** Loads the app's native modules. */
   public static void load() {
      SoLoader.loadLibrary("appmodules");
   }
}
