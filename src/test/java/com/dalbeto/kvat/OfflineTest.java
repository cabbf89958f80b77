/*
 * Checks how KvatModule behaves when the API can't be reached. It covers cached GET answers per
 * account, which POSTs get queued, how syncOffline replays the queue, and that the work receipt
 * survives an activity restart. A test stops the shared server through apiDown, which sets down,
 * and the @After hook apiUp then starts it again for the next test. Tests that restart the server
 * themselves clear down by hand. Answers are compared as the bridge strings from call, such as
 * "resolve {...}" or "reject <code> <message>".
 */
package com.dalbeto.kvat;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.OfflineCache;

@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends ModuleTestBase {
  /**
   * The two %s slots take the clientRef, by which the server recognises a replay, and the payment
   * method. The one line is qty 1 at 15000 with no discount, so the invoice passes the server's
   * item checks.
   */
  private static final String INVOICE = "{\"clientRef\":\"%s\",\"items\":[{\"productId\":1,\"qty\":1,\"price\":15000,\"discount\":0}],\"payment\":\"%s\"}";
  /**
   * The module's rejection when it can't connect and has neither a cached nor a queued answer.
   * Comparing the whole string pins the message text as well as the code.
   */
  private static final String NETWORK = "reject network \u0e9a\u0ecd\u0ec8\u0eaa\u0eb2\u0ea1\u0eb2\u0e94\u0ec0\u0e8a\u0eb7\u0ec8\u0ead\u0ea1\u0e95\u0ecd\u0ec8\u0ec4\u0e94\u0ec9. \u0e81\u0ea7\u0e94\u0ead\u0eb4\u0e99\u0ec0\u0e95\u0eb5\u0ec0\u0e99\u0eb1\u0e94 \u0ec1\u0ea5\u0ec9\u0ea7\u0ea5\u0ead\u0e87\u0ec3\u0edd\u0ec8.";
  /**
   * True while this test has stopped the server. apiUp reads it so that it never calls listen on
   * port 443 while a server is already bound there.
   */
  private boolean down;

  private void apiDown() {
    api.stop();
    down = true;
  }

  @After public void apiUp() throws Exception {
    if (down) api.listen();
    down = false;
  }

  @Test
  public void readsComeFromTheOwnersCacheWhileOffline() throws Exception {
    login("owner");
    String online = call("request", "GET", "/api/mobile/customers", "");
    apiDown();
    // substring(8) drops the 8 characters of "resolve " and leaves the JSON body.
    JSONObject cached = new JSONObject(call("request", "GET", "/api/mobile/customers", "").substring(8));
    assertTrue(cached.getBoolean("_offline"));
    cached.remove("_offline");
    // Once the _offline flag is removed, the cached answer must have the same JSON text as the
    // online one.
    assertEquals(online.substring(8), cached.toString());
    // These paths were never read while online, so they have no cache entry and get the network
    // rejection.
    assertEquals(NETWORK, call("request", "GET", "/api/mobile/products", ""));
    assertEquals(NETWORK, call("request", "GET", "/api/mobile/today", ""));
    // Restarted by hand, so down is cleared to keep apiUp from listening a second time.
    api.listen();
    down = false;
    // Another account never sees the owner's cache.
    login("cashier");
    apiDown();
    assertEquals(NETWORK, call("request", "GET", "/api/mobile/customers", ""));
  }

  @Test
  public void onlyIdempotentWritesAreQueued() throws Exception {
    login("owner");
    apiDown();
    // Writes the module must refuse offline: an invoice without clientRef, an empty body, a void
    // even with a requestKey, a pay without a requestKey, and a customer create even with a
    // clientRef.
    String[][] refused = {
      {"/api/mobile/invoices", "{\"items\":[]}"},
      {"/api/mobile/invoices", ""},
      {"/api/mobile/invoices/1001/action", "{\"action\":\"void\",\"requestKey\":\"k\"}"},
      {"/api/mobile/invoices/1001/action", "{\"action\":\"pay\"}"},
      {"/api/mobile/customers", "{\"clientRef\":\"c\"}"},
    };
    // The path plus the body is the assertion message, so a failure names the write that was
    // handled wrongly.
    for (String[] write : refused) assertEquals(write[0] + write[1], NETWORK, call("request", "POST", write[0], write[1]));
    // _queued is the queue length after each accepted write, counting 1, 2, 3, which
    // offlinePending then confirms.
    assertEquals("resolve {\"_queued\":1}", call("request", "POST", "/api/mobile/invoices", String.format(INVOICE, "a", "cash")));
    assertEquals("resolve {\"_queued\":2}", call("request", "POST", "/api/mobile/invoices/1001/action", "{\"action\":\"pay\",\"requestKey\":\"k1\"}"));
    assertEquals("resolve {\"_queued\":3}", call("request", "POST", "/api/mobile/invoices/1001/action", "{\"action\":\"refund\",\"requestKey\":\"k2\"}"));
    assertEquals("resolve 3", call("offlinePending"));
  }

  @Test
  public void syncReplaysInOrderOnceAndKeepsWhatFailed() throws Exception {
    login("owner");
    apiDown();
    // Queues three writes in order: a credit invoice s1, a pay for invoice 999, and a cash invoice
    // s2. Invoice 999 doesn't exist because the server numbers invoices upward from 1001, so it
    // answers that pay with 404.
    call("request", "POST", "/api/mobile/invoices", String.format(INVOICE, "s1", "credit"));
    call("request", "POST", "/api/mobile/invoices/999/action", "{\"action\":\"pay\",\"requestKey\":\"bad\"}");
    call("request", "POST", "/api/mobile/invoices", String.format(INVOICE, "s2", "cash"));
    // Still down: the first entry fails to connect, and it and all after it stay.
    assertEquals("resolve {\"sent\":0,\"remain\":3}", call("syncOffline"));
    api.listen();
    down = false;
    // The count is taken before the sync, so the check below holds whatever other tests created on
    // the shared server.
    int made = api.invoicesCreated();
    // sent 2, remain 1: the pay that got 404 stays queued, yet s2 after it is still sent. A server
    // error therefore doesn't stop the replay, while a failure to connect does.
    assertEquals("resolve {\"sent\":2,\"remain\":1}", call("syncOffline"));
    assertEquals(made + 2, api.invoicesCreated());
    // Reads the queue straight from storage. switchOwner selects the owner's partition, keyed by
    // the id|slug|email string that login resolves as owner.
    OfflineCache stored = new OfflineCache(activity);
    stored.switchOwner("1|sabaidee-mart|owner@sabaidee.example");
    JSONObject kept = stored.pendingQueue().getJSONObject(0);
    assertEquals("/api/mobile/invoices/999/action", kept.getString("path"));
    // The kept entry carries a non-empty error from its failed attempt.
    assertFalse(kept.getString("error").isEmpty());
    // A replay of a write that already reached the server is not made twice.
    call("request", "POST", "/api/mobile/invoices", String.format(INVOICE, "s1", "credit"));
    // The s1 body is sent again online. The server finds its clientRef and answers with the
    // existing invoice, so the count stays at made + 2.
    assertEquals(made + 2, api.invoicesCreated());
  }

  @Test
  public void aWriteQueuedWhileASyncRunsIsKept() throws Exception {
    login("owner");
    apiDown();
    call("request", "POST", "/api/mobile/invoices", String.format(INVOICE, "q1", "cash"));
    // The sync's connection is held open until a second write has been queued offline.
    try (ServerSocket listener = new ServerSocket(443, 1, InetAddress.getByName("127.0.0.1"))) {
      CompletableFuture<String> sync = KvatExample.invoke(module, "syncOffline", new JSONArray());
      try (Socket held = listener.accept()) {
        // The listener is closed right after the accept, so new connections are refused and the
        // write below goes to the queue instead of the network.
        listener.close();
        assertEquals("resolve {\"_queued\":2}", call("request", "POST", "/api/mobile/invoices", String.format(INVOICE, "q2", "cash")));
      }
      // After the held socket closes, the sync fails on its first entry, which gives sent 0.
      // remain 2 shows that the write added during the sync was not lost when the sync stored what
      // was left.
      KvatExample.await(sync);
      assertEquals("resolve {\"sent\":0,\"remain\":2}", sync.getNow("pending"));
    }
    assertEquals("resolve 2", call("offlinePending"));
  }

  @Test
  public void workReceiptIsKeptAcrossARestart() throws Exception {
    // workSave resolves false for text that isn't JSON. That call leaves the saved receipt
    // unchanged, as workLoad shows after the restart.
    assertEquals("resolve true", call("workSave", "{\"items\":[1,2]}"));
    assertEquals("resolve false", call("workSave", "not json"));
    // Tears the activity fully down and drops the app's reactHost. The launch call below then
    // builds a new host, context and module.
    controller.pause().stop().destroy();
    ((App) activity.getApplication()).reactHost = null;
    launch();
    assertEquals("resolve {\"items\":[1,2]}", call("workLoad"));
    // workClear resolves with no value, which call reports as done. workLoad resolves null
    // afterwards.
    assertEquals("done", call("workClear"));
    assertEquals("resolve null", call("workLoad"));
  }
}
