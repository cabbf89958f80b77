/*
 * React Native bridge between the JS app and Android. It covers the stored session, API requests
 * with an offline cache and write queue, file download, sharing, saving and PDF page rendering,
 * barcode scanning, date picking, preferences, notification, alarm and battery settings, APK
 * self-update, and the local PIN lock. Network-bound methods hand a lambda to run(), which
 * executes it on the shared three-thread pool; executeCall then turns the result into a string or
 * maps the failure to a rejection code. The offline cache's data is changed under
 * synchronized(offline) so foreground requests and syncOfflineImpl don't overwrite each other's
 * queue edits. Scan and save results come back through the activity result listener, which settles
 * the scanPromise and savePromise fields set just before the activity starts.
 */
package com.dalbeto.kvat;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityResultListener;
import unnamed.ApiCall;
import unnamed.ApiErrorKeys;
import unnamed.ApiException;
import unnamed.ApiSyncScheduler;
import unnamed.AppLockManager;
import unnamed.DeferredTask;
import unnamed.InstallIntents;
import unnamed.JsonStore;
import unnamed.KvatApiClient;
import unnamed.LockSwitchListener;
import unnamed.Logger;
import unnamed.OfflineCache;
import unnamed.PinCallback;
import unnamed.PinPromptDialog;
import unnamed.ScanOptions;
import unnamed.SessionCompat;
import unnamed.ThemeUtil;
import unnamed.UrlValidator;

// Native bridge exposed to the JS layer as `NativeModules.Kvat`.
// API work runs on a background executor.
public final class KvatModule extends ReactContextBaseJavaModule {

  /**
   * Set by the most recent constructor. deliverIntent reads it, so intents that arrive before any
   * module has been built are dropped.
   */
  private static KvatModule instance;
  /**
   * Session record holding token, user and company. login saves it, token() and owner() read it,
   * and a 401 in reject() or logout() clears it.
   */
  private final JsonStore store;
  /**
   * Holds both the GET response cache and the pending write queue in its data object; every
   * read-modify-write of that data in this class runs inside synchronized(offline).
   */
  private final OfflineCache offline;
  private final JsonStore workStore; // durable receipt-in-progress
  private final AppLockManager lock; // local app lock (independent of KVAT session)
  /**
   * Shared by run() and syncOffline, so at most three of these calls run at once and later ones
   * wait in the pool's queue.
   */
  private final ExecutorService io = Executors.newFixedThreadPool(3);
  /**
   * Public so the activity result listener can settle them. A new scan or save first resolves the
   * previous pending promise, which leaves at most one of each outstanding.
   */
  public Promise scanPromise;
  public Promise savePromise;
  /**
   * The share-directory file chosen by saveFile, whose bytes belong in the document the user
   * picks.
   */
  public File saveSource;
  /**
   * Request code given to startActivityForResult in saveFile so the result listener can tell a
   * save result from other results.
   */
  public static final int SAVE_FILE = 4711;

  /**
   * Receives this module so that it can reach scanPromise, savePromise and saveSource when results
   * arrive.
   */
  private final ActivityEventListener results = new ActivityResultListener(this);

  public KvatModule(ReactApplicationContext context) {
    super(context);
    this.store = new JsonStore(context);
    // The invoice work draft uses its own named store, separate from the session record, so logout
    // can clear the two separately.
    this.workStore = new JsonStore(context, "local_invoice_work", false);
    this.offline = new OfflineCache(context);
    this.lock = new AppLockManager(context);
    // Published before the listener is registered; from here on deliverIntent routes intents to
    // this object.
    instance = this;
    context.addActivityEventListener(results);
  }

  @Override
  public String getName() {
    return "Kvat";
  }

  @Override
  public Map<String, Object> getConstants() {
    // "dark" is read from the theme when getConstants runs and is not refreshed later by this
    // code. The versionCode 40 is the same value updateImpl compares a downloaded APK against.
    HashMap<String, Object> constants = new HashMap<>();
    constants.put("versionCode", 40);
    constants.put("versionName", "3.0.1");
    constants.put("debug", false);
    constants.put("pilot", false);
    constants.put("dark", ThemeUtil.isDarkMode(getReactApplicationContext()));
    return constants;
  }

  private Context ctx() {
    return getReactApplicationContext();
  }

  // Delivers a new intent from MainActivity: install status or an "open" target for JS.
  public static void deliverIntent(Intent intent) {
    // Copies the static field into a local so the null check and the calls that follow use the
    // same object.
    KvatModule module = instance;
    if (module == null || intent == null) return;
    // Installer status intents go to installStatus and are not also forwarded to JS as an "open"
    // event.
    if ("com.dalbeto.kvat.INSTALL_STATUS".equals(intent.getAction())) {
      module.installStatus(intent);
      return;
    }
    if (intent.getStringExtra("open") != null) {
      // The target is delivered as a KvatOpen event here, so the stored launch intent is cleared
      // to keep launch() from reporting the same target a second time.
      MainActivity.latestIntent = null;
      module.emit("KvatOpen", intent.getStringExtra("open"));
    }
  }

  // ---- Demo mode ----
  private static boolean demoLaunch;

  /**
   * Reports the static demoLaunch flag; launch() clears it whenever a launch intent is present.
   */
  private boolean demo() {
    if (demoLaunch) return true;
    getCurrentActivity();
    return false;
  }

  // Resolves {demo, open?} from the launch intent.
  @ReactMethod
  public void launch(Promise promise) {
    try {
      // Takes and clears the stored intent, so a given launch intent is reported by one launch()
      // call at most.
      Intent intent = MainActivity.latestIntent;
      MainActivity.latestIntent = null;
      if (intent != null) demoLaunch = false;
      // Resolves a JSON string such as {"demo":false,"open":"invoices"}; "open" is left out when
      // the intent has no such extra.
      JSONObject response = new JSONObject().put("demo", demo());
      if (intent != null && intent.getStringExtra("open") != null)
        response.put("open", intent.getStringExtra("open"));
      promise.resolve(response.toString());
    } catch (Exception exception) {
      promise.reject("launch", exception.getMessage());
    }
  }

  // Demo data is not available in this build.
  @ReactMethod
  public void demoData(String path, String query, Promise promise) {
    // Rejects with code "demo" and message "release" whatever the arguments are.
    promise.reject("demo", "release");
  }

