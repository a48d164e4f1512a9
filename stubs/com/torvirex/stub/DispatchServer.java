/*
 * Keeps all dispatch state in in-memory maps that start() fills from the seed JSON, then serves
 * HTTPS on the loopback address with a key store found beside that data file. handle() rejects a
 * request with 401 unless the username, password and car number headers all match, maps the path
 * to a message id and passes it to message(), which builds each reply from the shared maps under
 * the object's lock. Every state change goes through changed(), which bumps one version counter
 * and wakes any /region/overview request waiting in regionsOverview(). The public assignOrder,
 * sendMessage, getOrder and getSession methods change or read the same state from outside, so
 * start() must run before any of them.
 */
package com.torvirex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the taxi dispatch server, which cannot be had. An HTTPS server on 127.0.0.1 (JDK
 * com.sun.net.httpserver, certificate in stubs/dispatch-server.p12; clients trust
 * stubs/dispatch-trust.p12) with its state in memory, seeded from stubs/dispatch-data.json:
 * drivers, vehicles, sessions, orders (plot board included), messages, regions and settings.
 * A driver is known by the X-Username, X-Password and X-Car-Number headers of each request.
 * Replies are computed from the requests; order and session data travel as model JSON
 * ({"Model":"Order", attribute: value...}, in "Models"). Any GET below /tiles/ gives a plain
 * placeholder map tile.
 * Run standalone: java -cp target/classes:android-all.jar com.torvirex.stub.DispatchServer [port [data file]]
 */
public class DispatchServer {

    static final String PASSWORD = "dispatch";
    static final List<String> TRANSITIONS = Arrays.asList("12>3", "12>7", "3>4", "3>7", "4>5", "4>7", "5>6");
    static final List<String> ORDER_FIELDS = Arrays.asList("remote_id", "status", "driver", "vehicle",
            "from_address", "to_address", "from_lat", "from_lon", "to_lat", "to_lon", "phone", "timer_passed",
            "seconds_arrive", "minutes_arrive", "has_voucher", "price", "distance", "added_on", "ts");
    static final List<String> SESSION_FIELDS = Arrays.asList("remote_id", "user_id", "vehicle_id", "order_id",
            "queue", "login_status", "in_order", "name", "logged_out");

    private final String mDataFile;
    private HttpsServer mServer;
    private ExecutorService mExecutor;
    private byte[] mTile;

    // state
    private final Map<String, JSONObject> mDrivers = new HashMap<>();   // by username
    private final Map<String, JSONObject> mVehicles = new HashMap<>();  // by car number
    private final Map<Long, JSONObject> mSessions = new HashMap<>();    // active, by driver id
    private final Map<Long, JSONObject> mOrders = new HashMap<>();      // by id
    private final Map<Long, JSONObject> mMessages = new HashMap<>();    // by id, with its "driver"
    private final Map<Long, JSONArray> mMessageLogs = new HashMap<>();  // by driver id
    private final JSONObject mUsers = new JSONObject();
    private JSONArray mRegions;
    private JSONObject mSettings;
    private long mDispatcherId;
    private long mNextId = 1000;
    private long mVersion = 1;
    private volatile boolean mDeflateRegions;

    public DispatchServer() {
        this("stubs/dispatch-data.json");
    }

