/*
 * Robolectric tests for the module's file calls: download into the cache's share folder, saveFile
 * through a document picker, shareFile through a content provider URI, and pdf, which renders
 * pages to PNG, along with its error branches. The downloaded helper logs in and fetches invoice
 * 1001, and later tests use that file as their source. Each outcome is the "resolve ..." or
 * "reject ..." string that the call helper and KvatExample.invoke build from the module's promise.
 */
package com.dalbeto.kvat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends ModuleTestBase {
  /**
   * Logs in and downloads invoice 1001; the name "Invoice #1001.pdf" is stored as
   * "Invoice__1001.pdf" because the space and the "#" each become "_", and the file goes into
   * cache/share.
   */
  private File downloaded(String user) throws Exception {
    login(user);
    assertEquals("resolve Invoice__1001.pdf", call("download", "/api/mobile/invoices/1001/pdf", "Invoice #1001.pdf", "application/pdf"));
    return new File(activity.getCacheDir(), "share/Invoice__1001.pdf");
  }

  @Test
  public void downloadLandsInTheShareFolder() throws Exception {
    File file = downloaded("owner");
    // ISO-8859-1 maps each byte to one char, so the binary body decodes without error before the
    // "%PDF-" header check.
    assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF-"));
    // A missing invoice rejects with the API status in the code and the server's message.
    assertEquals("reject api_404 Invoice not found", call("download", "/api/mobile/invoices/9999/pdf", "x.pdf", "application/pdf"));
  }

  @Test
  public void saveFileCopiesToThePickedDocument() throws Exception {
    // With nothing downloaded yet, saveFile rejects at once with the code "file".
    assertTrue(call("saveFile", "none.pdf", "application/pdf").startsWith("reject file "));
    File file = downloaded("owner");
    ShadowActivity shadow = shadowOf(activity);
    // invoke returns while the picker is open, so the future stays pending until a result comes
    // back.
    CompletableFuture<String> saved = KvatExample.invoke(module, "saveFile", new JSONArray().put(file.getName()).put("application/pdf"));
    ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals(file.getName(), picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    Uri target = Uri.parse("content://documents/saved.pdf");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Registering an output stream for the target URI captures what the resolver writes there.
    shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
    // RESULT_OK with the chosen URI resolves true, and the written bytes equal the downloaded
    // file.
    shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
    assertEquals("resolve true", saved.getNow("pending"));
    assertArrayEquals(Files.readAllBytes(file.toPath()), written.toByteArray());
    // Cancelled.
    saved = KvatExample.invoke(module, "saveFile", new JSONArray().put(file.getName()).put("application/pdf"));
    // A cancelled picker resolves false.
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals("resolve false", saved.getNow("pending"));
  }

  @Test
  public void shareFileHandsOutAProviderUri() throws Exception {
    assertTrue(call("shareFile", "none.pdf", "application/pdf", "").startsWith("reject file "));
    File file = downloaded("owner");
    // shareFile resolves null and starts a chooser around an ACTION_SEND intent whose text is the
    // third argument.
    assertEquals("resolve null", call("shareFile", file.getName(), "application/pdf", "INV-1001"));
    Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("INV-1001", send.getStringExtra(Intent.EXTRA_TEXT));
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    // The stream URI is the file name under the "com.dalbeto.kvat.pdf" authority, and reading it
    // through the resolver returns the file's bytes.
    assertEquals("content://com.dalbeto.kvat.pdf/Invoice__1001.pdf", uri.toString());
    try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
      assertArrayEquals(Files.readAllBytes(file.toPath()), in.readAllBytes());
    }
  }

  @Test
  public void pdfRendersPagesToPng() throws Exception {
    login("owner");
    // substring(8) strips the eight characters of "resolve " and leaves the JSON result.
    JSONObject result = new JSONObject(call("pdf", "/api/mobile/invoices/1001/pdf", "inv.pdf").substring(8));
    assertEquals("inv.pdf", result.getString("name"));
    JSONArray pages = result.getJSONArray("pages");
    assertEquals(1, pages.length());
    // Width is twice the screen width, capped at 1400, and height keeps the page's 595 to 842
    // ratio; for example, width 1400 gives (int) (1400 * 842 / 595) = 1981.
    int width = Math.min(1400, activity.getResources().getDisplayMetrics().widthPixels * 2);
    assertEquals(width, pages.getJSONObject(0).getInt("width"));
    assertEquals((int) ((double) width * 842 / 595), pages.getJSONObject(0).getInt("height"));
    assertTrue(new File(Uri.parse(pages.getJSONObject(0).getString("uri")).getPath()).length() > 0);
  }

  @Test
  public void pdfStatusBranches() throws Exception {
    login("cashier");
    String forbidden = call("pdf", "/api/mobile/invoices/1001/pdf", "a.pdf");
    // A cashier gets the API's 403 as the code api_403.
    assertTrue(forbidden, forbidden.startsWith("reject api_403 "));
    // A path that answers 200 but is not an invoice PDF still rejects, with the code api_200.
    assertTrue(call("pdf", "/api/mobile/products", "a.pdf").startsWith("reject api_200 "));
    // A minimum version code of 41 makes pdf reject with update_required; the finally block
    // restores 40 so later calls are unaffected.
    api.data.put("minVersionCode", 41);
    try {
      assertEquals("reject update_required \u0e81\u0eb0\u0ea5\u0eb8\u0e99\u0eb2\u0ead\u0eb1\u0e9a\u0ec0\u0e94\u0e94\u0ec1\u0ead\u0eb1\u0e9a", call("pdf", "/api/mobile/invoices/1001/pdf", "a.pdf"));
    } finally {
      api.data.put("minVersionCode", 40);
    }
    call("logout");
    // After logout, pdf rejects with the code unauthorized.
    assertTrue(call("pdf", "/api/mobile/invoices/1001/pdf", "a.pdf").startsWith("reject unauthorized "));
  }
}
