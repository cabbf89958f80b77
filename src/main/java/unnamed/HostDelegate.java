package unnamed;

/** What the activity holds of the React host: the host, its surface or legacy root view. */
public final class HostDelegate {
   public Object activity;
   public Object host;
   public Object surface;
   public Object rootView;
   public Object reloadDetector;
}
