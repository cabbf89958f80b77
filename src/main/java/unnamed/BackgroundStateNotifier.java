/*
 * Relays a background-state change to each app instance that has background notification enabled,
 * walking that instance's listener entries while holding AppInstance.LOCK.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class BackgroundStateNotifier implements BackgroundStateListener {
   public static final AtomicReference<BackgroundStateNotifier> instance = new AtomicReference<>();

   @Override
   public final void onBackgroundStateChanged(boolean background) {
      synchronized(AppInstance.LOCK) {
         // Iterates over a snapshot of the instance map's values rather than the live view.
         for(AppInstance app : new ArrayList<>(AppInstance.INSTANCES.values())) {
            if (app.notifiesBackground.get()) {
               Log.d("FirebaseApp", "Notifying background state change listeners.");

               for(BackgroundListenerEntry entry : app.backgroundListeners) {
                  AppInstance owner = entry.owner;
                  // Only a change to foreground (background false) reaches the owners' registries;
                  // a change to background notifies nothing.
                  if (!background) {
                     owner.listenerRegistry.get().notifyForeground();
                  }
               }
            }
         }

      }
   }
}
