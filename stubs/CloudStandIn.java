/*
 * Stand-in for TELMEVIO Cloud (cloud.example, ru.cloud.example), its APK feed and the two price
 * services (api.coingecko.com, pool.kryptex.com), not the real service.
 * It serves, over https on port 443, only the paths the app calls, from a JSON data file (see
 * cloud-data.json): the mobile summary with rig events, the panel inventory, profit, data cache,
 * settings target, identity, preferences and relay, the licence (unpaid; /license/link is refused),
 * the APK feed and the price quotes. A cloud path needs a telmevio_sess cookie that the data gives
 * to that host (401 without). Preferences and queued relay requests are kept in memory; the relay
 * carries each request to the panel at panelUrl and keeps its answer base64-encoded.
 * Every request is recorded as "host path" (requests()).
 * Run: java -Djdk.net.hosts.file=... -Dtls.dir=... -Dtls.password=... net.telmevio.stubs.CloudStandIn cloud-data.json [panelUrl]
 */
package net.telmevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudStandIn {
    private static final String[] HOSTS = {"cloud.example", "ru.cloud.example", "api.coingecko.com", "pool.kryptex.com"};
    private final JSONObject data;
    private final String panelUrl;
    private final Path apkFile;
    private final List<HttpsServer> servers = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Map<String, JSONObject> relay = new HashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** A refused request: status code and message. */
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    public static CloudStandIn start(Path dataJson, String panelUrl) throws Exception {
        return new CloudStandIn(dataJson, panelUrl);
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/cloud-data.json"),
                args.length > 1 ? args[1] : "http://telmevio-panel.local:8080/");
        System.out.println("Cloud stand-in running");
    }

    private CloudStandIn(Path dataJson, String panelUrl) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataJson), StandardCharsets.UTF_8));
        this.panelUrl = panelUrl;
        // The feed's file is named relative to the stubs folder (tests) or to the data file.
        String stubs = System.getProperty("stubs.dir");
        Path base = stubs != null ? Paths.get(stubs) : dataJson.toAbsolutePath().getParent();
        apkFile = base.resolve(data.getJSONObject("apk").getString("file"));
        char[] password = System.getProperty("tls.password", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("tls.dir", "target/tls"), "server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        Set<InetAddress> bound = new HashSet<>();
        try {
            for (String host : HOSTS) {
                InetAddress address = InetAddress.getByName(host);
                if (!bound.add(address)) continue;
                HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(tls));
                server.setExecutor(workers);
                server.createContext("/", this::handle);
                server.start();
                servers.add(server);
            }
        } catch (IOException e) {
            stop();
            throw e;
        }
    }

    public void stop() {
        for (HttpsServer server : servers) server.stop(0);
        servers.clear();
        workers.shutdownNow();
    }

    /** Every request so far, as "host path" (path without its query). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        try {
            synchronized (this) {
                requests.add(host + " " + path);
            }
            if ("/android/panel.apk".equals(path) && host.endsWith("cloud.example")) {
                serveApk(exchange);
                return;
            }
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? null : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            }
            Object answer;
            synchronized (this) {
                // Price quotes are never throttled here, unlike the public CoinGecko API, which
                // limits request rates and answers 429 when the limit is passed.
                answer = "api.coingecko.com".equals(host) ? prices(path, query)
                        : "pool.kryptex.com".equals(host) ? pool(path)
                        : serveCloud(exchange, host, path, query, body);
            }
            reply = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = ("{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            reply = ("{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** The APK feed: the data's file with its release version and SHA-256; HEAD gives the headers only. */
    private void serveApk(HttpExchange exchange) throws Exception {
        byte[] bytes = Files.readAllBytes(apkFile);
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha.append(String.format("%02x", b));
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.getResponseHeaders().set("Content-Disposition",
                "attachment; filename=\"Telmevio_" + data.getJSONObject("apk").getString("version") + ".apk\"");
        exchange.getResponseHeaders().set("X-Telmevio-SHA256", sha.toString());
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(bytes);
        }
    }

    private Object serveCloud(HttpExchange exchange, String host, String path, Map<String, String> query,
            JSONObject body) throws Exception {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String session = null;
        for (String part : cookie.split(";")) {
            if (part.trim().startsWith("telmevio_sess=")) session = part.trim().substring("telmevio_sess=".length());
        }
        if (session == null || !host.equals(data.getJSONObject("sessions").optString(session, null))) {
            throw new Refusal(401, "Sign in to TELMEVIO Cloud");
        }
        String identity = data.getString("cloud_identity");
        if (body != null && !path.equals("/cloud/mobile/summary")
                && !identity.equals(exchange.getRequestHeaders().getFirst("X-Telmevio-Management-Identity"))) {
            throw new Refusal(403, "Account identity required");
        }
        switch (path) {
            case "/cloud/mobile/summary":
                return summary(body == null ? new JSONObject() : body);
            case "/cloud/panel/inventory":
                if (!data.has("inventory")) throw new Refusal(503, "Inventory unavailable");
                return data.getJSONObject("inventory");
            case "/cloud/panel/data": {
                JSONObject device = device(query.get("device"));
                JSONObject cached = device.getJSONObject("data").optJSONObject(query.get("path"));
                if (cached == null) throw new Refusal(409, "Not synced yet");
                return cached;
            }
            case "/cloud/api/profit":
                return data.getJSONObject("profit");
            case "/cloud/panel/settings-target":
                return new JSONObject().put("device", data.opt("settings_target"));
            case "/cloud/panel/identity":
                return new JSONObject().put("management_identity", new JSONObject().put("id", identity));
            case "/cloud/panel/preferences": {
                JSONObject settings = data.getJSONObject("preferences");
                if (body == null) return new JSONObject().put("settings", settings);
                if (!"settings".equals(body.optString("action"))) throw new Refusal(400, "Unknown action");
                JSONObject posted = body.getJSONObject("data");
                for (String key : posted.keySet()) settings.put(key, posted.get(key));
                return new JSONObject().put("ok", true);
            }
            case "/cloud/panel/request":
                if (body == null) throw new Refusal(405, "POST a request");
                return new JSONObject().put("id", queue(body));
            case "/cloud/panel/results": {
                device(query.get("device"));
                JSONArray results = new JSONArray();
                long now = System.currentTimeMillis();
                for (String id : String.valueOf(query.get("ids")).split(",")) {
                    JSONObject item = relay.get(id);
                    if (item == null || !item.getString("device").equals(query.get("device"))) continue;
                    JSONObject out = new JSONObject().put("id", id).put("status", item.has("result") ? "done"
                            : now - item.getLong("queued") > data.getLong("relay_ttl_s") * 1000 ? "expired" : "pending");
                    if (item.has("result")) out.put("result", item.get("result"));
                    results.put(out);
                }
                return new JSONObject().put("results", results);
            }
            case "/cloud/panel/gpu-results":
                return data.getJSONObject("gpu_results");
            case "/evidence":
                return data.getJSONObject("evidence");
            case "/cloud/api/license":
                return data.getJSONObject("license");
            case "/license/link":
                throw new Refusal(403, "Licence changes are refused");
            default:
                throw new Refusal(404, "Not found");
        }
    }

    private JSONObject device(String id) throws Exception {
        JSONObject device = id == null ? null : data.getJSONObject("devices").optJSONObject(id);
        if (device == null) throw new Refusal(404, "Unknown device");
        return device;
    }

    /** Events after the client's cursor (one batch), and the fleet from the devices' synced state when asked. */
    private JSONObject summary(JSONObject body) throws Exception {
        long after = body.optLong("after", -1);
        int batch = data.getInt("summary_batch");
        JSONObject out = new JSONObject().put("stamp", System.currentTimeMillis() / 1000);
        JSONArray events = new JSONArray(), all = data.getJSONArray("events");
        long cursor = after;
        if (body.optBoolean("alerts")) {
            for (int i = 0; i < all.length() && events.length() < batch; i++) {
                JSONObject event = all.getJSONObject(i);
                if (event.getLong("id") <= after) continue;
                events.put(event);
                cursor = event.getLong("id");
            }
        }
        out.put("events", events).put("cursor", cursor);
        if (body.optBoolean("fleet")) {
            int online = 0, total = 0;
            double hashrate = 0;
            JSONArray cells = new JSONArray();
            JSONObject devices = data.getJSONObject("devices");
            for (String id : devices.keySet()) {
                JSONObject state = devices.getJSONObject(id).getJSONObject("data").optJSONObject("/api/state");
                JSONArray rigs = state == null ? new JSONArray() : state.getJSONArray("rigs");
                for (int i = 0; i < rigs.length(); i++, total++) {
                    JSONObject rig = rigs.getJSONObject(i);
                    boolean on = rig.optBoolean("online");
                    double rate = on ? rig.getJSONObject("status").optDouble("total_hashrate_hs", 0) : 0;
                    if (on) online++;
                    hashrate += rate;
                    cells.put(new JSONObject().put("name", rig.getString("name")).put("online", on).put("hashrate", rate));
                }
            }
            JSONObject fleet = new JSONObject().put("online", online).put("total", total).put("hashrate", hashrate);
            out.put("fleet", body.optBoolean("cells") ? fleet.put("cells", cells) : fleet);
        }
        return out;
    }

    /** Queues a relay request for the device's panel and forwards it on a worker; gives its receipt. */
    private String queue(JSONObject request) throws Exception {
        JSONObject device = device(request.optString("device"));
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) id.append(String.format("%02x", b));
        JSONObject item = new JSONObject().put("device", request.getString("device"))
                .put("queued", System.currentTimeMillis());
        relay.put(id.toString(), item);
        String auth = device.getString("panel_auth");
        workers.execute(() -> forward(item, request, auth));
        return id.toString();
    }

    /** Carries one request to the panel; a panel that cannot be reached leaves it pending (it expires). */
    private void forward(JSONObject item, JSONObject request, String auth) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(panelUrl + request.getString("path").substring(1)).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
            if ("POST".equals(request.optString("method"))) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(String.valueOf(request.opt("data")).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = c.getResponseCode();
            byte[] answer;
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                answer = in == null ? new byte[0] : in.readAllBytes();
            }
            JSONObject result = new JSONObject().put("status", status)
                    .put("body", Base64.getEncoder().encodeToString(answer));
            synchronized (this) {
                if (status < 300 && "POST".equals(request.optString("method"))) follow(item.getString("device"), request);
                item.put("result", result);
            }
        } catch (Exception ignored) {
            // Not delivered: the request stays pending until it expires.
        }
    }

    /** A write the panel took shows in the device's cached copy of the path read back after it, as after a new sync. */
    private void follow(String device, JSONObject request) throws Exception {
        JSONObject cache = device(device).getJSONObject("data"), posted = request.optJSONObject("data");
        String path = request.getString("path").split("\\?")[0];
        boolean limits = "/api/limits/apply".equals(path);
        JSONObject settings = cache.optJSONObject("/api/settings");
        JSONObject cached = !limits ? cache.optJSONObject(path) : settings == null ? null : settings.optJSONObject("limits");
        if (cached == null || posted == null) return;
        for (String key : posted.keySet()) {
            if (!limits || !"settings_panel_identity".equals(key)) cached.put(key, posted.get(key));
        }
    }

    /** GET /api/v3/simple/price?ids=a,b&vs_currencies=usd[&include_last_updated_at=true] */
    private JSONObject prices(String path, Map<String, String> query) throws Exception {
        // Only the simple price endpoint is served; every other CoinGecko path gets 404 here,
        // where the real API answers it.
        if (!"/api/v3/simple/price".equals(path)) throw new Refusal(404, "Not found");
        JSONObject out = new JSONObject(), known = data.getJSONObject("prices");
        long now = System.currentTimeMillis() / 1000;
        for (String id : String.valueOf(query.get("ids")).split(",")) {
            JSONObject coin = known.optJSONObject(id);
            if (coin == null) continue;
            JSONObject quote = new JSONObject();
            // Only the requested currencies that the data holds are copied, and every other
            // include_ flag is ignored; CoinGecko's simple/price also adds market cap, 24-hour
            // volume or 24-hour change fields when those flags are true.
            for (String currency : String.valueOf(query.get("vs_currencies")).split(",")) {
                if (coin.has(currency)) quote.put(currency, coin.get(currency));
            }
            if ("true".equals(query.get("include_last_updated_at"))) {
                quote.put("last_updated_at", now - coin.getLong("updated_ago_s"));
            }
            out.put(id, quote);
        }
        return out;
    }

    /** GET /{coin}/api/v1/pool/info */
    private JSONObject pool(String path) throws Exception {
        JSONObject pool = path.matches("/[a-z0-9]+/api/v1/pool/info")
                ? data.getJSONObject("pools").optJSONObject(path.split("/")[1]) : null;
        if (pool == null) throw new Refusal(404, "Not found");
        return pool;
    }
}