  // ---- Session ----
  @ReactMethod
  public void session(Promise promise) {
    // Resolves null when no record is stored, when its token is empty, or when building the reply
    // throws. The token itself is never part of the reply.
    JSONObject data = store.load();
    try {
      if (data == null || data.optString("token").isEmpty()) {
        promise.resolve(null);
        return;
      }
      // Switches the offline cache to this account's owner key before JS receives the session.
      offline.switchOwner(owner(data));
      JSONObject company = data.optJSONObject("company");
      // lockEnabled comes from the local PIN lock, not from the server record.
      promise.resolve(
          new JSONObject()
              .put("user", data.optJSONObject("user"))
              .put("company", company == null ? new JSONObject() : company)
              .put("owner", owner(data))
              .put("lockEnabled", lock.hasPin())
              .toString());
    } catch (Exception exception) {
      promise.resolve(null);
    }
  }

  // POST /api/mobile/auth/login. Resolves {user,company,owner} without the token.
  @ReactMethod
  public void login(final String email, final String password, final Promise promise) {
    run(
        promise,
        () -> {
          // Built with a null token because no session exists before login.
          KvatApiClient client = new KvatApiClient(null);
          // The email is trimmed, while the password is sent exactly as typed.
          JSONObject result = client.request("POST", "/api/mobile/auth/login", new JSONObject().put("email", email.trim()).put("password", password));
          // The whole response, token included, is stored; only the object returned to JS below
          // leaves the token out.
          store.save(result);
          offline.switchOwner(owner(result));
          // Saved in the "prefs" file so loginPrefs can prefill the email next time.
          prefsOf("prefs").edit().putString("lastEmail", email.trim()).apply();
          return new JSONObject()
              .put("user", result.optJSONObject("user"))
              .put("company", result.optJSONObject("company") == null ? new JSONObject() : result.optJSONObject("company"))
              .put("owner", owner(result));
        });
  }

  @ReactMethod
  public void loginPrefs(Promise promise) {
    try {
      // Resolves {"email":""} when no email has been saved yet.
      promise.resolve(new JSONObject().put("email", prefsOf("prefs").getString("lastEmail", "")).toString());
    } catch (Exception ignored) {
      promise.resolve("{}");
    }
  }

  @ReactMethod
  public void saveProfile(String user, String company) {
    // Does nothing without a session. Empty or null arguments keep the stored user or company as
    // they are; malformed JSON throws before save(), so nothing is written.
    try {
      JSONObject data = store.load();
      if (data == null || data.optString("token").isEmpty()) return;
      if (user != null && !user.isEmpty()) data.put("user", new JSONObject(user));
      if (company != null && !company.isEmpty()) data.put("company", new JSONObject(company));
      store.save(data);
    } catch (Exception ignored) {
    }
  }

  // Generic API call. On 401 the stored session is cleared in reject().
  @ReactMethod
  public void request(final String method, final String path, final String payload, Promise promise) {
    // Goes through run(), so ApiExceptions become coded rejections and other failures become the
    // "network" rejection.
    run(promise, () -> requestImpl(method, path, payload));
  }

  /** Network call with offline fallback: GET reads are served from the local cache,
   *  allowlisted writes are queued for later sync. */
  private Object requestImpl(final String method, final String path, final String payload)
      throws Exception {
    // A null or empty payload sends no body at all.
    JSONObject body = (payload == null || payload.isEmpty()) ? null : new JSONObject(payload);
    KvatApiClient client = new KvatApiClient(token());
    try {
      JSONObject response = client.request(method, path, body);
      // Only successful GETs under the customers or products prefixes are cached, keyed by the
      // full path, so the offline fallback below can only find those paths.
      if ("GET".equals(method) && (path.startsWith("/api/mobile/customers") || path.startsWith("/api/mobile/products"))) offline.cacheResponse(path, response);
      return response;
    } catch (ApiException apiErr) {
      // Server responses propagate to JS; only connectivity failures fall through
      // to the offline paths below.
      throw apiErr;
    } catch (Exception networkError) {
      // Connectivity failure: serve GET reads from the local offline cache,
      // and queue allowlisted writes in the offline queue.
      if ("GET".equals(method)) {
        // Copied through toString and re-parsing, so adding "_offline" doesn't change the stored
        // entry. If the "cache" object is missing, the chained optJSONObject call throws, the
        // catch swallows it, and cached stays null.
        JSONObject cached = null;
        synchronized (offline) {
          try {
            JSONObject entry = offline.data.optJSONObject("cache").optJSONObject(path);
            if (entry != null) cached = new JSONObject(entry.toString());
          } catch (Exception ignored) {
          }
        }
        // With no cached copy the original connectivity error is rethrown, which executeCall
        // reports as "network".
        if (cached == null) throw networkError;
        // The caller gets the cached body with a marker added, for example
        // {"items":[…],"_offline":true}.
        return cached.put("_offline", true);
      }
      // Writes that fail queueable() fail the same way an offline GET with no cache entry does.
      if (!queueable(path, body)) throw networkError;
      int pending;
      synchronized (offline) {
        JSONArray queue = offline.data.optJSONArray("queue");
        try {
          if (queue == null) {
            queue = new JSONArray();
            offline.data.put("queue", queue);
          }
          // syncOfflineImpl replays method, path and body from this entry; "error" starts empty
          // and is filled in if a replay fails.
          queue.put(
              new JSONObject()
                  .put("id", UUID.randomUUID().toString())
                  .put("method", method)
                  .put("path", path)
                  .put("body", body)
                  .put("at", System.currentTimeMillis())
                  .put("error", ""));
          // Saved at once so the queued write survives a process restart.
          offline.store.save(offline.data);
        } catch (Exception ignored) {
        }
        // Counts the whole queue, new entry included: with two entries already waiting the reply
        // is {"_queued":3}.
        pending = queue == null ? 0 : queue.length();
      }
      return new JSONObject().put("_queued", pending);
    }
  }

  /**
   * Non-null results reach JS through toString, so JSON objects arrive as JSON strings.
   * ApiExceptions go through reject() for their code mapping; every other exception becomes code
   * "network" with a fixed message.
   */
  private void executeCall(ApiCall call, Promise promise) {
    try {
      Object result = call.run();
      promise.resolve(result == null ? null : result.toString());
    } catch (ApiException apiErr) {
      reject(promise, apiErr);
    } catch (Exception networkError) {
      promise.reject("network", "ບໍ່ສາມາດເຊື່ອມຕໍ່ໄດ້. ກວດອິນເຕີເນັດ ແລ້ວລອງໃໝ່.");
    }
  }

  // Offline write queue: only mutations carrying a clientRef/requestKey
  // idempotency token may be deferred or replayed.
  private static boolean queueable(String path, JSONObject body) {
    // The HTTP method is not checked here because requestImpl has already handled GET. For
    // example, "/api/mobile/invoices/42/action" with {"action":"pay","requestKey":"k"} is
    // queueable, but the same body with action "void" or without requestKey is not.
    if (body == null) return false;
    if ("/api/mobile/invoices".equals(path) && body.has("clientRef")) return true;
    String action = body.optString("action");
    return path.contains("/api/mobile/invoices/")
        && path.endsWith("/action")
        && ("pay".equals(action) || "refund".equals(action))
        && body.has("requestKey");
  }

