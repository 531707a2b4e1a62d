/*
 * Stand-in for the TELMEVIO LAN management panel and its rigs, not the real service.
 * It serves the panel protocol of DESIGN.md from a JSON data file (see panel-data.json): the LAN
 * address over http, the tailnet address over https, and each rig's own API at the rig's endpoint
 * (told apart by the Host header). What is written (owner setup, settings, rig actions, events)
 * is kept in memory while it runs.
 * Run: java -Djdk.net.hosts.file=... -Dtls.dir=... -Dtls.password=... net.telmevio.stubs.PanelStandIn panel-data.json
 */
package net.telmevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binds one server per distinct resolved address and port among the panel URLs and rig endpoints,
 * using TLS from the server.p12 key store for https URLs, and sends every request to a single
 * handler that runs one request at a time on the instance lock. Requests whose Host matches a rig
 * endpoint are checked against Basic owner credentials and handled as that rig's API. Other
 * requests first try owner setup and session, which issues random tokens, then require a Bearer
 * token, the panel login, or the mobile user with a token before reaching the page, read
 * endpoints, rig actions and a generic settings merge. Rig actions change the shared data and
 * append events numbered after the highest loaded order_id, while refusals become a JSON error
 * with their status and other failures a 400.
 */
public final class PanelStandIn {
    /** The panel's web page: the #grid the app waits for, and the rig tools its scripts open, each writing a line. */
    private static final String PAGE = "<!doctype html><title>TELMEVIO panel</title><h1>TELMEVIO panel</h1><div id=\"grid\"></div><script>"
            + "function show(t){var p=document.createElement('p');p.textContent=t;document.getElementById('grid').appendChild(p)}"
            + "function openCoinPicker(panel,rig,lang){show('Coin picker: '+rig+' on '+panel+' ('+lang+')')}"
            + "function openFirmware(panel,rig,mode){show('Firmware '+mode+': '+rig+' on '+panel)}"
            + "function openRigRename(panel,rig){show('Rename: '+rig+' on '+panel)}</script>";
    private final JSONObject data;
    private final Set<String> tokens = new HashSet<>();
    private final List<HttpServer> servers = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long lastOrder;

    /** A refused request: status code and message. */
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    public static PanelStandIn start(Path dataJson) throws Exception {
        return new PanelStandIn(new JSONObject(new String(Files.readAllBytes(dataJson), StandardCharsets.UTF_8)));
    }

    public static void main(String[] args) throws Exception {
        start(Paths.get(args.length > 0 ? args[0] : "stubs/panel-data.json"));
        System.out.println("Panel stand-in running");
    }

