package unnamed;

import android.content.Context;

import java.util.function.Consumer;

/** Runs once the context is there: consumes the state saved under "androidx:appcompat". */
public final class ActivityInit implements Consumer<Context> {
   public final BaseActivity activity;

   public ActivityInit(BaseActivity activity) {
      this.activity = activity;
   }

   @Override
   public final void accept(Context context) {
      activity.savedStateController.registry.consumeRestoredState("androidx:appcompat");
   }
}
