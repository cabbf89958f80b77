package unnamed;

import android.content.Intent;

public final class InstallIntents {
   /** The installer's confirmation intent (API 33 form). */
   public static Intent getStatusIntent(Intent intent) {
      return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
   }
}