    private PanelStandIn(JSONObject data) throws Exception {
        this.data = data;
        char[] password = System.getProperty("tls.password", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("tls.dir", "target/tls"), "server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        // A rig without a pin in the data answers with this server's certificate: pin that one.
        String pin = hex(MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("server").getEncoded()));
        Set<String> urls = new LinkedHashSet<>();
        urls.add(data.getString("lan_url"));
        urls.add(data.getString("tailnet_url"));
        JSONArray rigs = data.getJSONArray("rigs");
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject rig = rigs.getJSONObject(i);
            if (rig.optString("pin").isEmpty()) rig.put("pin", pin);
            urls.add(rig.getString("endpoint"));
        }
        JSONArray events = data.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) lastOrder = Math.max(lastOrder, events.getJSONObject(i).getLong("order_id"));
        Set<String> bound = new HashSet<>();
        try {
            for (String url : urls) {
                URI uri = URI.create(url);
                InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort());
                if (!bound.add(address.getAddress().getHostAddress() + ":" + uri.getPort())) continue;
                HttpServer server;
                if ("https".equals(uri.getScheme())) {
                    HttpsServer secure = HttpsServer.create(address, 0);
                    secure.setHttpsConfigurator(new HttpsConfigurator(tls));
                    server = secure;
                } else {
                    server = HttpServer.create(address, 0);
                }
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
        for (HttpServer server : servers) server.stop(0);
        servers.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JSONObject body = raw.length == 0 ? null : new JSONObject(new String(raw, StandardCharsets.UTF_8));
            synchronized (this) {
                reply = serve(exchange, body);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = "{\"error\":" + JSONObject.quote(refusal.getMessage()) + "}";
            if (status == 401) exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"TELMEVIO panel\"");
        } catch (Exception e) {
            status = 400;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                reply.startsWith("<") ? "text/html; charset=utf-8" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String serve(HttpExchange exchange, JSONObject body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean write = !"GET".equals(exchange.getRequestMethod());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String origin = (exchange.getHttpContext().getServer() instanceof HttpsServer ? "https://" : "http://")
                + String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT) + "/";
        JSONArray rigs = data.getJSONArray("rigs");
        for (int i = 0; i < rigs.length(); i++) {
            if (origin.equals(rigs.getJSONObject(i).getString("endpoint"))) return serveRig(rigs.getJSONObject(i), path, auth, body);
        }
        if ("/api/owner/setup".equals(path) && write) {
            if (!data.optString("owner_secret").isEmpty()) throw new Refusal(409, "The local account exists");
            String secret = body == null ? "" : body.optString("secret");
            if (secret.isEmpty()) throw new Refusal(400, "Secret required");
            data.put("owner_secret", secret);
            return "{\"ok\":true}";
        }
        if ("/api/owner/session".equals(path) && write) {
            String secret = body == null ? "" : body.optString("secret");
            if (secret.isEmpty() || !secret.equals(data.optString("owner_secret"))) throw new Refusal(403, "Wrong owner secret");
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            String token = hex(bytes);
            tokens.add(token);
            return identity().put("token", token).put("tailnet_host", data.getString("tailnet_host")).toString();
        }
        checkPanelCredentials(auth);
        if (!path.startsWith("/api/")) return PAGE;
        String query = exchange.getRequestURI().getQuery();
        switch (path) {
            case "/api/identity":
                return identity().toString();
            case "/api/state":
                return state().toString();
            case "/api/events": {
                JSONArray events = data.getJSONArray("events"), out = new JSONArray();
                int limit = Integer.parseInt(param(query, "limit", "100"));
                for (int i = Math.max(0, events.length() - limit); i < events.length(); i++) out.put(events.get(i));
                return new JSONObject().put("events", out).toString();
            }
            case "/api/profit":
                return data.getJSONObject("profit").toString();
            case "/api/chart-history":
                return chartHistory(query).toString();
            case "/api/rig/action": {
                if (!write || body == null) throw new Refusal(405, "POST an action");
                act(findRig(body), body.optString("action"), body);
                return new JSONObject().put("ok", true).put("command_id", body.optString("command_id"))
                        .put("expires_at", body.optLong("expires_at")).toString();
            }
            case "/api/license":
                if (write) throw new Refusal(403, "Licence changes are refused");
                break;
            default:
                break;
        }
        // Settings paths: GET gives what is stored, a write merges the posted fields into it.
        JSONObject settings = data.getJSONObject("settings");
        // Applied limits are the "limits" that /api/settings reads back (without the relay's identity).
        boolean limits = write && "/api/limits/apply".equals(path);
        JSONObject stored = limits ? settings.getJSONObject("/api/settings").getJSONObject("limits") : settings.optJSONObject(path);
        if (limits && body != null) body.remove("settings_panel_identity");
        if (!write) {
            if (stored == null) throw new Refusal(404, "Not found");
            return stored.toString();
        }
        if (stored == null) settings.put(path, stored = new JSONObject());
        JSONObject posted = body == null ? new JSONObject() : body;
        for (String key : posted.keySet()) stored.put(key, posted.get(key));
        return "{\"ok\":true}";
    }

    /** A rig's own API: POST api/<action> with Basic owner:<owner secret or the rig's pass>. */
    private String serveRig(JSONObject rig, String path, String auth, JSONObject body) throws Exception {
        String[] login = basic(auth);
        String owner = data.optString("owner_secret");
        if (login == null || !"owner".equals(login[0])
                || !(login[1].equals(rig.getString("pass")) || !owner.isEmpty() && login[1].equals(owner))) {
            throw new Refusal(401, "Sign in");
        }
        if (!rig.optBoolean("online")) throw new Refusal(503, "Rig offline");
        if (!path.startsWith("/api/")) throw new Refusal(404, "Not found");
        String action = path.substring("/api/".length());
        if ("status".equals(action)) return rig.getJSONObject("status").toString();
        act(rig, action, body == null ? new JSONObject() : body);
        return "{\"ok\":true}";
    }

    private void checkPanelCredentials(String auth) throws Refusal, JSONException {
        if (auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring("Bearer ".length()))) return;
        String[] login = basic(auth);
        if (login != null && (login[0].equals(data.getString("panel_user")) && login[1].equals(data.getString("panel_password"))
                || "telmevio-mobile".equals(login[0]) && tokens.contains(login[1]))) return;
        throw new Refusal(401, "Sign in");
    }

    private static String[] basic(String auth) {
        if (auth == null || !auth.startsWith("Basic ")) return null;
        String[] parts = new String(Base64.getDecoder().decode(auth.substring("Basic ".length()).trim()),
                StandardCharsets.UTF_8).split(":", 2);
        return parts.length == 2 ? parts : null;
    }

    private JSONObject identity() throws JSONException {
        return new JSONObject().put("management_identity", new JSONObject().put("id", data.getString("management_identity")));
    }

    private JSONObject state() throws JSONException {
        JSONArray rigs = data.getJSONArray("rigs"), out = new JSONArray();
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject rig = new JSONObject(rigs.getJSONObject(i).toString());
            rig.remove("pass");
            rig.remove("chart");
            rig.remove("paused_hashrate_hs");
            out.put(rig);
        }
        return identity().put("rigs", out).put("events", data.getJSONArray("events"))
                .put("notify_policy", data.getJSONObject("settings").getJSONObject("/api/notify"));
    }

    private JSONObject findRig(JSONObject body) throws Exception {
        JSONArray rigs = data.getJSONArray("rigs");
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject rig = rigs.getJSONObject(i);
            if (rig.getInt("id") == body.optInt("id", -1)
                    || rig.getJSONObject("status").getJSONObject("rig_identity").getString("id").equals(body.optString("rig_identity"))) {
                return rig;
            }
        }
        throw new Refusal(404, "Unknown rig");
    }

    /** start, stop and reboot change the rig's miner state and add an event; coin sets the pool. */
    private void act(JSONObject rig, String action, JSONObject body) throws Exception {
        JSONObject status = rig.getJSONObject("status"), miner = status.getJSONObject("miner");
        String name = rig.getString("name");
        switch (action) {
            case "start":
            case "reboot":
                rig.put("online", true);
                miner.put("running", true).put("state", "mining").put("online", true);
                status.put("miner_stopped", false);
                if (rig.has("paused_hashrate_hs")) status.put("total_hashrate_hs", rig.remove("paused_hashrate_hs"));
                if ("reboot".equals(action)) status.put("uptime_s", 0);
                addEvent("start".equals(action) ? "miner" : "info", name,
                        "start".equals(action) ? name + ": miner started" : name + " rebooted", "info");
                break;
            case "stop":
                if (miner.optBoolean("running")) rig.put("paused_hashrate_hs", status.optDouble("total_hashrate_hs", 0));
                miner.put("running", false).put("state", "stopped").put("online", false);
                status.put("miner_stopped", true).put("total_hashrate_hs", 0);
                addEvent("miner", name, name + ": miner stopped", "warning");
                break;
            case "coin": {
                JSONObject config = status.getJSONObject("config");
                for (String key : new String[] {"pool", "wallet", "algo"}) {
                    if (body.has(key)) config.put(key, body.get(key));
                }
                break;
            }
            default:
                throw new Refusal(400, "Unknown action " + action);
        }
    }

    private void addEvent(String kind, String rig, String text, String level) throws JSONException {
        data.getJSONArray("events").put(new JSONObject().put("order_id", ++lastOrder)
                .put("ts", System.currentTimeMillis() / 1000.0).put("kind", kind).put("rig", rig)
                .put("text", text).put("level", level));
    }

    /** Points of the rig's chart from the data (ago_s before now) within the asked span. */
    private JSONObject chartHistory(String query) throws Exception {
        int id = Integer.parseInt(param(query, "id", "0"));
        long seconds = Long.parseLong(param(query, "seconds", "3600"));
        JSONObject rig = findRig(new JSONObject().put("id", id));
        if (!rig.getJSONObject("status").getJSONObject("rig_identity").getString("id").equals(param(query, "owner", ""))) {
            throw new Refusal(404, "Unknown rig");
        }
        JSONArray chart = rig.optJSONArray("chart"), points = new JSONArray();
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; chart != null && i < chart.length(); i++) {
            JSONObject point = new JSONObject(chart.getJSONObject(i).toString());
            long ago = point.getLong("ago_s");
            if (ago > seconds) continue;
            point.remove("ago_s");
            points.put(point.put("ts", now - ago));
        }
        return new JSONObject().put("points", points);
    }

    private static String param(String query, String name, String fallback) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return fallback;
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
