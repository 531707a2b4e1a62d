/*
 * Hosts the packaged desktop dashboard page in a WebView with network loads blocked, and turns
 * link clicks on the page's fixed origin into app routes or rig commands. buildStatus cuts a panel
 * status response down to the fields the page reads, and updateFleet pushes a fleet document into
 * the page by script. Two message channels connect the page and the app: the chart channel passes
 * history requests to a ChartListener, and the control channel passes requests to a
 * ControlListener, whose answers return through replyOnPort. Opening a channel closes the previous
 * port of the same kind, and messages on a port that is no longer current are dropped.
 */
package net.telmevio.panel;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** WebView shell for the packaged desktop dashboard. */
final class DashboardView extends WebView {
    /**
     * Receives the rig id parsed from the link and a command name that route has already checked
     * against its fixed list.
     */
    interface CommandListener { void runCommand(int rigId, String action); }
    /**
     * The reply callback gets an object whose "points" array is sent back to the page together
     * with the request's seq.
     */
    interface ChartListener { void requestChart(String owner, int seconds, java.util.function.Consumer<JSONObject> reply); }
    /**
     * Receives every control message except op "close"; answers go back through replyOnPort on the
     * same port.
     */
    interface ControlListener { void handleControl(WebMessagePort port, JSONObject msg); }

    /**
     * Each field keeps ports[0] of the current channel; callbacks compare ports by identity
     * against it, so a replaced channel's messages and replies are discarded.
     */
    private WebMessagePort controlPort;
    private WebMessagePort chartPort;
    /**
     * Set by onPageFinished; nothing in this class sets it back to false.
     */
    boolean pageLoaded;

