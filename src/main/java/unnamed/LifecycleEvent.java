// The plainest declaration a library fragment needs.
package unnamed;

public enum LifecycleEvent {
   ON_START, ON_STOP
}
