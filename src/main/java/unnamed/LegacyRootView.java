package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/** The root view of the bridge (non-bridgeless) path. */
public final class LegacyRootView extends FrameLayout {
   public boolean attached;

   public LegacyRootView(Context context) {
      super(context);
   }
}
