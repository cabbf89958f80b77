package unnamed;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-account offline data: "cache" holds GET answers by path, "queue" the writes waiting for a
 * sync. One store per owner key, so two accounts never see each other's. Guarded by this object's
 * monitor, as KvatModule guards it.
 */
public final class OfflineCache {
   public final Context context;
   public JsonStore store;
   public JSONObject data;
   private String owner;

   public OfflineCache(Context context) {
      this.context = context;
      switchOwner("");
   }

   public final synchronized void switchOwner(String owner) {
      if (owner.equals(this.owner)) {
         return;
      }
      this.owner = owner;
      this.store = new JsonStore(context, "offline_" + UUID.nameUUIDFromBytes(owner.getBytes(StandardCharsets.UTF_8)), false);
      JSONObject loaded = store.load();
      this.data = loaded != null ? loaded : new JSONObject();
   }

   public final synchronized void cacheResponse(String path, JSONObject json) throws JSONException {
      JSONObject cache = data.optJSONObject("cache");
      if (cache == null) {
         cache = new JSONObject();
         data.put("cache", cache);
      }
      cache.put(path, json);
      store.save(data);
   }

   public final synchronized int pendingCount() {
      JSONArray queue = data.optJSONArray("queue");
      return queue == null ? 0 : queue.length();
   }

   /** A copy of the queue, safe to change outside the monitor. */
   public final synchronized JSONArray pendingQueue() throws JSONException {
      JSONArray queue = data.optJSONArray("queue");
      return queue == null ? new JSONArray() : new JSONArray(queue.toString());
   }
}
