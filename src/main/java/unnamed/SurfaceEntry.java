/*
 * Each entry takes the next id from a static counter and holds a new SurfaceRootView in an atomic
 * reference. Its Handle carries the id, the module name and a running flag. start adds the entry
 * to host.h while synchronized on that same object, then sets the flag. StopSurfaceTask clears the
 * flag again.
 */
package unnamed;

import android.content.Context;

import com.facebook.react.runtime.ReactHostImpl;

import java.util.concurrent.atomic.AtomicReference;

/** A surface of one main component on a host. */
public final class SurfaceEntry {
   /**
    * The first entry gets id 1, the next 2, and so on for the life of the process.
    */
   private static int nextSurfaceId = 1;

   public final AtomicReference<SurfaceRootView> viewRef = new AtomicReference<>();
   public final Handle handle;
   private final ReactHostImpl host;

   public SurfaceEntry(ReactHostImpl host, Context context, String moduleName) {
      this.host = host;
      this.handle = new Handle(nextSurfaceId++, moduleName);
      this.viewRef.set(new SurfaceRootView(context));
   }

   public final ReactHostImpl getHost() {
      return host;
   }

   /** Attaches the surface to its host and starts it. */
   public final void start() {
      // Holding host.h's monitor makes the add exclusive with other code that synchronizes on it.
      synchronized (host.h) {
         host.h.add(this);
      }
      handle.running = true;
   }

   public static final class Handle {
      public final int surfaceId;
      public final String moduleName;
      /**
       * volatile, so a change made by start or StopSurfaceTask on one thread is seen by readers on
       * others.
       */
      public volatile boolean running;

      public Handle(int surfaceId, String moduleName) {
         this.surfaceId = surfaceId;
         this.moduleName = moduleName;
      }

      public final int getSurfaceId() {
         return surfaceId;
      }
   }
}