  // ---- Offline sync ----
  @ReactMethod
  public void offlinePending(Promise promise) {
    // Resolves the count as a string, for example "3".
    promise.resolve(String.valueOf(offline.pendingCount()));
  }

  @ReactMethod
  public void syncOffline(Promise promise) {
    // Runs on the pool directly instead of through run(), because syncOfflineImpl settles its own
    // promise and does not reject.
    io.execute(() -> syncOfflineImpl(promise));
  }

  private void syncOfflineImpl(Promise promise) {
    try {
      KvatApiClient client = new KvatApiClient(token());
      JSONArray queue = offline.pendingQueue();
      JSONArray remaining = new JSONArray();
      int sent = 0;
      // Entries replay in queue order. A success counts as sent and drops the entry. A server
      // error keeps the entry with the server's message and moves on. A connectivity error keeps
      // that entry and all later ones and stops. With four entries where the second gets a server
      // error and the third loses the connection, sent is 1 and entries 2, 3 and 4 remain.
      for (int i = 0; i < queue.length(); i++) {
        JSONObject entry = queue.optJSONObject(i);
        if (entry == null) continue;
        try {
          client.request(
              entry.optString("method", "POST"), entry.optString("path"), entry.optJSONObject("body"));
          sent++;
        } catch (Exception err) {
          // A server error stores the server's message; any other failure stores a fixed message.
          entry.put("error", err instanceof ApiException ? err.getMessage() : "\u0e9a\u0ecd\u0ec8\u0eaa\u0eb2\u0ea1\u0eb2\u0e94\u0ec0\u0e8a\u0eb7\u0ec8\u0ead\u0ea1\u0e95\u0ecd\u0ec8\u0ec4\u0e94\u0ec9");
          remaining.put(entry);
          // network down: stop early, keep the rest queued
          if (!(err instanceof ApiException)) {
            for (int rest = i + 1; rest < queue.length(); rest++) remaining.put(queue.optJSONObject(rest));
            break;
          }
        }
      }
      // The stored queue is replaced with the entries that were not sent, then the writes queued
      // while this sync ran.
      synchronized (offline) {
        try {
          JSONArray current = offline.data.optJSONArray("queue");
          // Stored entries past the replayed count were added by requestImpl while the replay ran,
          // and they are appended after the kept ones. If three were replayed and five are now
          // stored, indexes 3 and 4 carry over.
          for (int i = queue.length(); current != null && i < current.length(); i++) remaining.put(current.get(i));
          offline.data.put("queue", remaining);
          offline.store.save(offline.data);
        } catch (Exception ignored) {
        }
      }
      // Replies for example {"sent":2,"remain":1}.
      promise.resolve(new JSONObject().put("sent", sent).put("remain", remaining.length()).toString());
    } catch (Exception ignored) {
      // On an unexpected failure nothing is counted as sent, and "remain" is the current stored
      // count.
      promise.resolve("{\"sent\":0,\"remain\":" + offline.pendingCount() + "}");
    }
  }

  // ---- File download + system share ----
  @ReactMethod
  public void download(final String path, final String fileName, final String accept, Promise promise) {
    // The helper takes accept before fileName, unlike the bridge method's order.
    run(promise, () -> downloadImpl(path, accept, fileName));
  }

  private Object downloadImpl(String path, String accept, String fileName) throws IOException, ApiException {
    KvatApiClient client = new KvatApiClient(token());
    HttpURLConnection connection = client.openApiConnection(path, "GET");
    connection.setRequestProperty("Accept", accept);
    byte[] body;
    try {
      int code = connection.getResponseCode();
      // For a non-2xx status, reads at most 64 KiB of the error body. The JSON "error" field
      // becomes the message when the body parses; otherwise the fixed message is used. The status
      // stays on the exception, so reject() still maps 401 to "unauthorized".
      if (code < 200 || code >= 300) {
        InputStream stream = connection.getErrorStream();
        String raw = stream == null ? "" : new String(KvatApiClient.readLimited(stream, 65536), StandardCharsets.UTF_8);
        try {
          throw new ApiException(code, new JSONObject(raw).optString("error", "ດາວໂຫຼດບໍ່ສຳເລັດ"));
        } catch (JSONException jsonError) {
          throw new ApiException(code, "ດາວໂຫຼດບໍ່ສຳເລັດ");
        }
      }
      // The success body is read fully into memory, with a 25 MiB cap passed to readLimited.
      body = KvatApiClient.readLimited(connection.getInputStream(), 25 * 1024 * 1024);
    } finally {
      // Runs on the error paths as well, so the connection is released whether or not the status
      // check throws.
      connection.disconnect();
    }
    // The name is passed through safe() and the file is written into the share directory;
    // FileOutputStream truncates an existing file with the same name.
    File target = new File(shareDir(), safe(fileName));
    try (FileOutputStream out = new FileOutputStream(target)) {
      out.write(body);
    }
    // Resolves the sanitized name, which JS hands to shareFile or saveFile; safe() leaves an
    // already-safe name unchanged.
    return target.getName();
  }

  // Opens the system "create document" picker to save a shared file; the result
  // arrives through the activity result listener.
  @ReactMethod
  public void saveFile(String fileName, String mimeType, Promise promise) {
    Activity activity = getCurrentActivity();
    File file = new File(shareDir(), safe(fileName));
    // Rejects if there is no foreground activity or the named file is not in the share directory.
    if (activity == null || !file.isFile()) {
      promise.reject("file", "\u0e9a\u0ecd\u0ec8\u0e9e\u0ebb\u0e9a\u0ec4\u0e9f\u0ea5\u0ecc");
      return;
    }
    // A pending earlier save resolves false so its JS caller isn't left waiting.
    if (savePromise != null) savePromise.resolve(false);
    savePromise = promise;
    saveSource = file;
    try {
      activity.startActivityForResult(
          new Intent(Intent.ACTION_CREATE_DOCUMENT)
              .addCategory(Intent.CATEGORY_OPENABLE)
              .setType(mimeType)
              .putExtra(Intent.EXTRA_TITLE, file.getName()),
          SAVE_FILE);
    } catch (Exception ignored) {
      // Cleared so the result listener won't try to settle a promise that has already been
      // rejected here.
      savePromise = null;
      promise.reject("save", "\u0ec0\u0e9b\u0eb5\u0e94\u0e9a\u0ec8\u0ead\u0e99\u0e9a\u0eb1\u0e99\u0e97\u0eb6\u0e81\u0e9a\u0ecd\u0ec8\u0ec4\u0e94\u0ec9");
    }
  }

