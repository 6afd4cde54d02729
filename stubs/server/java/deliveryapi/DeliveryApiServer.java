// Stands in for the delivery API server (https://delivery-api.example/api/v1), which can't be had here:
// a small working replacement that serves every CMSService endpoint from in-memory state seeded from
// stubs/server/seed.json. Tests and the start run it in-process on a free 127.0.0.1 port.
package deliveryapi;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Order states: 0 new, 1 started (both listed by /Orders/Get), 2 delivered, 3 not delivered.
 * An order's "driver_id" is null while unassigned. The seed is read from the system property
 * "odriver.seed", else stubs/server/seed.json under the working directory, else /seed.json on
 * the class path.
 */
public final class DeliveryApiServer {
    public static final int NEW = 0, STARTED = 1, DELIVERED = 2, NOT_DELIVERED = 3;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Object LOCK = new Object();
    private static HttpServer server;
    private static String url, logoUrl;
    private static byte[] logo;

    private static JsonObject driver, brand;
    private static JsonArray orders, inbox, reasons;
    private static float androidVersion;
    private static final Set<String> sessions = new HashSet<>();
    private static final List<String[]> locations = new ArrayList<>();
    private static final List<String[]> emergencies = new ArrayList<>();
    private static String status, statusLat, statusLng, devicePlatform, deviceSandbox, deviceId, deviceToken;

    private record Reply(int code, String status, String message, JsonObject response, String session) {}

    private DeliveryApiServer() {}