    DashboardView(Activity owner, Runnable onPageLoaded, CommandListener commandListener,
                  java.util.function.Consumer<String> onAppRoute) {
        super(owner);
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // With network loads blocked, the page has only the packaged HTML and whatever the app
        // passes in through script or message ports.
        s.setBlockNetworkLoads(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(false);
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                pageLoaded = true;
                onPageLoaded.run();
            }
            private void route(Uri uri) {
                java.util.List<String> p = uri.getPathSegments();
                if (!"https".equals(uri.getScheme()) || !"dashboard.telmevio.invalid".equals(uri.getAuthority())) return;
                if (p.size() == 2 && "app".equals(p.get(0))) { onAppRoute.accept(p.get(1)); return; }
                if (p.size() == 3 && "rig".equals(p.get(0))) {
                    String command = p.get(2);
                    if (!java.util.Arrays.asList("start", "stop", "reboot", "coin", "oc", "log",
                            "settings", "remove", "firmware", "firmware-notes").contains(command)) return;
                    try { commandListener.runCommand(Integer.parseInt(p.get(1)), command); }
                    catch (NumberFormatException ignored) {}
                }
            }
            // Every navigation is cancelled by returning true; only main-frame loads started by a
            // user gesture are routed, so links followed by script alone run no command.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                if (r.isForMainFrame() && r.hasGesture()) route(r.getUrl());
                return true;
            }
            // This older callback routes every URL it gets, with no gesture check.
            @Override @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView v, String url) { route(Uri.parse(url)); return true; }
        });
        // Reads desktop.html in 16 KiB chunks and loads it as UTF-8 under the dashboard origin,
        // the same origin that the message channels target; a missing asset is fatal.
        try (java.io.InputStream in = owner.getAssets().open("desktop.html")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            loadDataWithBaseURL("https://dashboard.telmevio.invalid/", out.toString("UTF-8"),
                    "text/html", "UTF-8", null);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Missing packaged desktop dashboard", e);
        }
    }

    /**
     * Names are space-separated; a name is copied only if its value is a Number, so absent keys
     * and values of other types, such as numeric strings, are left out.
     */
    private static void copyNumbers(JSONObject src, JSONObject dst, String names) throws JSONException {
        for (String name : names.split(" ")) {
            Object v = src.opt(name);
            if (v instanceof Number) dst.put(name, src.get(name));
        }
    }

    /**
     * Copies each present name regardless of its type; a null source gives an empty object, so
     * callers can always nest the result.
     */
    static JSONObject pickFields(JSONObject src, String names) throws JSONException {
        JSONObject out = new JSONObject();
        if (src == null) return out;
        for (String name : names.split(" ")) if (src.has(name)) out.put(name, src.get(name));
        return out;
    }

    /** Project one panel status response to the stable fields consumed by desktop.html. */
    static JSONObject buildStatus(JSONObject st) throws JSONException {
        // The result always has the form {"status": {...}}; a null input gives {"status": {}}.
        JSONObject root = new JSONObject();
        JSONObject o = new JSONObject();
        root.put("status", o);
        if (st == null) return root;
        copyNumbers(st, o, "total_hashrate_hs total_power_w max_temp_c max_hotspot_c max_mem_temp_c gpu_active");
        copyStrings(st, o, "image_version firmware_version platform miner_stop_reason");
        copyNumbers(st, o, "config_revision uptime_s");
        // miner_stopped is copied only when it is a real boolean.
        if (st.opt("miner_stopped") instanceof Boolean) o.put("miner_stopped", st.getBoolean("miner_stopped"));
        o.put("rig_identity", pickFields(st.optJSONObject("rig_identity"), "id"));
        o.put("capabilities", pickFields(st.optJSONObject("capabilities"), "command_executor gpu_analytics rig_model_clocks"));
        JSONObject st_miner = st.optJSONObject("miner");
        if (st_miner != null) {
            JSONObject miner = new JSONObject();
            copyNumbers(st_miner, miner, "accepted rejected stale hw uptime_s shares_total pool_uptime_s connected_at");
            if (st_miner.opt("pool_connected") instanceof Boolean) miner.put("pool_connected", st_miner.getBoolean("pool_connected"));
            copyStrings(st_miner, miner, "version algorithm");
            // A missing running flag counts as false, and state and online default from it; for
            // example {"running":true} with no state gives state "mining", online true.
            boolean running = st_miner.optBoolean("running");
            miner.put("state", st_miner.optString("state", running ? "mining" : "stopped"));
            miner.put("online", st_miner.optBoolean("online", running)).put("running", running);
            JSONArray devices = st_miner.optJSONArray("devices");
            if (devices != null) {
                JSONArray out = new JSONArray();
                for (int i = 0; i < devices.length(); i++) {
                    JSONObject d = devices.optJSONObject(i);
                    // Device entries that are not objects are dropped, so the output can be
                    // shorter than the input.
                    if (d != null) out.put(pickFields(d, "id hashrate_hs pci topology_id"));
                }
                miner.put("devices", out);
            }
            o.put("miner", miner);
        }
        JSONObject cfg = st.optJSONObject("config");
        if (cfg != null) o.put("config", pickFields(cfg, "algo miner gpus"));
        JSONObject installed = st.optJSONObject("installed_miners");
        if (installed != null) {
            JSONObject out = new JSONObject();
            // Only these two miner names are kept, and each is cut down to its gpu_selection
            // field.
            for (String name : new String[]{"telmevio", "srbminer"}) {
                if (installed.optJSONObject(name) != null)
                    out.put(name, pickFields(installed.optJSONObject(name), "gpu_selection"));
            }
            o.put("installed_miners", out);
        }
        JSONObject safety = st.optJSONObject("safety");
        // Both safety flags are always written as booleans; a missing flag becomes false.
        if (safety != null) o.put("safety", new JSONObject()
                .put("thermal_stop", safety.optBoolean("thermal_stop"))
                .put("throttled", safety.optBoolean("throttled")));
        JSONArray gpus = st.optJSONArray("gpus");
        if (gpus != null) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < gpus.length(); i++) {
                JSONObject g = gpus.optJSONObject(i);
                // A GPU entry that is not an object becomes JSON null instead of being dropped, so
                // the output keeps the same indexes as the source.
                if (g == null) { out.put(JSONObject.NULL); continue; }
                JSONObject gpu = pickFields(g, "sclk_levels mclk_levels fan_control efficiency_model");
                copyStrings(g, gpu, "name card vendor pci pci_short device_id");
                copyNumbers(g, gpu, "idx hashrate_hs temp_c temp_hotspot_c mem_temp_c power_w fan_pct fan_rpm sclk_mhz mclk_mhz vdd_mv vdd_offset_mv pl_pct accepted stale hw miner_id");
                if (g.optJSONObject("autotune") != null) gpu.put("autotune", pickFields(g.getJSONObject("autotune"), "enabled phase saved"));
                gpu.put("integrated", DirectRigActivity.isIntegrated(g));
                out.put(gpu);
            }
            o.put("gpus", out);
        }
        return root;
    }

    /**
     * Like copyNumbers, but only String values are copied.
     */
    private static void copyStrings(JSONObject src, JSONObject dst, String names) throws JSONException {
        for (String name : names.split(" ")) {
            Object v = src.opt(name);
            if (v instanceof String) dst.put(name, src.getString(name));
        }
    }

    void closeChartPort() {
        // The field is cleared after closing, so a reply that arrives later fails the identity
        // check in replyChart.
        WebMessagePort old = chartPort;
        if (old != null) { old.close(); chartPort = null; }
    }

    void closeControlPort() {
        if (controlPort != null) { controlPort.close(); controlPort = null; }
    }

    boolean hasControlPort() { return controlPort != null; }
    boolean isControlPort(WebMessagePort port) { return port == controlPort; }

    /**
     * The page receives ports[1] in a {"chartHistory":true} message addressed to the dashboard
     * origin; the app keeps ports[0].
     */
    void openChartChannel(ChartListener chartListener) {
        closeChartPort();
        WebMessagePort[] ports = createWebMessageChannel();
        chartPort = ports[0];
        chartPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            // requestChart may answer after the channel has been replaced, so the port is checked
            // again; only the reply's "points" are sent, tagged with seq so the page can match the
            // answer to its request.
            private void replyChart(WebMessagePort port, int seq, JSONObject reply) {
                if (port != chartPort) return;
                try { port.postMessage(new WebMessage(new JSONObject().put("seq", seq)
                        .put("points", reply.optJSONArray("points")).toString())); }
                catch (JSONException ignored) {}
            }
            @Override public void onMessage(WebMessagePort port, WebMessage m) {
                // Messages longer than 256 characters, empty messages and messages on a stale port
                // are ignored.
                if (port != chartPort || m.getData() == null || m.getData().length() > 256) return;
                try {
                    JSONObject q = new JSONObject(m.getData());
                    int seq = q.getInt("seq"), seconds = q.getInt("seconds");
                    String owner = q.getString("owner");
                    // Only supported spans and owners of the form "rig:" plus 32 lowercase hex
                    // digits are forwarded; malformed JSON or missing fields are dropped silently.
                    if (HistoryCache.isSupportedSpan(seconds) && owner.matches("rig:[0-9a-f]{32}"))
                        chartListener.requestChart(owner, seconds, reply -> replyChart(port, seq, reply));
                } catch (JSONException ignored) {}
            }
        });
        postWebMessage(new WebMessage("{\"chartHistory\":true}", new WebMessagePort[]{ports[1]}),
                Uri.parse("https://dashboard.telmevio.invalid"));
    }

    /**
     * The hello object is posted with ports[1], so the page gets the port together with its first
     * message.
     */
    void openControlChannel(JSONObject hello, Runnable popupClose, ControlListener controlListener) {
        closeControlPort();
        WebMessagePort[] ports = createWebMessageChannel();
        controlPort = ports[0];
        controlPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage m) {
                // Messages are capped at 16 KiB here, compared with 256 characters on the chart
                // channel.
                if (port != controlPort || m.getData() == null || m.getData().length() > 16 * 1024) return;
                try {
                    JSONObject q = new JSONObject(m.getData());
                    // The port is closed before popupClose runs, so any later replyOnPort for that
                    // port is dropped.
                    if ("close".equals(q.optString("op"))) {
                        closeControlPort();
                        popupClose.run();
                    } else controlListener.handleControl(port, q);
                } catch (JSONException ignored) {}
            }
        });
        postWebMessage(new WebMessage(hello.toString(), new WebMessagePort[]{ports[1]}),
                Uri.parse("https://dashboard.telmevio.invalid"));
    }

    /**
     * Replies meant for a port that is no longer current are dropped; org.json's put removes the
     * key when given null, so a null value or error is left out of the message.
     */
    void replyOnPort(WebMessagePort port, int seq, JSONObject value, String error) {
        if (port != controlPort) return;
        try { port.postMessage(new WebMessage(new JSONObject().put("seq", seq)
                .put("value", value).put("error", error).toString())); }
        catch (JSONException ignored) {}
    }

    /** Pass the document as a quoted JSON string, with U+2028/U+2029 escaped for JavaScript. */
    void updateFleet(JSONObject fleet, ValueCallback<String> result) {
        // Raw U+2028 and U+2029 end a string literal in older JavaScript engines, which would make
        // the injected script fail to parse.
        evaluateJavascript("window.updateFleet(JSON.parse(" + JSONObject.quote(fleet.toString())
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "))", result);
    }
}