  @ReactMethod
  public void shareFile(String fileName, String mimeType, String text, Promise promise) {
    File file = new File(shareDir(), safe(fileName));
    if (!file.isFile()) {
      promise.reject("file", "\u0e9a\u0ecd\u0ec8\u0e9e\u0ebb\u0e9a\u0ec4\u0e9f\u0ea5\u0ecc");
      return;
    }
    Uri uri = new Uri.Builder().scheme("content").authority("com.dalbeto.kvat.pdf").appendPath(file.getName()).build();
    Intent intent =
        new Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    if (text != null && !text.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text);
    try {
      // FLAG_ACTIVITY_NEW_TASK is required because the chooser is started from the application
      // context rather than from an activity.
      ctx().startActivity(
          Intent.createChooser(intent, "\u0ec1\u0e9a\u0ec8\u0e87\u0e9b\u0eb1\u0e99").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      promise.resolve(null);
    } catch (Exception ignored) {
      // Rejects when no app can handle the share intent.
      promise.reject("share", "\u0e9a\u0ecd\u0ec8\u0ea1\u0eb5\u0ec1\u0ead\u0eb1\u0e9a\u0ec1\u0e9a\u0ec8\u0e87\u0e9b\u0eb1\u0e99");
    }
  }

  // Download a PDF and rasterize its pages to PNG for the in-app viewer, using the
  // platform PdfRenderer. Resolves {name, pages:[{uri,width,height}]}.
  @ReactMethod
  public void pdf(String path, String fileName, Promise promise) {
    run(promise, () -> {
      // Fetch with the API client, then render the saved file page by page.
      HttpURLConnection connection = new KvatApiClient(token()).openApiConnection(path, "GET");
      connection.setRequestProperty("Accept", "application/pdf");
      byte[] body;
      try {
        int code = connection.getResponseCode();
        // A 403 body is parsed for both "error" and "code", so reject() can recognise an
        // ACCOUNT_SUSPENDED code and log out.
        if (code == 403) {
          InputStream stream = connection.getErrorStream();
          JSONObject err = stream == null ? new JSONObject() : new JSONObject(new String(KvatApiClient.readLimited(stream, 65536), StandardCharsets.UTF_8));
          // This constructor takes the message, error code and status in that order, unlike the
          // two-argument form (status, message) used below.
          throw new ApiException(err.optString("error", "ບໍ່ມີສິດດາວໂຫຼດ PDF"), err.optString("code", ""), code);
        }
        if (code == 426) throw new ApiException(426, "ກະລຸນາອັບເດດແອັບ");
        if (code == 401) throw new ApiException(401, "ເຊດຊັນໝົດອາຍຸ; ກະລຸນາເຂົ້າລະບົບໃໝ່");
        // The prefix check accepts content types with parameters, such as "application/pdf;
        // charset=binary"; any status other than 200 is refused here.
        if (code != 200 || connection.getContentType() == null || !connection.getContentType().startsWith("application/pdf")) throw new ApiException(code, "ດາວໂຫຼດ PDF ບໍ່ສຳເລັດ");
        body = KvatApiClient.readLimited(connection.getInputStream(), 25 * 1024 * 1024);
      } finally {
        connection.disconnect();
      }
      // Kept in the share directory so the same file can later be shared or saved by name.
      File source = new File(shareDir(), safe(fileName));
      try (FileOutputStream out = new FileOutputStream(source)) {
        out.write(body);
      }
      // Clear pages rendered for a previous document.
      File pagesDir = new File(ctx().getCacheDir(), "pdf-pages");
      // Deleting older pages leaves one document's pages on disk, so URIs returned by an earlier
      // pdf() call stop resolving.
      pagesDir.mkdirs();
      File[] stale = pagesDir.listFiles();
      if (stale != null) for (File file : stale) file.delete();
      JSONArray pages = new JSONArray();
      try (android.os.ParcelFileDescriptor fd = android.os.ParcelFileDescriptor.open(source, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
           android.graphics.pdf.PdfRenderer renderer = new android.graphics.pdf.PdfRenderer(fd)) {
        // Twice the screen width, capped at 1400 px: a 1080 px screen gives min(1400, 2160) =
        // 1400, and a 600 px screen gives 1200.
        int maxEdge = Math.min(1400, ctx().getResources().getDisplayMetrics().widthPixels * 2);
        // Pages after the twentieth are not rendered.
        int count = Math.min(renderer.getPageCount(), 20); // at most 20 pages
        for (int index = 0; index < count; index++) {
          try (android.graphics.pdf.PdfRenderer.Page page = renderer.openPage(index)) {
            int width = maxEdge;
            // Keeps the page's aspect ratio: a 595×842 page at width 1400 gives 1400·842/595 ≈
            // 1981.2, which truncates to 1981.
            int height = (int) ((double) maxEdge * page.getHeight() / page.getWidth());
            android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
            // A new ARGB_8888 bitmap starts transparent, so it is filled white first to keep
            // transparent page areas from showing through.
            bitmap.eraseColor(android.graphics.Color.WHITE);
            page.render(bitmap, null, null, android.graphics.pdf.PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            // The timestamp gives each render a distinct file name, so the same page index doesn't
            // reuse an older path.
            File image = new File(pagesDir, "p" + index + "-" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
              bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
            }
            // Frees each page's bitmap before the next page is rendered, so large bitmaps don't
            // build up across up to 20 pages.
            bitmap.recycle();
            pages.put(new JSONObject().put("uri", "file://" + image.getAbsolutePath()).put("width", width).put("height", height));
          }
        }
      }
      return new JSONObject().put("pages", pages).put("name", source.getName());
    });
  }

  // ---- Local-first work receipt: one in-progress invoice payload, kept across restarts. ----
  @ReactMethod
  public void workLoad(Promise promise) {
    // Resolves null when no draft is stored.
    JSONObject loaded = workStore.load();
    promise.resolve(loaded == null ? null : loaded.toString());
  }

  @ReactMethod
  public void workSave(String json, Promise promise) {
    try {
      // Invalid JSON throws before save(), so it resolves false and leaves the stored draft
      // unchanged.
      workStore.save(new JSONObject(json));
      promise.resolve(true);
    } catch (Exception ignored) {
      promise.resolve(false);
    }
  }

  @ReactMethod
  public void workClear() {
    workStore.clear();
  }

  // ---- Barcode scanner ----
  @ReactMethod
  public void scan(Promise promise) {
    // Resolves null with no activity; an earlier unanswered scan is resolved null before this
    // promise takes its place.
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.resolve(null);
      return;
    }
    if (scanPromise != null) scanPromise.resolve(null);
    scanPromise = promise;
    activity.runOnUiThread(() -> startScan(activity));
  }

  // Starts the capture activity; the result arrives through the activity result listener.
  public static void startScan(Activity activity) {
    // Sets the prompt text, enables the beep and unlocks orientation; CaptureActivity is used when
    // the options name no capture activity.
    ScanOptions options = new ScanOptions(activity);
    HashMap<String, Object> extras = options.moreExtras;
    extras.put("PROMPT_MESSAGE", "\u0ea7\u0eb2\u0e87\u0e9a\u0eb2\u0ec2\u0e84\u0e94\u0ec3\u0eab\u0ec9\u0ea2\u0eb9\u0ec8\u0e81\u0eb2\u0e87\u0e81\u0ead\u0e9a");
    extras.put("BEEP_ENABLED", Boolean.TRUE);
    extras.put("SCAN_ORIENTATION_LOCKED", Boolean.FALSE);
    if (options.captureActivity == null) options.captureActivity = CaptureActivity.class;
    Activity owner = options.activity;
    Intent intent = new Intent(owner, options.captureActivity);
    intent.setAction("com.google.zxing.client.android.SCAN");
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    // Copies each extra with the putExtra overload that matches its runtime type; any other type
    // falls back to its toString() text, which for a String is the string itself.
    for (Map.Entry<String, Object> entry : extras.entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (value instanceof Integer) intent.putExtra(key, ((Integer) value).intValue());
      else if (value instanceof Long) intent.putExtra(key, ((Long) value).longValue());
      else if (value instanceof Boolean) intent.putExtra(key, ((Boolean) value).booleanValue());
      else if (value instanceof Double) intent.putExtra(key, ((Double) value).doubleValue());
      else if (value instanceof Float) intent.putExtra(key, ((Float) value).floatValue());
      else if (value instanceof Bundle) intent.putExtra(key, (Bundle) value);
      else if (value instanceof int[]) intent.putExtra(key, (int[]) value);
      else if (value instanceof long[]) intent.putExtra(key, (long[]) value);
      else if (value instanceof boolean[]) intent.putExtra(key, (boolean[]) value);
      else if (value instanceof double[]) intent.putExtra(key, (double[]) value);
      else if (value instanceof float[]) intent.putExtra(key, (float[]) value);
      else if (value instanceof String[]) intent.putExtra(key, (String[]) value);
      else intent.putExtra(key, value.toString());
    }
    // The options' request code lets the result listener pick out the scan result and settle
    // scanPromise.
    owner.startActivityForResult(intent, options.requestCode);
  }

  // ---- Small UI helpers ----
  @ReactMethod
  public void copy(String text) {
    Activity activity = getCurrentActivity();
    if (activity == null) return;
    // Runs on the UI thread because the Toast below needs a looper thread, and bridge methods are
    // not called on that thread.
    activity.runOnUiThread(() -> copyToClipboard(text));
  }

  private void copyToClipboard(String text) {
    ClipboardManager clipboard = (ClipboardManager) ctx().getSystemService(Context.CLIPBOARD_SERVICE);
    // The toast is shown even if the clipboard service was unavailable and nothing was copied.
    if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("KVAT", text));
    Toast.makeText(ctx(), "\u0eaa\u0eb3\u0ec0\u0e99\u0ebb\u0eb2\u0ec1\u0ea5\u0ec9\u0ea7", Toast.LENGTH_SHORT).show();
  }

  // Resolves the picked date as yyyy-MM-dd, or null when dismissed.
  @ReactMethod
  public void pickDate(String initial, Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.resolve(null);
      return;
    }
    LocalDate date;
    try {
      // Parses only the first 10 characters, so the date part of an ISO timestamp is accepted. A
      // null, short or malformed value falls back to today in the Asia/Vientiane zone.
      date = LocalDate.parse(initial.substring(0, 10));
    } catch (Exception ignored) {
      date = LocalDate.now(ZoneId.of("Asia/Vientiane"));
    }
    // An effectively final copy, needed for the lambda below.
    LocalDate selected = date;
    activity.runOnUiThread(() -> showDatePicker(activity, promise, selected));
  }