    /**
     * Starts the server once per class loader (each Robolectric sandbox loads its own), points
     * "odriver.api" at it on every call and returns its base URL.
     */
    public static synchronized String start() {
        if (server != null) {
            System.setProperty("odriver.api", url);
            return url;
        }
        try {
            reset();
            BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            int[] green = new int[48 * 48];
            Arrays.fill(green, 0x2E7D32);
            img.setRGB(0, 0, 48, 48, green, 0, 48);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            logo = png.toByteArray();
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "delivery-api");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", DeliveryApiServer::handle);
            s.start();
            String root = "http://127.0.0.1:" + s.getAddress().getPort();
            logoUrl = root + "/logo.png";
            url = root + "/api/v1";
            server = s;
            System.setProperty("odriver.api", url);
            return url;
        } catch (IOException e) {
            throw new IllegalStateException("delivery API stand-in did not start", e);
        }
    }

    /** Reloads the seed; all sessions and the driver's reports are dropped. */
    public static void reset() {
        synchronized (LOCK) {
            JsonObject seed = readSeed();
            driver = seed.getAsJsonObject("driver");
            brand = seed.getAsJsonObject("brand");
            orders = seed.getAsJsonArray("orders");
            inbox = seed.getAsJsonArray("inbox");
            reasons = seed.getAsJsonArray("reasons");
            androidVersion = seed.getAsJsonObject("config").get("android_version").getAsFloat();
            sessions.clear();
            locations.clear();
            emergencies.clear();
            status = statusLat = statusLng = devicePlatform = deviceSandbox = deviceId = deviceToken = null;
        }
    }

    private static JsonObject readSeed() {
        Path file = Path.of(System.getProperty("odriver.seed", "stubs/server/seed.json"));
        try (InputStream in = Files.exists(file) ? Files.newInputStream(file)
                : DeliveryApiServer.class.getResourceAsStream("/seed.json")) {
            if (in == null) throw new IllegalStateException("seed.json not found (" + file.toAbsolutePath() + ")");
            try (Reader r = new InputStreamReader(in, UTF_8)) {
                return JsonParser.parseReader(r).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
    }

    // ---- read access for tests ----
    public static void setAndroidVersion(float v) { synchronized (LOCK) { androidVersion = v; } }
    public static boolean isSession(String s) { synchronized (LOCK) { return sessions.contains(s); } }
    public static int driverId() { synchronized (LOCK) { return driver.get("id").getAsInt(); } }
    public static String driverName() { synchronized (LOCK) { return driver.get("name").getAsString(); } }
    /** Last /Tools/StatusDriver: status as sent ("1" on call, "0" off), null before any. */
    public static String driverStatus() { synchronized (LOCK) { return status; } }
    /** {x-lat, x-lng} sent with the last /Tools/StatusDriver. */
    public static String[] statusLocation() { synchronized (LOCK) { return new String[] {statusLat, statusLng}; } }
    /** {lat, lng} of the last /User/Location, null before any. */
    public static String[] lastLocation() { synchronized (LOCK) { return locations.isEmpty() ? null : locations.get(locations.size() - 1).clone(); } }
    public static int locationReports() { synchronized (LOCK) { return locations.size(); } }
    public static String deviceToken() { synchronized (LOCK) { return deviceToken; } }
    /** {platform, sandbox, device_id, token} of the last /Auth/Device. */
    public static String[] device() { synchronized (LOCK) { return new String[] {devicePlatform, deviceSandbox, deviceId, deviceToken}; } }
    /** Each emergency as {reason_id, x-lat, x-lng, time}. */
    public static List<String[]> emergencies() { synchronized (LOCK) { return new ArrayList<>(emergencies); } }
    /** The order's state (NEW, STARTED, DELIVERED, NOT_DELIVERED), -1 for an unknown id. */
    public static int orderStatus(int id) { synchronized (LOCK) { JsonObject o = find("id", "" + id); return o == null ? -1 : o.get("status").getAsInt(); } }
    /** The order's driver id, 0 when unassigned or unknown. */
    public static int orderDriver(int id) { synchronized (LOCK) { JsonObject o = find("id", "" + id); return o == null ? 0 : driverOf(o); } }
    /** A copy of the order's whole state (with driver_id, delivered_at, delivered_lat/lng, reason_id), or null. */
    public static JsonObject order(int id) { synchronized (LOCK) { JsonObject o = find("id", "" + id); return o == null ? null : o.deepCopy(); } }
    /** A copy of the driver's inbox: {id, message, created_at, read}. */
    public static JsonArray inbox() { synchronized (LOCK) { return inbox.deepCopy(); } }

    // ---- serving ----
    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/logo.png")) {
                write(ex, 200, "image/png", logo);
                return;
            }
            Reply r;
            // Sign-in takes its credentials only from a POST form body; every other endpoint is a GET.
            boolean login = path.equals("/api/v1/Auth/Login");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (login) {
                q.remove("username");
                q.remove("password");
                q.putAll(query(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
            }
            if (!(login ? "POST" : "GET").equals(ex.getRequestMethod())) r = err(405, "Method not allowed");
            else if (!path.startsWith("/api/v1/")) r = err(404, "Not found");
            else synchronized (LOCK) { r = answer(path.substring("/api/v1".length()), q); }
            JsonObject meta = obj("status", r.status());
            if (r.message() != null) meta.addProperty("message", r.message());
            if (r.session() != null) ex.getResponseHeaders().set("x-session", r.session());
            write(ex, r.code(), "application/json; charset=utf-8", GSON.toJson(obj("meta", meta, "response", r.response())).getBytes(UTF_8));
        } catch (RuntimeException e) {
            write(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void write(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
        }
        return q;
    }

    private static Reply ok(JsonObject response) { return new Reply(200, "OK", null, response, null); }
    private static Reply ok() { return ok(new JsonObject()); }
    private static Reply err(int code, String message) { return new Reply(code, "ERROR", message, new JsonObject(), null); }
    private static Reply refuse(String message) { return err(200, message); }

    private static Reply answer(String ep, Map<String, String> q) {
        if (ep.equals("/Tools/Config")) return ok(obj("android_version", androidVersion));
        if (ep.equals("/Auth/Login")) {
            if (!str(driver, "username").equals(q.get("username")) || !str(driver, "password").equals(q.get("password")))
                return refuse("Wrong username or password");
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.add(session);
            JsonObject b = brand.deepCopy();
            b.addProperty("logo", logoUrl);
            return new Reply(200, "OK", null, obj("user", pick(driver, "id", "name", "username", "phone", "omega_emp_id"), "brand", b), session);
        }
        boolean known = sessions.contains(q.get("x-session"));
        if (ep.equals("/Auth/CheckSessionStatus"))
            return ok(known ? obj("session", 1) : obj("session", 0, "message", "Your session has expired, please sign in again"));
        if (!known) return err(401, "Your session has expired, please sign in again");
        int me = driver.get("id").getAsInt();
        String now = LocalDateTime.now().format(TIME);
        JsonArray list = new JsonArray();
        switch (ep) {
            case "/Auth/Logout":
                sessions.remove(q.get("x-session"));
                return ok();
            case "/Auth/Device":
                devicePlatform = q.get("platform");
                deviceSandbox = q.get("sandbox");
                deviceId = q.get("device_id");
                deviceToken = q.get("token");
                return ok();
            case "/Auth/Email": {
                String name = q.getOrDefault("email", "").trim();
                if (name.isEmpty()) return refuse("Name is required");
                driver.addProperty("name", name);
                return ok();
            }
            case "/Orders/Get":
                for (JsonElement e : orders) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    if (driverOf(o) != me || o.get("status").getAsInt() > STARTED) continue;
                    for (String k : new String[] {"driver_id", "delivered_at", "reason_id"}) o.remove(k);
                    list.add(o);
                }
                return ok(obj("orders", list));
            case "/Orders/Start":
            case "/Orders/Delivered":
            case "/Orders/NotDelivered": {
                JsonObject o = find("id", q.get("order_id"));
                if (o == null || driverOf(o) != me || o.get("status").getAsInt() > STARTED) return refuse("Order not found");
                if (ep.equals("/Orders/Start")) {
                    o.addProperty("status", STARTED);
                } else if (ep.equals("/Orders/Delivered")) {
                    o.addProperty("status", DELIVERED);
                    o.addProperty("delivered_at", now);
                    o.addProperty("delivered_lat", q.get("lat"));
                    o.addProperty("delivered_lng", q.get("lng"));
                } else {
                    if (reason("notdelivered", q.get("reason_id")) == null) return refuse("Unknown reason");
                    o.addProperty("status", NOT_DELIVERED);
                    o.addProperty("reason_id", Integer.parseInt(q.get("reason_id")));
                    o.addProperty("delivered_at", now);
                }
                return ok();
            }
            case "/Orders/AssignOrder":
            case "/Orders/AssignOrderByBarcode": {
                JsonObject o = ep.endsWith("Barcode") ? find("invoicenumber", q.get("invoicenumber")) : find("id", q.get("code"));
                if (o == null) return ok(obj("status", "ERROR", "message", "Order not found"));
                if (driverOf(o) != 0) return ok(obj("status", "ERROR", "message", "Order already taken"));
                o.addProperty("driver_id", me);
                return ok(obj("status", "OK"));
            }
            case "/Orders/OrdersDeliveredByDriver": {
                double total = 0;
                for (JsonElement e : orders) {
                    JsonObject o = e.getAsJsonObject();
                    if (driverOf(o) != me || o.get("status").getAsInt() != DELIVERED) continue;
                    JsonObject row = pick(o, "invoicenumber", "payment_type", "price");
                    row.add("date", obj("date", o.get("delivered_at")));
                    list.add(row);
                    total += o.get("price").getAsDouble();
                }
                return ok(obj("orders", list, "orders_count", list.size(), "total", (float) total));
            }
            case "/Inbox/Get":
                return ok(obj("inboxes", inbox.deepCopy()));
            case "/Inbox/Read":
                for (JsonElement e : inbox) e.getAsJsonObject().addProperty("read", 1);
                return ok();
            case "/Inbox/Delete":
                for (Iterator<JsonElement> it = inbox.iterator(); it.hasNext(); ) {
                    if (str(it.next().getAsJsonObject(), "id").equals(q.get("id"))) {
                        it.remove();
                        return ok();
                    }
                }
                return refuse("Message not found");
            case "/Tools/getReasons":
                for (JsonElement e : reasons)
                    if (str(e.getAsJsonObject(), "type").equals(q.get("type"))) list.add(pick(e.getAsJsonObject(), "id", "label"));
                return ok(obj("reasons", list));
            case "/Tools/StatusDriver":
                status = q.get("status");
                statusLat = q.get("x-lat");
                statusLng = q.get("x-lng");
                return ok();
            case "/User/Location":
                locations.add(new String[] {q.get("lat"), q.get("lng")});
                return ok();
            case "/Tools/Emergency":
                if (reason("emergency", q.get("reason_id")) == null) return refuse("Unknown reason");
                emergencies.add(new String[] {q.get("reason_id"), q.get("x-lat"), q.get("x-lng"), now});
                return ok();
            default:
                return err(404, "Unknown endpoint " + ep);
        }
    }

    /** A JSON object from key, value pairs (values: JsonElement, Number, String or null). */
    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement e ? e : v instanceof Number n ? new JsonPrimitive(n)
                    : v == null ? JsonNull.INSTANCE : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.add(k, from.get(k));
        return o;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int driverOf(JsonObject o) {
        JsonElement e = o.get("driver_id");
        return e == null || e.isJsonNull() ? 0 : e.getAsInt();
    }

    private static JsonObject find(String key, String value) {
        for (JsonElement e : orders) if (str(e.getAsJsonObject(), key).equals(value)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject reason(String type, String id) {
        for (JsonElement e : reasons) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "type").equals(type) && str(o, "id").equals(id)) return o;
        }
        return null;
    }
}