    public DispatchServer(String dataFile) {
        mDataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        DispatchServer s = args.length > 1 ? new DispatchServer(args[1]) : new DispatchServer();
        System.out.println("Dispatch stand-in on https://127.0.0.1:" + s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443));
    }

    /**
     * Loads the seed data and starts serving; port 0 takes a free port. Returns the port.
     */
    public synchronized int start(int port) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(mDataFile)), StandardCharsets.UTF_8));
        mSettings = data.getJSONObject("settings");
        mRegions = data.getJSONArray("regions");
        for (JSONObject u : each(data.getJSONArray("users")))
            mUsers.put(u.getString("id"), new JSONObject().put("name", u.getString("name")));
        mDispatcherId = data.getJSONArray("users").getJSONObject(0).getLong("id");
        for (JSONObject d : each(data.getJSONArray("drivers"))) {
            mDrivers.put(d.getString("username"), d);
            mUsers.put(d.getString("id"), new JSONObject().put("name", d.getString("name")));
        }
        for (JSONObject v : each(data.getJSONArray("vehicles")))
            mVehicles.put(v.getString("carNumber"), v);
        for (JSONObject o : each(data.getJSONArray("orders")))
            mOrders.put(o.getLong("remote_id"), o);
        for (JSONObject m : each(data.getJSONArray("messages")))
            addMessage(mDrivers.get(m.getString("to")), m.getLong("added_by"), m.optString("title"), m.getString("text"), 0, stamp());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 256; x++)
            for (int y = 0; y < 256; y++)
                img.setRGB(x, y, 0xE0E0D0);
        ImageIO.write(img, "png", png);
        mTile = png.toByteArray();

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get(mDataFile).resolveSibling("dispatch-server.p12").toFile())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    /**
     * Sends the /region/overview replies deflated (Content-Encoding: deflate), which the app
     * accepts.
     */
    public void deflateRegions(boolean on) {
        mDeflateRegions = on;
    }

    /**
     * Offers the order to the driver (status 12): the next sync brings it to the app.
     */
    public synchronized void assignOrder(long orderId, String username) throws JSONException {
        JSONObject d = mDrivers.get(username), o = mOrders.get(orderId), s = mSessions.get(d.getLong("id"));
        o.put("driver", d.getLong("id")).put("vehicle", s.getLong("vehicle_id")).put("status", 12).put("ts", now() / 1000);
        s.put("order_id", orderId);
        changed();
    }

    /**
     * A message from dispatch to the driver; the app gets it with its next message sync.
     */
    public synchronized long sendMessage(String username, String text) throws JSONException {
        return addMessage(mDrivers.get(username), mDispatcherId, "", text, 0, stamp());
    }

    /**
     * The order's model JSON as the server holds it.
     */
    public synchronized JSONObject getOrder(long orderId) throws JSONException {
        return model("Order", mOrders.get(orderId), ORDER_FIELDS);
    }

    /**
     * The driver's active session as model JSON, or null.
     */
    public synchronized JSONObject getSession(String username) throws JSONException {
        JSONObject s = mSessions.get(mDrivers.get(username).getLong("id"));
        return s == null ? null : model("Session", s, SESSION_FIELDS);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/tiles/")) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                send(ex, 200, mTile);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            JSONObject driver = mDrivers.get(ex.getRequestHeaders().getFirst("X-Username"));
            if (driver != null && !driver.getString("password").equals(ex.getRequestHeaders().getFirst("X-Password")))
                driver = null;
            JSONObject vehicle = mVehicles.get(ex.getRequestHeaders().getFirst("X-Car-Number"));
            String host = "https://" + ex.getRequestHeaders().getFirst("Host");
            Object reply;
            if (driver == null || vehicle == null) {
                send(ex, 401, new JSONObject().put("Error", "Wrong user name or password").toString().getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.equals("/sync/")) {
                JSONArray out = new JSONArray();
                for (JSONObject msg : each(new JSONArray(body))) {
                    JSONObject r = message(msg.optString("MessageId"), msg, driver, vehicle, host);
                    if (msg.has("_X_Rq_Id"))
                        r.put("_X_Rq_Id", msg.get("_X_Rq_Id"));
                    out.put(r);
                }
                reply = out.put(message("RegionsOverview", null, driver, vehicle, host));
            } else if (path.equals("/region/overview")) {
                reply = regionsOverview(ex, driver);
                if (mDeflateRegions) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (OutputStream z = new DeflaterOutputStream(out)) {
                        z.write(reply.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    ex.getResponseHeaders().set("Content-Encoding", "deflate");
                    send(ex, 200, out.toByteArray());
                    return;
                }
            } else {
                JSONObject msg = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                Matcher m = Pattern.compile("/order/(\\d+)/statusv2").matcher(path);
                String id = m.matches() ? "OrderStatus" : path.equals("/user/status") ? msg.optString("MessageId")
                        : path.equals("/user/updateLocation") ? "UpdateLocation" : path.equals("/plot/") ? "Plot"
                        : path.equals("/order") ? "Orders" : path.equals("/message/") ? "NewMessage"
                        : path.equals("/message/syncv2") ? "MessageSync" : path.equals("/message/status") ? "MessagesRead"
                        : path.equals("/videochat/") ? "InitiateVideochat" : "";
                if (m.matches())
                    msg.put("OrderId", Long.parseLong(m.group(1)));
                reply = message(id, msg, driver, vehicle, host);
            }
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, ("{\"Error\":" + JSONObject.quote(String.valueOf(e)) + "}").getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws Exception {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private synchronized JSONObject message(String id, JSONObject msg, JSONObject driver, JSONObject vehicle, String host) throws JSONException {
        long driverId = driver.getLong("id");
        JSONObject session = mSessions.get(driverId);
        JSONObject r = new JSONObject().put("MessageId", id);
        switch (id) {
            case "UserLogin":
                if (driver.optBoolean("stopped"))
                    return r.put("UserStopped", "1");
                if (vehicle.optBoolean("stopped"))
                    return r.put("VehicleStopped", "1");
                for (JSONObject s : mSessions.values())
                    if (s.getLong("vehicle_id") == vehicle.getLong("id") && s.getLong("user_id") != driverId)
                        return r.put("VehicleInUse", "1");
                if (session == null || session.getLong("vehicle_id") != vehicle.getLong("id")) {
                    session = new JSONObject().put("remote_id", ++mNextId).put("user_id", driverId)
                            .put("vehicle_id", vehicle.getLong("id")).put("order_id", 0).put("queue", "")
                            .put("login_status", 1).put("in_order", 0).put("name", driver.getString("name"))
                            .put("since", now());
                    mSessions.put(driverId, session);
                    changed();
                }
                return r.put("PhotoUrl", "").put("Name", driver.getString("name"))
                        .put("Id", String.valueOf(driverId)).put("VehicleId", vehicle.getString("id"))
                        .put("NotificationMethod", "1").put("AppTitle", mSettings.optString("AppTitle"))
                        .put("Models", new JSONArray().put(model("Session", session, SESSION_FIELDS)));
            case "UserOnlineStatusV2": {
                JSONObject in = find(msg, "Session");
                if (session == null)
                    return r.put("Accepted", false);
                boolean accepted = in != null && session.getInt("in_order") != 1
                        && (in.optInt("login_status") == 1 || in.optInt("login_status") == 2);
                if (accepted) {
                    session.put("login_status", in.getInt("login_status"));
                    changed();
                }
                return r.put("Accepted", accepted).put("Models", new JSONArray().put(model("Session", session, SESSION_FIELDS)));
            }
            case "UpdateLocation": {
                if (msg.has("Latitude") && session != null) {
                    vehicle(session.getLong("vehicle_id")).put("lat", msg.getDouble("Latitude")).put("lon", msg.getDouble("Longitude"));
                    changed();
                }
                JSONObject settings = new JSONObject(mSettings.toString())
                        .put("TileProviderURL", host + "/tiles/").put("RoutingURL", host + "/route/v1/driving/");
                r.put("Flag", msg.has("Latitude") ? "0" : "1").put("Settings", settings).put("NotificationMethod", "1");
                StringBuilder ds = new StringBuilder();
                for (JSONObject s : mSessions.values())
                    if (s != session) {
                        JSONObject v = vehicle(s.getLong("vehicle_id"));
                        ds.append(ds.length() == 0 ? "vehicle_location:" : ";").append(v.getLong("id")).append(',')
                                .append(v.getString("carNumber")).append(',').append(v.getDouble("lat")).append(',')
                                .append(v.getDouble("lon")).append(',').append(s.getInt("login_status")).append(',')
                                .append(s.getInt("in_order"));
                    }
                if (ds.length() > 0)
                    r.put("DataSync", ds.toString());
                JSONArray models = new JSONArray();
                if (session != null)
                    models.put(model("Session", session, SESSION_FIELDS));
                List<String> requested = Arrays.asList(msg.optString("RequestedOrderIds").split(","));
                for (JSONObject o : mOrders.values())
                    if (o.optLong("driver") == driverId && (o.getInt("status") != 6 && o.getInt("status") != 7
                            || requested.contains(o.getString("remote_id"))))
                        models.put(model("Order", o, ORDER_FIELDS));
                return r.put("Models", models);
            }
            case "Plot": {
                JSONArray items = new JSONArray();
                for (JSONObject o : mOrders.values()) {
                    boolean mine = o.optLong("driver") == driverId;
                    if (o.optBoolean("plot") && (o.optLong("driver") == 0 && o.getInt("status") == 12
                            || mine && o.getInt("status") != 6 && o.getInt("status") != 7))
                        items.put(new JSONObject().put("id", o.getLong("remote_id")).put("status", o.getInt("status"))
                                .put("d_name", region(o.getDouble("from_lat"), o.getDouble("from_lon")).getString("name"))
                                .put("is_mine", mine ? "1" : "0").put("added_on", o.getString("added_on"))
                                .put("startAddress", address(o, "from", 2 * o.getLong("remote_id")))
                                .put("endAddress", address(o, "to", 2 * o.getLong("remote_id") + 1)));
                }
                return r.put("items", items);
            }
            case "Orders": {
                JSONArray orders = new JSONArray();
                for (JSONObject o : mOrders.values())
                    if (o.optLong("driver") == driverId)
                        orders.put(model("Order", o, ORDER_FIELDS));
                return r.put("Orders", orders);
            }
            case "OrderStatus": {
                JSONObject o = mOrders.get(msg.getLong("OrderId"));
                if (o == null || session == null)
                    return r.put("Accepted", false);
                return r.put("Accepted", commitOrder(msg, o, driverId, session)).put("Models", new JSONArray()
                        .put(model("Order", o, ORDER_FIELDS)).put(model("Session", session, SESSION_FIELDS)));
            }
            case "NewMessage": {
                String title = msg.optLong("OrderId", -1) > 0 ? "№ " + msg.getLong("OrderId") : "";
                r.put("MessageRemoteId", addMessage(driver, driverId, title, msg.optString("Text"), 3,
                        msg.optString("SentOn", stamp())));
                return msg.has("Media") ? r.put("UUID", UUID.randomUUID().toString()) : r;
            }
            case "MessageSync": {
                JSONArray log = mMessageLogs.containsKey(driverId) ? mMessageLogs.get(driverId) : new JSONArray();
                JSONArray entries = new JSONArray();
                for (int i = msg.optInt("MyVersion"); i < log.length(); i++)
                    entries.put(log.get(i));
                return r.put("Log", new JSONObject().put("Message", new JSONObject().put("LastVersion", log.length())
                        .put("Entries", entries))).put("Users", mUsers);
            }
            case "MessagesRead": {
                int n = 0;
                for (String s : msg.optString("TargetMessageIds").split(",")) {
                    JSONObject m = s.isEmpty() ? null : mMessages.get(Long.parseLong(s));
                    if (m != null && m.getLong("driver") == driverId) {
                        m.put("status", 3).put("read_on", stamp());
                        log(driverId, 2, m, new JSONObject().put("status", 3).put("read_on", m.getString("read_on")));
                        n++;
                    }
                }
                return r.put("Count", n);
            }
            case "InitiateVideochat": {
                JSONArray participants = new JSONArray();
                for (String p : msg.optString("Participants").split(","))
                    if (mVehicles.containsKey(p.trim()))
                        participants.put(p.trim());
                return r.put("VCChannelName", mSettings.optString("VCChannelName") + "-" + driverId)
                        .put("Participants", participants);
            }
            case "RegionsOverview": {
                JSONArray data = new JSONArray();
                for (JSONObject reg : each(mRegions)) {
                    StringBuilder vs = new StringBuilder();
                    int n = 0;
                    for (JSONObject s : mSessions.values()) {
                        JSONObject v = vehicle(s.getLong("vehicle_id"));
                        if (region(v.getDouble("lat"), v.getDouble("lon")) != reg)
                            continue;
                        JSONObject d = null;
                        for (JSONObject x : mDrivers.values())
                            if (x.getLong("id") == s.getLong("user_id"))
                                d = x;
                        vs.append(n++ == 0 ? "" : ";").append(v.getLong("id")).append(',').append(v.getString("brand"))
                                .append(',').append(v.getString("carNumber")).append(",0,").append(s.getInt("login_status"))
                                .append(',').append(s.getInt("in_order")).append(',').append((now() - s.getLong("since")) / 1000)
                                .append(',').append(d.getLong("id")).append(',').append(d.getString("name"));
                    }
                    data.put(new JSONObject().put("id", reg.getString("id")).put("name", reg.getString("name"))
                            .put("type", reg.getString("type")).put("num_vehicles", String.valueOf(n)).put("vehicles", vs.toString()));
                }
                return r.put("data", data);
            }
            default:
                return r.put("Error", "Unknown message");
        }
    }

    /**
     * Applies the driver's change of the order: taking it from the board or accepting an offer
     * (minutes_arrive, to status 3), then one step of 3 > 4 > 5 > 6, or cancelling (7).
     */
    private boolean commitOrder(JSONObject msg, JSONObject o, long driverId, JSONObject session) throws JSONException {
        JSONObject in = find(msg, "Order");
        if (in == null)
            return false;
        int cur = o.getInt("status"), next = in.has("status") ? in.getInt("status") : cur;
        if (o.optBoolean("plot") && o.optLong("driver") == 0 && cur == 12 && session.getInt("in_order") != 1)
            o.put("driver", driverId).put("vehicle", session.getLong("vehicle_id"));
        if (o.optLong("driver") != driverId)
            return false;
        if (cur == 12 && next == 12 && in.has("minutes_arrive"))
            next = 3;
        if (next != cur && !TRANSITIONS.contains(cur + ">" + next))
            return false;
        o.put("status", next).put("ts", now() / 1000);
        for (String k : new String[]{"minutes_arrive", "price", "distance", "has_voucher", "timer_passed"})
            if (in.has(k))
                o.put(k, in.get(k));
        if (in.has("minutes_arrive"))
            o.put("seconds_arrive", 60 * in.getInt("minutes_arrive"));
        if (msg.has("ReceiptImage"))
            o.put("receipt", msg.getString("ReceiptImage"));
        if (next != 12)
            session.put("order_id", next < 6 ? o.getLong("remote_id") : 0).put("in_order", next < 6 ? 1 : 0);
        changed();
        return true;
    }

    /**
     * Answers at once when the client's dataset versions are old, else when they change (or
     * after 10 s).
     */
    private synchronized JSONObject regionsOverview(HttpExchange ex, JSONObject driver) throws Exception {
        String mine = ex.getRequestHeaders().getFirst("X-Versioning-My-Versions");
        long until = now() + 10000;
        while (versions().equals(mine) && now() < until)
            wait(until - now());
        ex.getResponseHeaders().set("X-Versioning-Dataset-Versions", versions());
        return message("RegionsOverview", null, driver, null, null);
    }

    private String versions() {
        return "driver_session=" + mVersion + ";region_vehicles=" + mVersion;
    }

    private void changed() {
        mVersion++;
        notifyAll();
    }

    private long addMessage(JSONObject driver, long addedBy, String title, String text, int status, String sentOn) throws JSONException {
        long id = ++mNextId;
        JSONObject m = new JSONObject().put("driver", driver.getLong("id")).put("remote_id", id);
        JSONObject val = new JSONObject().put("added_by", addedBy).put("title", title).put("text", text)
                .put("status", status).put("sent_on", sentOn);
        if (status == 3)
            val.put("read_on", sentOn);
        mMessages.put(id, m.put("status", status));
        log(driver.getLong("id"), 1, m, val);
        return id;
    }

    private void log(long driverId, int operation, JSONObject message, JSONObject val) throws JSONException {
        if (!mMessageLogs.containsKey(driverId))
            mMessageLogs.put(driverId, new JSONArray());
        mMessageLogs.get(driverId).put(new JSONObject().put("Operations", new JSONArray().put(new JSONObject()
                .put("Inf", new JSONObject().put("operation", operation).put("message_id", message.getString("remote_id")))
                .put("Val", val))));
    }

    private JSONObject vehicle(long id) {
        for (JSONObject v : mVehicles.values())
            if (v.optLong("id") == id)
                return v;
        return null;
    }

    /**
     * The region whose centre is nearest.
     */
    private JSONObject region(double lat, double lon) throws JSONException {
        JSONObject best = null;
        double bestD = Double.MAX_VALUE;
        for (JSONObject r : each(mRegions)) {
            double d = Math.pow(r.getDouble("lat") - lat, 2) + Math.pow(r.getDouble("lon") - lon, 2);
            if (d < bestD) {
                best = r;
                bestD = d;
            }
        }
        return best;
    }

    private static JSONObject address(JSONObject o, String prefix, long id) throws JSONException {
        return new JSONObject().put("id", id).put("text", o.getString(prefix + "_address"))
                .put("latitude", o.getString(prefix + "_lat")).put("longitude", o.getString(prefix + "_lon"));
    }

    private static JSONObject find(JSONObject msg, String model) throws JSONException {
        for (JSONObject m : each(msg.optJSONArray("Models")))
            if (model.equals(m.optString("Model")))
                return m;
        return null;
    }

    private static JSONObject model(String name, JSONObject state, List<String> fields) throws JSONException {
        JSONObject m = new JSONObject().put("Model", name);
        for (Iterator<String> it = state.keys(); it.hasNext(); ) {
            String k = it.next();
            if (fields.contains(k))
                m.put(k, state.get(k));
        }
        return m;
    }

    private static JSONObject[] each(JSONArray a) throws JSONException {
        JSONObject[] out = new JSONObject[a == null ? 0 : a.length()];
        for (int i = 0; i < out.length; i++)
            out[i] = a.getJSONObject(i);
        return out;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String stamp() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
