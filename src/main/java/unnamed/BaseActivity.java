package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The activity base under MainActivity: a saved-state registry, listeners that run once the
 * context is there, and a back dispatcher whose last enabled callback takes a back press.
 */
public abstract class BaseActivity extends Activity {
   public final SavedStateController savedStateController = new SavedStateController();
   public final BackDispatcher backDispatcher = new BackDispatcher();
   private final List<Consumer<Context>> contextListeners = new ArrayList<>();

   public final void addContextListener(Consumer<Context> listener) {
      contextListeners.add(listener);
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      savedStateController.registry.restore(savedInstanceState);
      for (Consumer<Context> listener : contextListeners) {
         listener.accept(this);
      }
      super.onCreate(savedInstanceState);
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      savedStateController.registry.save(outState);
   }

   @Override
   public void onBackPressed() {
      if (!backDispatcher.dispatch()) {
         super.onBackPressed();
      }
   }

   public static final class SavedStateController {
      public final StateRegistry registry = new StateRegistry();
   }

   public static final class BackDispatcher {
      private final List<BackPressGuard> callbacks = new ArrayList<>();

      public final void addCallback(Activity owner, BackPressGuard callback) {
         callbacks.add(callback);
      }

      /** Gives the press to the last enabled callback; false when there is none. */
      public final boolean dispatch() {
         for (int i = callbacks.size() - 1; i >= 0; i--) {
            BackPressGuard callback = callbacks.get(i);
            if (callback.isEnabled()) {
               callback.handleOnBackPressed();
               return true;
            }
         }
         return false;
      }
   }
}
