package unnamed;

import android.content.Context;

public final class ContextWrappers {
   /** The context handed to the framework; nothing is wrapped around it. */
   public static Context wrap(Context base) {
      return base;
   }
}
