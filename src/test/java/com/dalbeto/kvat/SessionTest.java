/*
 * Covers login, session storage and logout through the module against the local API server. It
 * checks what login stores and resolves, when saveProfile writes, how server errors become JS
 * rejection codes, the path rule of KvatApiClient, the version values, and everything that logout
 * clears. The stored session is read back directly through JsonStore. resolved() turns a "resolve
 * {...}" answer into JSON.
 */
package com.dalbeto.kvat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ApiException;
import unnamed.JsonStore;
import unnamed.KvatApiClient;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ModuleTestBase {
  /**
   * Fails with the whole answer as the message unless it resolved a JSON object, then strips the
   * "resolve " prefix.
   */
  private JSONObject resolved(String result) throws Exception {
    assertTrue(result, result.startsWith("resolve {"));
    return new JSONObject(result.substring("resolve ".length()));
  }

  @Test
  public void loginKeepsTheSessionAndResolvesWithoutToken() throws Exception {
    assertEquals("resolve null", call("session"));
    // The email is padded with spaces, yet the owner key and loginPrefs show it trimmed.
    JSONObject user = resolved(call("login", "  cashier@sabaidee.example ", "cashier123"));
    assertFalse(user.has("token"));
    // owner joins the user id, company slug and email with |. The offline cache uses the same key
    // for its partitions.
    assertEquals("2|sabaidee-mart|cashier@sabaidee.example", user.getString("owner"));
    assertEquals("cashier", user.getJSONObject("user").getString("role"));
    // The token is kept in the stored session only, never in what JS receives.
    assertFalse(new JsonStore(activity).load().getString("token").isEmpty());
    assertEquals("resolve {\"email\":\"cashier@sabaidee.example\"}", call("loginPrefs"));
    JSONObject session = resolved(call("session"));
    assertEquals(user.getString("owner"), session.getString("owner"));
    assertFalse(session.getBoolean("lockEnabled"));
    assertEquals("Sabaidee Mart", session.getJSONObject("company").getString("name"));
  }

  @Test
  public void saveProfileOnlyWhileASessionExists() throws Exception {
    // Without a session the profile isn't stored: the store still loads null.
    call("saveProfile", "{\"name\":\"X\"}", "");
    assertNull(new JsonStore(activity).load());
    login("owner");
    // A null second argument is accepted. The saved name replaces the user's name, while the
    // company from login stays.
    call("saveProfile", "{\"id\":1,\"name\":\"Khamla\"}", null);
    JSONObject session = resolved(call("session"));
    assertEquals("Khamla", session.getJSONObject("user").getString("name"));
    assertEquals("sabaidee-mart", session.getJSONObject("company").getString("slug"));
  }

  @Test
  public void serverErrorsMapToJsCodes() throws Exception {
    // A wrong password gets a 401 from the server, which maps to code unauthorized.
    assertTrue(call("login", "owner@sabaidee.example", "nope").startsWith("reject unauthorized "));
    login("owner");
    // An unknown path under /api/mobile/ rejects with api_ followed by the HTTP status.
    assertTrue(call("request", "GET", "/api/mobile/nothing", "").startsWith("reject api_404 "));
    // The server answers 426 when the app's X-App-Version-Code header is below minVersionCode.
    // Raising it to 41, above the app's 40, yields update_required. The finally puts back 40 so
    // that later tests on the shared server still connect.
    api.data.put("minVersionCode", 41);
    try {
      assertTrue(call("request", "GET", "/api/mobile/customers", "").startsWith("reject update_required "));
    } finally {
      api.data.put("minVersionCode", 40);
    }
    // A 401 clears the stored session.
    new JsonStore(activity).save(new JSONObject().put("token", "expired"));
    assertTrue(call("request", "GET", "/api/mobile/customers", "").startsWith("reject unauthorized "));
    assertEquals("resolve null", call("session"));
  }

  @Test
  public void suspendedAccountRejectsAndLogsOut() throws Exception {
    login("owner");
    // startServices schedules job 4201, and a notify preference is written so that its removal can
    // be checked.
    call("startServices");
    activity.getSharedPreferences("notify", 0).edit().putBoolean("daily", false).commit();
    // The server's 403 with code ACCOUNT_SUSPENDED becomes reject suspended. It also clears the
    // owner's scheduled job and notify preferences.
    assertTrue(call("login", "suspended@sabaidee.example", "suspended123").startsWith("reject suspended "));
    assertNull(activity.getSystemService(JobScheduler.class).getPendingJob(4201));
    assertTrue(activity.getSharedPreferences("notify", 0).getAll().isEmpty());
  }

  @Test
  public void requestAnswersWithTheServersJson() throws Exception {
    login("owner");
    JSONObject products = resolved(call("request", "GET", "/api/mobile/products", ""));
    assertEquals(3, products.getJSONArray("products").length());
    JSONObject invoice = resolved(call("request", "POST", "/api/mobile/invoices",
        "{\"clientRef\":\"r1\",\"items\":[{\"productId\":2,\"qty\":2,\"price\":5000,\"discount\":0}],\"payment\":\"cash\"}"));
    // 2 × 5000 = 10000, and 10% VAT of 1000 makes a total of 11000.
    assertEquals(11000, invoice.getInt("total"));
    // A path outside /api/mobile/ is refused before any connection.
    int before = api.requests().size();
    assertTrue(call("request", "GET", "/admin/users", "").startsWith("reject api_400 "));
    assertEquals(before, api.requests().size());
  }

  @Test
  public void apiClientAllowsOnlyTheMobileApi() throws Exception {
    // Only the URL of each connection is read here, so the token value doesn't matter.
    KvatApiClient client = new KvatApiClient("t");
    assertEquals("https://mobile-api.example/api/mobile/products?q=a",
        client.openApiConnection("/api/mobile/products?q=a", "GET").getURL().toString());
    // Each path tries to leave /api/mobile/: another API, dot segments, a port or user-info prefix
    // that would change the authority, a fragment, and a space. Each must throw ApiException with
    // code 400.
    for (String path : List.of("/api/other", "/api/mobile/../admin", "/api/mobile/./x", ":444/api/mobile/x",
        "@evil.example/api/mobile/x", "/api/mobile/x#f", "/api/mobile/ x")) {
      try {
        client.openApiConnection(path, "GET");
        fail(path);
      } catch (ApiException e) {
        assertEquals(400, e.code);
      }
    }
  }

  @Test
  public void versionAndConstants() throws Exception {
    JSONObject version = resolved(call("version"));
    // version resolves the server's versionCode 41, while getConstants gives the app's own 40.
    assertEquals(41, version.getInt("versionCode"));
    assertEquals(40, module.getConstants().get("versionCode"));
    assertEquals(false, module.getConstants().get("dark"));
  }

  @Test
  public void logoutClearsEverything() throws Exception {
    login("owner");
    call("workSave", "{\"n\":1}");
    // A file in the cache's share folder, which logout must delete.
    File shared = new File(activity.getCacheDir(), "share/a.pdf");
    shared.getParentFile().mkdirs();
    shared.createNewFile();
    call("startServices");
    // startServices starts LiveService, and the application's shadow records the start.
    Intent live = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(LiveService.class.getName(), live.getComponent().getClassName());
    assertEquals("resolve null", call("logout"));
    assertEquals("resolve null", call("session"));
    assertEquals("resolve null", call("workLoad"));
    assertFalse(shared.exists());
    assertNull(activity.getSystemService(JobScheduler.class).getPendingJob(4201));
    assertEquals(LiveService.class.getName(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
  }
}
