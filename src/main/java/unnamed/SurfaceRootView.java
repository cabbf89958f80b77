package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/** The view a React surface draws into. */
public final class SurfaceRootView extends FrameLayout {
   public SurfaceRootView(Context context) {
      super(context);
   }
}
