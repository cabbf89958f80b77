/*
 * Turns activity results into answers for the promises KvatModule left waiting. Each branch takes
 * its promise and clears the module's field before resolving, so a repeated or unexpected result
 * finds null and does nothing. Failures resolve with false or null rather than rejecting.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import com.dalbeto.kvat.KvatModule;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Settles KvatModule's pending save and scan from their activity results: a save copies the file
 * to the picked Uri, a scan gives the SCAN_RESULT extra (null when cancelled).
 */
public final class ActivityResultListener implements ActivityEventListener {
   public final KvatModule module;

   public ActivityResultListener(KvatModule module) {
      this.module = module;
   }

   @Override
   public final void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      if (requestCode == KvatModule.SAVE_FILE) {
         // Clearing the field first means a second save result returns early instead of resolving
         // the same promise twice.
         Promise promise = module.savePromise;
         module.savePromise = null;
         if (promise == null) {
            return;
         }
         // A cancelled picker or a result with no Uri counts as a failed save, not an error.
         if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            promise.resolve(false);
            return;
         }
         try (InputStream in = new FileInputStream(module.saveSource);
               OutputStream out = activity.getContentResolver().openOutputStream(data.getData())) {
            // transferTo copies the whole source file, and try-with-resources closes both streams
            // even when the copy throws.
            in.transferTo(out);
            promise.resolve(true);
         } catch (Exception e) {
            // Any failure while opening or copying, including a null stream from the resolver,
            // resolves false.
            promise.resolve(false);
         }
      } else if (requestCode == 0x0000c0de) {
         Promise promise = module.scanPromise;
         module.scanPromise = null;
         if (promise != null) {
            // A cancelled scan or missing data resolves null, which callers can tell apart from an
            // empty scan text.
            promise.resolve(resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null);
         }
      }
   }
}
