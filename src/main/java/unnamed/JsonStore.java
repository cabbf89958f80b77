package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** One JSON object kept in the app's private storage under a name. */
public final class JsonStore {
   public final File file;
   public final boolean flag;

   /** The session store. */
   public JsonStore(Context context) {
      this(context, "session", true);
   }

   public JsonStore(Context context, String name, boolean flag) {
      this.file = new File(context.getFilesDir(), name + ".json");
      this.flag = flag;
   }

   /** The stored object, or null when there is none or it can't be read. */
   public final synchronized JSONObject load() {
      if (!file.isFile()) {
         return null;
      }
      try (FileInputStream in = new FileInputStream(file)) {
         return new JSONObject(new String(KvatApiClient.readLimited(in, Integer.MAX_VALUE), StandardCharsets.UTF_8));
      } catch (Exception e) {
         return null;
      }
   }

   /** Replaces the stored object; written to a side file first, so a failed write keeps the old one. */
   public final synchronized void save(JSONObject json) {
      File staged = new File(file.getPath() + ".tmp");
      try (FileOutputStream out = new FileOutputStream(staged)) {
         out.write(json.toString().getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
      if (!staged.renameTo(file)) {
         throw new IllegalStateException("rename " + staged);
      }
   }

   public final synchronized void clear() {
      file.delete();
   }
}
