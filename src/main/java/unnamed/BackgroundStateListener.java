// The plainest declaration a library fragment needs.
package unnamed;

public interface BackgroundStateListener {
   void onBackgroundStateChanged(boolean background);
}