  private static void showDatePicker(Activity activity, Promise promise, LocalDate date) {
    // One-element array used as a mutable flag shared by both listeners. Picking a date calls the
    // set listener and then dismisses, and the flag stops the dismiss from overwriting that
    // result. Cancelling only dismisses, which resolves null.
    boolean[] settled = {false};
    Dialog dialog =
        new DatePickerDialog(
            activity,
            (picker, year, month, day) -> {
              if (settled[0]) return;
              settled[0] = true;
              // The picker's months are zero-based, so index 2 with day 9 becomes "-03-09", and
              // the year is zero-padded to four digits.
              promise.resolve(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
            },
            date.getYear(),
            date.getMonthValue() - 1,
            date.getDayOfMonth());
    dialog.setOnDismissListener(
        dismissed -> {
          if (!settled[0]) {
            settled[0] = true;
            promise.resolve(null);
          }
        });
    dialog.show();
  }

  @ReactMethod
  public void finish() {
    Activity activity = getCurrentActivity();
    // Does nothing if no activity is in the foreground.
    if (activity != null) activity.finish();
  }

  @ReactMethod
  public void restart() {
    Activity activity = getCurrentActivity();
    if (activity == null) return;
    // Without a launch intent or its component, nothing happens.
    Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
    if (launch != null && launch.getComponent() != null) {
      activity.startActivity(Intent.makeRestartActivityTask(launch.getComponent()));
      // Ending the process after scheduling the fresh task means static state such as instance and
      // demoLaunch starts over in the new process.
      Runtime.getRuntime().exit(0);
    }
  }

  // ---- Flat key/value preference collections ----
  @ReactMethod
  public void prefs(String collection, Promise promise) {
    try {
      JSONObject output = new JSONObject();
      // Values are copied with their stored types, so booleans and numbers stay JSON booleans and
      // numbers, and strings stay strings.
      for (Map.Entry<String, ?> entry : prefsOf(collection).getAll().entrySet())
        output.put(entry.getKey(), entry.getValue());
      promise.resolve(output.toString());
    } catch (Exception ignored) {
      // Any failure resolves an empty object string.
      promise.resolve("{}");
    }
  }

  @ReactMethod
  public void setPref(String collection, String key, String type, String value) {
    SharedPreferences.Editor editor = prefsOf(collection).edit();
    // target and font are always stored as floats.
    if ("target".equals(key) || "font".equals(key)) type = "float";
    // A value that fails to parse throws before commit(), so nothing is written; unrecognised type
    // names store the value as a string.
    switch (type) {
      case "bool": editor.putBoolean(key, Boolean.parseBoolean(value)); break;
      case "int": editor.putInt(key, Integer.parseInt(value)); break;
      case "long": editor.putLong(key, Long.parseLong(value)); break;
      case "float": editor.putFloat(key, Float.parseFloat(value)); break;
      case "remove": editor.remove(key); break;
      default: editor.putString(key, value);
    }
    // commit() writes synchronously, so the values are on disk before scheduleJob runs below.
    editor.commit();
    // Any change to the "notify" collection reschedules the alert job; a failure there is ignored.
    if ("notify".equals(collection)) try { AlertJobService.scheduleJob(ctx()); } catch (Exception ignored) {}
  }

  // Only the "notify" collection has its own file; everything else lives in "prefs".
  private SharedPreferences prefsOf(String collection) {
    // Only "notify" selects the notify file; any other name, null included, falls back to "prefs".
    return ctx().getSharedPreferences(!"notify".equals(collection) ? "prefs" : "notify", Context.MODE_PRIVATE);
  }

  // ---- Notifications, alarms and battery ----
  @ReactMethod
  public void askNotifyPermission(Promise promise) {
    Activity activity = getCurrentActivity();
    // The dialog is requested at most once: askedPerm is set before requesting. The reply is false
    // on Android below 13, when permission is already granted, with no activity, or after the
    // first request.
    if (activity != null
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        && !prefsOf("notify").getBoolean("askedPerm", false)) {
      prefsOf("notify").edit().putBoolean("askedPerm", true).apply();
      activity.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 77);
      promise.resolve(true);
      return;
    }
    promise.resolve(false);
  }

