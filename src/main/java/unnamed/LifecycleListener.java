// The plainest declaration a library fragment needs.
package unnamed;

public interface LifecycleListener {
   void onStateChanged(LifecycleSource source, LifecycleEvent event);
}
