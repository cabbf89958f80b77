/*
 * A no-argument callback that the lock flow runs, as both onSuccess and onError.
 */
package unnamed;

public interface LockResultCallback {
   void run();
}