  @ReactMethod
  public void notifyAllowed(Promise promise) {
    // Before Android 13 there is no runtime notification permission, so the reply is true.
    promise.resolve(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ctx().checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED);
  }

  @ReactMethod
  public void notifyTest(String title, String text) {
    try {
      // Channels are created before a notification is posted on the "alerts" channel; failures are
      // swallowed.
      AlertJobService.createChannels(ctx());
      AlertJobService.showNotification(ctx(), "alerts", 9001, title, text, "alerts");
    } catch (Exception ignored) {
    }
  }

  @ReactMethod
  public void openNotificationSettings() {
    // Opens this app's notification settings, falling back to the app details screen if no
    // activity handles that intent.
    Intent intent =
        new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
            .putExtra("android.provider.extra.APP_PACKAGE", ctx().getPackageName())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      ctx().startActivity(intent);
    } catch (Exception ignored) {
      // Fall back to the app details screen.
      try {
        ctx().startActivity(
            new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + ctx().getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Exception alsoIgnored) {
      }
    }
  }

  @ReactMethod
  public void batteryExempt(Promise promise) {
    Context context = ctx();
    PowerManager power = context.getSystemService(PowerManager.class);
    // A missing PowerManager counts as exempt.
    promise.resolve(power == null || power.isIgnoringBatteryOptimizations(context.getPackageName()));
  }

  @ReactMethod
  public void requestBatteryExemption() {
    try {
      LiveService.requestIgnoreBatteryOptimizations(ctx());
    } catch (Exception ignored) {
    }
  }

  @ReactMethod
  public void exactAlarmAllowed(Promise promise) {
    Context context = ctx();
    AlarmManager alarms = context.getSystemService(AlarmManager.class);
    // Exact alarms need no grant below Android 12, and a missing AlarmManager counts as allowed.
    promise.resolve(Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms == null || alarms.canScheduleExactAlarms());
  }

