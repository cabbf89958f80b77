package unnamed;

import com.dalbeto.kvat.MainActivity;

/** What the activity holds of the React host: the host, its surface or legacy root view. */
public final class HostDelegate {
   public MainActivity activity;
   public HostHandle host;
   public SurfaceEntry surface;
   public LegacyRootView rootView;
   public DoubleTapDetector reloadDetector;
}
