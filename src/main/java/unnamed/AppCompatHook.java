package unnamed;

import android.app.Activity;
import android.os.Bundle;

import java.util.function.Supplier;

/** The state saved under "androidx:appcompat"; nothing of AppCompat's own is kept here. */
public final class AppCompatHook implements Supplier<Bundle> {
   public final Activity activity;

   public AppCompatHook(Activity activity) {
      this.activity = activity;
   }

   @Override
   public final Bundle get() {
      return new Bundle();
   }
}
