// The plainest declaration a library fragment needs.
package unnamed;

public class BackgroundListenerEntry {
   public AppInstance owner;
}