  @ReactMethod
  public void requestExactAlarms() {
    try {
      Context context = ctx();
      // Below Android 12 no settings screen is opened.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        context.startActivity(
            new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + context.getPackageName()))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
    } catch (Exception ignored) {
    }
  }

  // ---- App lifecycle & version ----
  @ReactMethod
  public void version(Promise promise) {
    run(promise, () -> versionImpl());
  }

  private static Object versionImpl() throws Exception {
    // Sent without a token, so it works before login.
    return new KvatApiClient(null).request("GET", "/api/mobile/version", null);
  }

  @ReactMethod
  public void update(final String url, Promise promise) {
    run(promise, () -> updateImpl(url));
  }

  // Reports download progress 0–100, or -1 when the server sends no content length.
  private void reportUpdateProgress(long downloaded, long total) {
    // For 5 MiB received of a declared 20 MiB this emits 25.0. With no declared length it emits
    // -1.0. It runs after every buffer read of up to 32 KiB.
    emit("KvatUpdateProgress", total > 0 ? (downloaded * 100.0) / total : -1.0);
  }

  @ReactMethod
  public void startServices() { if (demo() || token() == null) return; Context context = ctx(); try { AlertJobService.createChannels(context); AlertJobService.scheduleJob(context); } catch (Exception ignored) {} try { ApiSyncScheduler.schedule(context); } catch (Exception ignored) {} try { LiveService.startLiveIfEnabled(context); } catch (Exception ignored) {} }

  // Direct APK install: download to cache and hand it to the system package installer.
  // Without the "Install unknown apps" grant, that settings screen is opened instead.
  // The package name and versionCode are verified before the install session.
  private Object updateImpl(String url) throws IOException, JSONException {
    // An invalid URL resolves null. Failures after the download, such as a wrong package or
    // version, also resolve null after logging, while download IOExceptions become the "network"
    // rejection in executeCall.
    if (!UrlValidator.isValid(url)) {
      Logger.error("url");
      return null;
    }
    // Without the install grant, the settings screen opens and {"permissionRequired":true} is
    // returned; JS has to call update again once the user allows it.
    if (!ctx().getPackageManager().canRequestPackageInstalls()) {
      ctx()
          .startActivity(
              new Intent(
                      android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                      Uri.parse("package:" + ctx().getPackageName()))
                  .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      return new JSONObject().put("permissionRequired", true);
    }
    Context context = ctx();
    if (!UrlValidator.isValid(url)) {
      Logger.warn("ທີ່ຢູ່ດາວໂຫຼດບໍ່ຖືກຕ້ອງ");
      return null;
    }
    File directory = new File(context.getCacheDir(), "updates");
    if (!directory.isDirectory() && !directory.mkdirs()) {
      Logger.warn("ສ້າງບ່ອນເກັບໄຟລ໌ບໍ່ໄດ້");
      return null;
    }
    File apk = new File(directory, "update.apk");
    File staged = new File(directory, "update.apk.part");
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    // Redirects are not followed, so a 3xx status fails the 200 check below with its code in the
    // message.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(60000);
    try {
      if (connection.getResponseCode() != 200) throw new IOException("ດາວໂຫຼດບໍ່ສຳເລັດ (" + connection.getResponseCode() + ")");
      // An unknown length is reported as -1, which passes this check; the running count below
      // enforces the same 60 MiB cap.
      long declared = connection.getContentLengthLong();
      if (declared > 60L * 1024 * 1024) throw new IOException("ໄຟລ໌ໃຫຍ່ເກີນ");
      // Writes to a .part file first, so update.apk is replaced only once the download has
      // finished.
      try (InputStream input = connection.getInputStream(); java.io.OutputStream output = new FileOutputStream(staged)) {
        byte[] buffer = new byte[32768];
        long received = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          received += read;
          if (received > 60L * 1024 * 1024) throw new IOException("ໄຟລ໌ໃຫຍ່ເກີນ");
          output.write(buffer, 0, read);
          reportUpdateProgress(received, declared);
          // A thread interrupt stops the download between chunks, leaving a partial .part file.
          if (Thread.currentThread().isInterrupted()) throw new java.io.InterruptedIOException();
        }
      }
    } finally {
      connection.disconnect();
    }
    // The old APK is removed first; if it can't be deleted, the rename is not attempted.
    if (apk.exists() && !apk.delete()) {
      Logger.warn("ລຶບໄຟລ໌ເກົ່າບໍ່ໄດ້");
      return null;
    }
    if (!staged.renameTo(apk)) {
      Logger.warn("ບັນທຶກໄຟລ໌ບໍ່ໄດ້");
      return null;
    }
    // Parses the downloaded file; null means it is not a readable APK.
    android.content.pm.PackageInfo downloaded = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
    if (downloaded == null) {
      Logger.warn("ໄຟລ໌ APK ເສຍ; ກະລຸນາລອງໃໝ່");
      return null;
    }
    if (!context.getPackageName().equals(downloaded.packageName)) {
      Logger.warn("\u0ec4\u0e9f\u0ea5\u0ecc\u0e9a\u0ecd\u0ec8\u0ec1\u0ea1\u0ec8\u0e99\u0ec1\u0ead\u0eb1\u0e9a KVAT");
      return null;
    }
    // Uses getLongVersionCode on Android 9 and later and the int versionCode before that. The APK
    // must be strictly newer than 40, the versionCode constant, so 41 installs and 40 is refused.
    boolean newer =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? downloaded.getLongVersionCode() > 40L
            : downloaded.versionCode > 40L;
    if (!newer) {
      Logger.warn("\u0ec4\u0e9f\u0ea5\u0ecc\u0e9a\u0ecd\u0ec8\u0ec1\u0ea1\u0ec8\u0e99\u0ea5\u0eb8\u0ec9\u0e99\u0ec3\u0edd\u0ec8\u0e81\u0ea7\u0ec8\u0eb2");
      return null;
    }
    // Write the APK into a PackageInstaller session; the install status comes back
    // to MainActivity. On failure the session is abandoned.
    PackageInstaller installer = context.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    // Ties the install session to this app's own package.
    params.setAppPackageName(context.getPackageName());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      SessionCompat.applyDefaults(params);
    // The session id is reused as the PendingIntent request code, so each session gets its own
    // PendingIntent and one session's status extras don't replace another's.
    int id = installer.createSession(params);
    try (PackageInstaller.Session session = installer.openSession(id)) {
      // Writes the APK under the name base.apk with its exact length, and fsync flushes it before
      // commit.
      try (java.io.OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
        try (InputStream input = new FileInputStream(apk)) {
          byte[] buffer = new byte[65536];
          int read;
          while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
          session.fsync(output);
        }
      }
      Intent statusIntent =
          new Intent(context, MainActivity.class)
              .setAction("com.dalbeto.kvat.INSTALL_STATUS")
              .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      // From Android 12 an explicit mutability flag is required, and it must be mutable so the
      // installer can add its status extras.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        flags |= PendingIntent.FLAG_MUTABLE;
      // The status intent carries the INSTALL_STATUS action, which deliverIntent routes to
      // installStatus.
      session.commit(PendingIntent.getActivity(context, id, statusIntent, flags).getIntentSender());
    } catch (IOException | RuntimeException installError) {
      // Abandons the half-written session, then rethrows so JS gets a rejection.
      installer.abandonSession(id);
      throw installError;
    }
    // Means the session was committed, not that the install has finished.
    return new JSONObject().put("installing", true);
  }

  // Handles the PackageInstaller status: starts the user confirmation, or reports a failure to JS.
  public void installStatus(Intent intent) {
    // -999 marks a missing status; it falls into the failure branch below.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
              ? InstallIntents.getStatusIntent(intent)
              : intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) {
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx().startActivity(confirm);
      }
    } else if (status != PackageInstaller.STATUS_SUCCESS) {
      String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
        message = "\u0e8d\u0ebb\u0e81\u0ec0\u0ea5\u0eb5\u0e81\u0e81\u0eb2\u0e99\u0e95\u0eb4\u0e94\u0e95\u0eb1\u0ec9\u0e87";
      }
      emit("KvatInstallFailed", message == null ? "\u0ea5\u0ead\u0e87\u0ec3\u0edd\u0ec8\u0ead\u0eb5\u0e81\u0e84\u0eb1\u0ec9\u0e87" : message);
    }
  }

  // Sends an event to JS; dropped when no bridge is active.
  private void emit(String event, Object data) {
    try {
      // Called from worker threads as well, for example by the update progress reports.
      getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(event, data);
    } catch (Exception ignored) {
      // no active JS bridge — nothing to deliver to
    }
  }

  // Runs the call on the io executor and settles the promise with its result.
  private void run(final Promise promise, final ApiCall call) {
    // Returns at once; the promise is settled later on a pool thread.
    io.execute(() -> executeCall(call, promise));
  }

  private String token() {
    JSONObject data = store.load();
    // Null when no record exists or it has no token field.
    return data == null ? null : data.optString("token", null);
  }

  private String owner(JSONObject data) {
    JSONObject user = data.optJSONObject("user");
    JSONObject company = data.optJSONObject("company");
    // Joins user id, company slug and email with "|", using empty text for missing parts: a user
    // with id 7, no company and no email gives "7||".
    return (user == null ? "" : user.optString("id"))
        + "|"
        + (company == null ? "" : company.optString("slug"))
        + "|"
        + (user == null ? "" : user.optString("email"));
  }

  private void reject(Promise promise, ApiException err) {
    // Clearing the store on 401 makes token() return null afterwards, so later requests go out
    // without a token.
    if (err.code == 401) store.clear();
    if (err.code == 403 && "ACCOUNT_SUSPENDED".equals(err.errorCode)) {
      try {
        // Best-effort: a failure here must never skip the "suspended" rejection.
        AlertJobService.logout(ctx());
      } catch (Exception ignored) {
      }
    }
    // Maps 401 to "unauthorized", 403 with ACCOUNT_SUSPENDED to "suspended" and 426 to
    // "update_required"; any other status, including a 403 without that code, gets its key from
    // ApiErrorKeys with the "api_" prefix.
    String action = err.code == 401 ? "unauthorized" : err.code == 403 && "ACCOUNT_SUSPENDED".equals(err.errorCode) ? "suspended" : err.code == 426 ? "update_required" : ApiErrorKeys.keyFor(err.code, "api_");
    promise.reject(action, err.getMessage());
  }

  private static String safe(String name) {
    // Null or empty gives "file". Any other character outside letters, digits, dot, underscore and
    // hyphen becomes an underscore, so "Invoice 12/3.pdf" becomes "Invoice_12_3.pdf".
    if (name == null || name.isEmpty()) return "file";
    return name.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  private File shareDir() {
    File dir = new File(ctx().getCacheDir(), "share");
    // Created on demand, so download and pdf can write into it without checking first.
    if (!dir.isDirectory()) dir.mkdirs();
    return dir;
  }

  // ---- Local app lock primitives. These are independent of the KVAT bearer token. ----
  @ReactMethod
  public void lockState(Promise promise) {
    try {
      // Replies for example {"enabled":true,"biometric":false}; any failure resolves "{}".
      promise.resolve(new JSONObject().put("enabled", lock.hasPin()).put("biometric", lock.isBiometricEnabled()).toString());
    } catch (Exception ignored) { promise.resolve("{}"); }
  }

  @ReactMethod
  public void lockConfigure(Promise promise) {
    Activity activity = getCurrentActivity();
    // Rejects without an activity because the dialog needs one.
    if (activity == null) { promise.reject("activity", "no_activity"); return; }
    activity.runOnUiThread(() -> configureLock(activity, promise));
  }

  // Shows the PIN setup dialog (with a biometric switch when available); resolves
  // the resulting lock state when the dialog is dismissed.
  private void configureLock(Activity activity, Promise promise) {
    // On dismiss, resolves "true" or "false" according to whether a PIN exists, whatever happened
    // in the dialog.
    Runnable onDone = () -> promise.resolve(String.valueOf(lock.hasPin()));
    boolean biometricAvailable = AppLockManager.canUseBiometric(activity);
    // One-element arrays share mutable state with PinCallback and LockSwitchListener: the first
    // PIN entry and the biometric choice.
    String[] firstPin = {null};
    // Biometrics default to on when the device supports them and either no PIN exists yet or
    // biometrics are already enabled.
    boolean[] biometric = {biometricAvailable && (!lock.hasPin() || lock.isBiometricEnabled())};
    PinPromptDialog prompt =
        new PinPromptDialog(
            activity,
            lock.hasPin()
                ? "\u0e9b\u0ec8\u0ebd\u0e99 PIN"
                : "\u0e95\u0eb1\u0ec9\u0e87\u0ea5\u0eb1\u0ead\u0e81\u0ec1\u0ead\u0eb1\u0e9a",
            "\u0ec3\u0eaa\u0ec8 PIN \u0ec3\u0edd\u0ec8 4\u20138 \u0e95\u0ebb\u0ea7\u0ec0\u0ea5\u0e81",
            true,
            false);
    // The biometric toggle row is added only when the device can use biometrics.
    if (biometricAvailable) {
      LinearLayout row = new LinearLayout(activity);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(
          AppLockManager.dpToPx(activity, 14.0F),
          AppLockManager.dpToPx(activity, 10.0F),
          AppLockManager.dpToPx(activity, 8.0F),
          AppLockManager.dpToPx(activity, 10.0F));
      // Sizes go through dpToPx so padding and corner radius scale with screen density.
      row.setBackground(AppLockManager.createRoundedBackground(-723464, AppLockManager.dpToPx(activity, 14.0F)));
      TextView label = new TextView(activity);
      label.setText("\u0e9b\u0ebb\u0e94\u0ea5\u0eb1\u0ead\u0e81\u0e94\u0ec9\u0ea7\u0e8d\u0ea5\u0eb2\u0e8d\u0e99\u0eb4\u0ec9\u0ea7\u0ea1\u0eb7");
      label.setTextSize(13.5F);
      label.setTextColor(-15656921);
      label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
      Switch toggle = new Switch(activity);
      toggle.setChecked(biometric[0]);
      toggle.setOnCheckedChangeListener(new LockSwitchListener(biometric));
      row.addView(toggle);
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      params.bottomMargin = AppLockManager.dpToPx(activity, 4.0F);
      prompt.content.addView(row, params);
    }
    // The footer link for turning off the lock appears only when a PIN is already set.
    if (lock.hasPin()) {
      prompt.addFooterLink(
          "\u0e9b\u0eb4\u0e94\u0e81\u0eb2\u0e99\u0ea5\u0eb1\u0ead\u0e81\u0ec1\u0ead\u0eb1\u0e9a",
          new DeferredTask(lock, prompt, activity, 0));
    }
    prompt.keypadListener = new PinCallback(lock, firstPin, prompt, biometric, activity);
    // Registered before show(), so every way of closing the dialog settles the promise.
    prompt.dialog.setOnDismissListener(dismissed -> onDone.run());
    prompt.show();
  }

  @ReactMethod
  public void lockUnlock(Promise promise) {
    Activity activity = getCurrentActivity();
    if (activity == null) { promise.reject("activity", "no_activity"); return; }
    // Resolves "ok" on success and "cancel" on cancel; it does not reject once an activity exists.
    activity.runOnUiThread(
        () -> lock.authenticate(activity, () -> promise.resolve("ok"), () -> promise.resolve("cancel")));
  }

  @ReactMethod
  public void logout(Promise promise) {
    // Clears the work draft and the session before touching the scheduler, so a scheduler failure
    // still leaves the user logged out.
    workStore.clear();
    store.clear();
    File[] items = new File(ctx().getCacheDir(), "share").listFiles();
    // Removes only the files directly inside the share directory; subdirectories are not walked.
    if (items != null) for (File item : items) item.delete();
    try {
      // Best-effort: a scheduler failure must not keep the user logged in;
      // the local session is already cleared above.
      AlertJobService.logout(ctx());
    } catch (Exception ignored) {
    }
    promise.resolve(null);
  }
}
