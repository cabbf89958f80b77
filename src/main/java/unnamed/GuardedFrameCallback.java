/*
 * Runs a subclass's onFrame on each Choreographer frame and passes any RuntimeException to the
 * React context's JS exception handler instead of letting it escape doFrame.
 */
package unnamed;

import android.view.Choreographer;

import com.facebook.react.bridge.JSExceptionHandler;
import com.facebook.react.bridge.ReactContext;

public abstract class GuardedFrameCallback implements Choreographer.FrameCallback {
   public final JSExceptionHandler exceptionHandler;

   public abstract void onFrame(long frameTimeNanos);

   public GuardedFrameCallback(ReactContext context) {
      context.getClass();
      JSExceptionHandler handler = context.getExceptionHandler();
      // Fails at construction with NullPointerException when the context has no handler.
      handler.getClass();
      this.exceptionHandler = handler;
   }

   @Override
   public final void doFrame(long frameTimeNanos) {
      try {
         this.onFrame(frameTimeNanos);
      } catch (RuntimeException e) {
         this.exceptionHandler.handleException(e);
      }

   }
}
