// Stand-in for the KVAT API server (https://mobile-api.example), which can't be had.
// Serves the calls the app makes over HTTPS on 127.0.0.1:443, from in-memory state seeded by
// data.json. keystore.jks (made by stubs/setup.sh) and an optional update.apk sit beside it.
package api;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.Period;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiStandIn {
  public static final ZoneId ZONE = ZoneId.of("Asia/Vientiane");
  public static final String HOST = "mobile-api.example", PREFIX = "/api/mobile/";
  private static final Set<String> COUNTED = Set.of("paid", "unpaid"); // not void, not refunded

  /** An error answer: {error, code?} with an HTTP status. */
  static final class Fail extends RuntimeException {
    final int status; final String code;
    Fail(int status, String error) { this(status, error, null); }
    Fail(int status, String error, String code) { super(error); this.status = status; this.code = code; }
  }

  private record Reply(int status, String type, byte[] body) {}

  private final Path dir;
  public final JSONObject data;
  private final Map<String, JSONObject> users = new HashMap<>(), products = new HashMap<>(),
      tokens = new HashMap<>(), invoices = new LinkedHashMap<>(), byRequestKey = new HashMap<>();
  private final Map<String, String> byClientRef = new HashMap<>();
  private final List<String> requests = new ArrayList<>();
  private final SecureRandom random = new SecureRandom();
  private int nextId = 1001, created, applied;
  private HttpsServer server;
  private ExecutorService pool;

  private ApiStandIn(Path dataFile) throws Exception {
    dir = dataFile.toAbsolutePath().getParent();
    data = new JSONObject(Files.readString(dataFile, UTF_8));
    for (JSONObject u : list(data, "users")) users.put(u.getString("email").toLowerCase(Locale.ROOT), u);
    for (JSONObject p : list(data, "products")) products.put(p.getString("id"), p);
    JSONObject owner = list(data, "users").get(0);
    for (JSONObject seed : list(data, "invoices")) {
      JSONObject inv = createInvoice(owner, seed);
      if (seed.has("status")) inv.put("status", seed.getString("status"));
    }
  }

  /** Starts the server on 127.0.0.1:443 with state seeded from dataFile (keystore.jks beside it). */
  public static ApiStandIn start(Path dataFile) throws Exception {
    return new ApiStandIn(dataFile).listen();
  }

  /** Serves this state on 127.0.0.1:443 again after stop(). */
  public ApiStandIn listen() throws Exception {
    ApiStandIn s = this;
    KeyStore ks = KeyStore.getInstance("JKS", "SUN");
    try (InputStream in = Files.newInputStream(s.dir.resolve("keystore.jks"))) { ks.load(in, "changeit".toCharArray()); }
    // SunJSSE explicitly: inside a Robolectric JVM Conscrypt is the first provider.
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
    ssl.init(kmf.getKeyManagers(), new TrustManager[0], new SecureRandom());
    // With Conscrypt ahead of SUN (Robolectric), SunJSSE's first engine would set up its named
    // groups through Conscrypt's "EC" parameters, which fails; so providers ahead of SUN step aside
    // meanwhile. Conscrypt's XDH key pairs don't suit SunJSSE either, hence only NIST curves then.
    synchronized (Security.class) {
      Provider[] all = Security.getProviders();
      int sun = 0;
      while (sun < all.length && !all[sun].getName().equals("SUN")) sun++;
      if (sun == all.length) sun = 0;
      if (sun > 0 && System.getProperty("jdk.tls.namedGroups") == null) System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1,secp521r1");
      for (int i = 0; i < sun; i++) Security.removeProvider(all[i].getName());
      try { ssl.createSSLEngine(); } finally { for (int i = 0; i < sun; i++) Security.insertProviderAt(all[i], i + 1); }
    }
    s.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    s.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    s.pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t; });
    s.server.setExecutor(s.pool);
    s.server.createContext("/", s::handle);
    s.server.start();
    return s;
  }

  /** Starts with stubs/api/data.json, looked up from the current directory. */
  public static ApiStandIn start() throws Exception {
    for (String p : new String[] {"stubs/api/data.json", "api/data.json", "data.json"})
      if (Files.exists(Paths.get(p))) return start(Paths.get(p));
    throw new IOException("data.json not found");
  }

  public void stop() {
    server.stop(0);
    pool.shutdownNow();
  }

  public static void main(String[] args) throws Exception {
    ApiStandIn s = args.length > 0 ? start(Paths.get(args[0])) : start();
    System.out.println("KVAT API stand-in: https://" + HOST + " on 127.0.0.1:443 (" + s.dir + ")");
    Thread.currentThread().join();
  }

  // ---- State for tests ----
  /** Invoices made by POST /invoices (replays and seeds not counted). */
  public synchronized int invoicesCreated() { return created; }
  /** Invoice actions applied (replays not counted). */
  public synchronized int actionsApplied() { return applied; }
  /** All invoices held, seeded ones included. */
  public synchronized int invoiceCount() { return invoices.size(); }
  /** A copy of the invoice, or null. */
  public synchronized JSONObject invoice(String id) { JSONObject i = invoices.get(id); return i == null ? null : copy(i); }
  /** "METHOD /path" of every request so far, in order. */
  public synchronized List<String> requests() { return new ArrayList<>(requests); }
  /** Issues a token for a user as login would (no password check). */
  public synchronized String tokenFor(String email) {
    String t = newToken(); tokens.put(t, users.get(email.toLowerCase(Locale.ROOT))); return t;
  }

  // ---- HTTP ----
  private void handle(HttpExchange ex) throws IOException {
    Reply r;
    try {
      byte[] raw;
      try (InputStream in = ex.getRequestBody()) { raw = in.readAllBytes(); }
      synchronized (this) { r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders(), raw); }
    } catch (Fail f) {
      r = json(f.status, error(f.getMessage(), f.code));
    } catch (Exception e) {
      r = json(500, error("stand-in failure: " + e, null));
    }
    ex.getResponseHeaders().set("Content-Type", r.type);
    ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
    try (OutputStream out = ex.getResponseBody()) { out.write(r.body); }
  }

  private Reply route(String m, String path, Map<String, String> q, Headers h, byte[] raw) throws Exception {
    requests.add(m + " " + path);
    String p = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : "\0";
    String[] s = p.split("/", -1);
    boolean get = m.equals("GET"), post = m.equals("POST");
    boolean inv3 = s.length == 3 && s[0].equals("invoices");
    // The app asks for the version without a token, and downloads the APK with no headers at all.
    if (get && p.equals("version")) return json(200, copy(data.getJSONObject("version")).put("url", "https://" + HOST + PREFIX + "apk"));
    if (get && p.equals("apk")) {
      Path apk = dir.resolve("update.apk");
      if (!Files.isRegularFile(apk)) throw new Fail(404, "no update.apk");
      return new Reply(200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
    }
    boolean known = post && (p.equals("auth/login") || p.equals("invoices") || inv3 && s[2].equals("action"))
        || get && (Set.of("customers", "products", "alerts", "today", "vat").contains(p) || inv3 && s[2].equals("pdf"));
    if (!known) throw new Fail(404, "Not found: " + m + " " + path);
    String vc = h.getFirst("X-App-Version-Code");
    if (vc != null && num(vc) < data.optInt("minVersionCode")) throw new Fail(426, "ກະລຸນາອັບເດດແອັບ (update required)");
    JSONObject body;
    try { body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, UTF_8)); }
    catch (Exception e) { throw new Fail(400, "Body is not a JSON object"); }
    if (p.equals("auth/login")) return json(200, login(body));
    String a = h.getFirst("Authorization");
    JSONObject u = a != null && a.startsWith("Bearer ") ? tokens.get(a.substring(7).trim()) : null;
    if (u == null) throw new Fail(401, "Session expired; please log in again");
    boolean cashier = "cashier".equals(u.optString("role"));
    switch (s[0]) {
      case "customers": return json(200, new JSONObject().put("customers", data.getJSONArray("customers")));
      case "products": {
        JSONArray out = new JSONArray();
        for (JSONObject pr : list(data, "products")) { JSONObject c = copy(pr); if (cashier) c.remove("cost"); out.put(c); }
        return json(200, new JSONObject().put("products", out));
      }
      case "alerts": return json(200, new JSONObject().put("alerts", alerts(q)));
      case "today": return json(200, today(cashier));
      case "vat": return json(200, vat(q.get("ym")));
      default: break;
    }
    if (!inv3) {
      String ref = body.optString("clientRef", "");
      if (!ref.isEmpty() && byClientRef.containsKey(ref)) return json(200, view(invoices.get(byClientRef.get(ref)), cashier));
      JSONObject inv = createInvoice(u, body);
      created++;
      return json(201, view(inv, cashier));
    }
    JSONObject inv = invoices.get(s[1]);
    if (s[2].equals("pdf")) {
      if (cashier) throw new Fail(403, "The cashier role may not download invoice PDFs", "FORBIDDEN");
      if (inv == null) throw new Fail(404, "Invoice not found");
      return new Reply(200, "application/pdf", pdf(inv));
    }
    String key = body.optString("requestKey", "");
    if (!key.isEmpty() && byRequestKey.containsKey(key)) return json(200, view(byRequestKey.get(key), cashier));
    if (inv == null) throw new Fail(404, "Invoice not found");
    JSONObject answer = copy(act(inv, body)); // replays answer this snapshot
    if (!key.isEmpty()) byRequestKey.put(key, answer);
    return json(200, view(answer, cashier));
  }

  // ---- Calls ----
  private JSONObject login(JSONObject b) throws Exception {
    JSONObject u = users.get(b.optString("email").trim().toLowerCase(Locale.ROOT));
    if (u == null || !u.optString("password").equals(b.optString("password")))
      throw new Fail(401, "ອີເມວ ຫຼື ລະຫັດຜ່ານບໍ່ຖືກຕ້ອງ (wrong email or password)");
    if (u.optBoolean("suspended")) throw new Fail(403, "ບັນຊີຖືກລະງັບ (account suspended)", "ACCOUNT_SUSPENDED");
    String t = newToken();
    tokens.put(t, u);
    JSONObject c = data.getJSONObject("company");
    return new JSONObject().put("token", t)
        .put("user", new JSONObject().put("id", u.get("id")).put("email", u.get("email")).put("name", u.opt("name")).put("role", u.get("role")))
        .put("company", new JSONObject().put("slug", c.get("slug")).put("name", c.get("name")));
  }

  /** Builds and stores an invoice from {clientRef, customerId, items[{productId,qty,price,discount}], payment, at?}. */
  private JSONObject createInvoice(JSONObject u, JSONObject b) throws Exception {
    JSONArray in = b.optJSONArray("items"), lines = new JSONArray();
    if (in == null || in.length() == 0) throw new Fail(400, "items are required");
    long sub = 0;
    for (int i = 0; i < in.length(); i++) {
      JSONObject it = in.optJSONObject(i);
      JSONObject p = it == null ? null : products.get(it.optString("productId"));
      if (p == null) throw new Fail(400, "Unknown product in line " + (i + 1));
      double qty = it.optDouble("qty", 1), price = it.has("price") ? it.optDouble("price") : p.getDouble("price");
      double disc = it.optDouble("discount", 0); // an amount in kip off the line
      if (!(qty > 0 && price >= 0 && disc >= 0 && disc <= qty * price)) throw new Fail(400, "Bad qty, price or discount in line " + (i + 1));
      long amount = Math.round(qty * price - disc);
      lines.put(new JSONObject().put("productId", p.get("id")).put("name", p.optString("name")).put("qty", qty)
          .put("price", price).put("discount", disc).put("amount", amount).put("cost", p.optDouble("cost", 0)));
      sub += amount;
    }
    long vat = Math.round(sub * 0.10);
    String payment = method(b.opt("payment"));
    int id = nextId++;
    JSONObject inv = new JSONObject().put("id", id).put("no", "INV-" + id).put("clientRef", b.optString("clientRef", null))
        .put("customerId", b.opt("customerId")).put("userId", u.get("id")).put("items", lines)
        .put("subtotal", sub).put("vat", vat).put("total", sub + vat).put("payment", payment)
        .put("status", payment.equals("credit") ? "unpaid" : "paid")
        .put("at", (b.has("at") ? when(b.getString("at")) : Instant.now()).toString());
    invoices.put(String.valueOf(id), inv);
    if (!b.optString("clientRef", "").isEmpty()) byClientRef.put(b.getString("clientRef"), String.valueOf(id));
    return inv;
  }

  private JSONObject act(JSONObject inv, JSONObject b) throws Exception {
    String st = inv.getString("status"), now = Instant.now().toString();
    switch (b.optString("action")) {
      case "pay":
        if (!st.equals("unpaid")) throw new Fail(409, "Invoice is " + st + ", not unpaid");
        inv.put("status", "paid").put("paidAt", now).put("payment", b.has("method") ? method(b.opt("method")) : "cash");
        break;
      case "refund":
        if (!st.equals("paid")) throw new Fail(409, "Invoice is " + st + ", not paid");
        inv.put("status", "refunded").put("refundedAt", now);
        break;
      case "void":
        if (st.equals("void")) throw new Fail(409, "Invoice is already void");
        inv.put("status", "void").put("voidedAt", now);
        break;
      default: throw new Fail(400, "action must be pay, refund or void");
    }
    applied++;
    return inv;
  }

  private JSONArray alerts(Map<String, String> q) throws Exception {
    Instant since;
    double disc;
    try {
      since = q.containsKey("since") ? OffsetDateTime.parse(q.get("since")).toInstant() : Instant.EPOCH;
      disc = q.containsKey("disc") ? Double.parseDouble(q.get("disc")) : 10;
    } catch (Exception e) { throw new Fail(400, "Bad since or disc"); }
    JSONArray out = new JSONArray();
    for (JSONObject inv : invoices.values()) {
      String id = inv.get("id").toString(), no = inv.getString("no");
      if (Instant.parse(inv.getString("at")).isAfter(since)) {
        JSONArray lines = inv.getJSONArray("items");
        for (int i = 0; i < lines.length(); i++) {
          JSONObject l = lines.getJSONObject(i);
          double qty = l.getDouble("qty"), gross = qty * l.getDouble("price"), cost = qty * l.getDouble("cost");
          String what = no + ": " + l.getString("name") + " x" + fmt(qty);
          if (l.getLong("amount") < Math.round(cost))
            out.put(alert("cost-" + id + "-" + (i + 1), "ຂາຍຕ່ຳກວ່າທຶນ", what + " sold " + fmt(l.getLong("amount")) + " ₭ < cost " + fmt(cost) + " ₭", inv.getString("at")));
          if (gross > 0 && l.getDouble("discount") * 100 / gross > disc)
            out.put(alert("disc-" + id + "-" + (i + 1), "ຫຼຸດລາຄາເກີນເກນ", what + " discount " + fmt(l.getDouble("discount") * 100 / gross) + "% > " + fmt(disc) + "%", inv.getString("at")));
        }
      }
      if (inv.has("voidedAt") && Instant.parse(inv.getString("voidedAt")).isAfter(since))
        out.put(alert("void-" + id, "ຍົກເລີກບິນ", no + " voided · " + fmt(inv.getLong("total")) + " ₭", inv.getString("voidedAt")));
      if (inv.has("refundedAt") && Instant.parse(inv.getString("refundedAt")).isAfter(since))
        out.put(alert("refund-" + id, "ລົບການຮັບເງິນ", no + " refunded · " + fmt(inv.getLong("total")) + " ₭", inv.getString("refundedAt")));
    }
    return out;
  }

  private static JSONObject alert(String id, String title, String detail, String at) throws Exception {
    return new JSONObject().put("id", id).put("severity", "high").put("title", title).put("detail", detail).put("at", at);
  }

  private JSONObject today(boolean cashier) throws Exception {
    LocalDate d = LocalDate.now(ZONE);
    long[] t = day(d), w = day(d.minusDays(7));
    return new JSONObject().put("date", d.toString()).put("sales", t[0]).put("count", t[1]).put("lastWeekSales", w[0])
        .put("profit", cashier ? JSONObject.NULL : (Object) t[2])
        .put("money", new JSONObject().put("cash", t[3]).put("transfer", t[4]).put("credit", t[5]));
  }

  /** {sales (VAT included), count, profit (net of cost, VAT excluded), cash, transfer, credit} of a local day. */
  private long[] day(LocalDate d) throws Exception {
    long[] t = new long[6];
    for (JSONObject inv : invoices.values()) {
      if (!COUNTED.contains(inv.getString("status")) || !Instant.parse(inv.getString("at")).atZone(ZONE).toLocalDate().equals(d)) continue;
      long total = inv.getLong("total");
      t[0] += total;
      t[1]++;
      JSONArray lines = inv.getJSONArray("items");
      for (int i = 0; i < lines.length(); i++)
        t[2] += lines.getJSONObject(i).getLong("amount") - Math.round(lines.getJSONObject(i).getDouble("qty") * lines.getJSONObject(i).getDouble("cost"));
      t[inv.getString("status").equals("unpaid") ? 5 : inv.getString("payment").equals("transfer") ? 4 : inv.getString("payment").equals("credit") ? 5 : 3] += total;
    }
    return t;
  }

  private JSONObject vat(String ym) throws Exception {
    YearMonth month;
    try { month = ym == null ? YearMonth.now(ZONE) : YearMonth.parse(ym); } catch (Exception e) { throw new Fail(400, "ym must be YYYY-MM"); }
    long outVat = 0, sales = 0, inVat = 0, bought = 0, count = 0;
    for (JSONObject inv : invoices.values())
      if (COUNTED.contains(inv.getString("status")) && YearMonth.from(Instant.parse(inv.getString("at")).atZone(ZONE)).equals(month)) {
        outVat += inv.getLong("vat"); sales += inv.getLong("subtotal"); count++;
      }
    for (JSONObject p : list(data, "purchases"))
      if (YearMonth.from(when(p.getString("at")).atZone(ZONE)).equals(month)) { inVat += p.getLong("vat"); bought += p.getLong("amount"); }
    return new JSONObject().put("ym", month.toString()).put("payable", outVat - inVat)
        .put("out", new JSONObject().put("vat", outVat).put("sales", sales).put("count", count))
        .put("in", new JSONObject().put("vat", inVat).put("purchases", bought));
  }

  /** A one-page A4 PDF 1.4 with the invoice as Helvetica text lines. */
  private byte[] pdf(JSONObject inv) throws Exception {
    List<String> t = new ArrayList<>(List.of(data.getJSONObject("company").getString("name") + " - Tax invoice " + inv.getString("no"),
        "Date: " + Instant.parse(inv.getString("at")).atZone(ZONE).toLocalDateTime().withNano(0) + " (Vientiane)",
        "Customer: " + inv.opt("customerId") + "   Payment: " + inv.getString("payment") + "   Status: " + inv.getString("status"), ""));
    JSONArray lines = inv.getJSONArray("items");
    for (int i = 0; i < lines.length() && i < 36; i++) {
      JSONObject l = lines.getJSONObject(i);
      t.add((i + 1) + ". " + l.getString("name") + "  " + fmt(l.getDouble("qty")) + " x " + fmt(l.getDouble("price"))
          + (l.getDouble("discount") > 0 ? " - " + fmt(l.getDouble("discount")) : "") + " = " + fmt(l.getLong("amount")) + " LAK");
    }
    t.addAll(List.of("", "Subtotal: " + fmt(inv.getLong("subtotal")) + " LAK", "VAT 10%: " + fmt(inv.getLong("vat")) + " LAK",
        "Total: " + fmt(inv.getLong("total")) + " LAK"));
    StringBuilder c = new StringBuilder("BT\n/F1 12 Tf\n16 TL\n50 790 Td\n");
    for (String line : t) c.append('(').append(line.replaceAll("[^ -~]", "?").replaceAll("([()\\\\])", "\\\\$1")).append(") Tj T*\n");
    c.append("ET");
    String[] obj = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        "<< /Length " + c.length() + " >>\nstream\n" + c + "\nendstream"};
    StringBuilder out = new StringBuilder("%PDF-1.4\n");
    int[] at = new int[obj.length];
    for (int i = 0; i < obj.length; i++) {
      at[i] = out.length(); // all ASCII, so chars are bytes
      out.append(i + 1).append(" 0 obj\n").append(obj[i]).append("\nendobj\n");
    }
    int xref = out.length();
    out.append("xref\n0 ").append(obj.length + 1).append("\n0000000000 65535 f \n");
    for (int o : at) out.append(String.format("%010d 00000 n \n", o));
    out.append("trailer\n<< /Size ").append(obj.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
    return out.toString().getBytes(ISO_8859_1);
  }

  // ---- Helpers ----
  private JSONObject view(JSONObject inv, boolean cashier) throws Exception {
    JSONObject v = copy(inv);
    if (cashier) for (int i = 0; i < v.getJSONArray("items").length(); i++) v.getJSONArray("items").getJSONObject(i).remove("cost");
    return v;
  }

  private static String method(Object pay) {
    String m = pay instanceof JSONObject ? ((JSONObject) pay).optString("method", "cash") : pay == null ? "cash" : pay.toString();
    if (!Set.of("cash", "transfer", "credit").contains(m)) throw new Fail(400, "payment must be cash, transfer or credit");
    return m;
  }

  /** An ISO instant, a yyyy-MM-dd local date, or a period from now (P-7D, -P1M, -PT2H). */
  private static Instant when(String s) {
    if (Character.isDigit(s.charAt(0))) return s.length() == 10 ? LocalDate.parse(s).atStartOfDay(ZONE).toInstant() : Instant.parse(s);
    ZonedDateTime now = ZonedDateTime.now(ZONE);
    return (s.contains("T") ? now.plus(Duration.parse(s)) : now.plus(Period.parse(s))).toInstant();
  }

  private static List<JSONObject> list(JSONObject o, String key) throws Exception {
    List<JSONObject> l = new ArrayList<>();
    JSONArray a = o.optJSONArray(key);
    for (int i = 0; a != null && i < a.length(); i++) l.add(a.getJSONObject(i));
    return l;
  }

  private static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    if (raw != null) for (String kv : raw.split("&")) {
      int i = kv.indexOf('=');
      q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
    }
    return q;
  }

  private static Reply json(int status, JSONObject o) { return new Reply(status, "application/json; charset=UTF-8", o.toString().getBytes(UTF_8)); }
  private static JSONObject error(String error, String code) {
    JSONObject e = new JSONObject();
    try { e.put("error", error).putOpt("code", code); } catch (Exception ignored) { }
    return e;
  }

  private static JSONObject copy(JSONObject o) { try { return new JSONObject(o.toString()); } catch (Exception e) { throw new IllegalStateException(e); } }
  private static int num(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }
  private static String fmt(double d) { return d == Math.rint(d) ? String.format(Locale.US, "%,d", (long) d) : String.format(Locale.US, "%,.2f", d); }
  private String newToken() { byte[] b = new byte[24]; random.nextBytes(b); return java.util.HexFormat.of().formatHex(b); }
}
