// The plainest declaration a library fragment needs.
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

public class AppInstance {
   /**
    * Static, so every AppInstance shares this lock and the name-keyed INSTANCES map.
    */
   public static final Object LOCK = new Object();
   public static final Map<String, AppInstance> INSTANCES = new HashMap<>();
   public final AtomicBoolean notifiesBackground = new AtomicBoolean();
   /**
    * A copy-on-write list iterates over a snapshot, so listeners can be added or removed while
    * others are being notified.
    */
   public final CopyOnWriteArrayList<BackgroundListenerEntry> backgroundListeners = new CopyOnWriteArrayList<>();
   public Supplier<ListenerRegistry> listenerRegistry;
}
