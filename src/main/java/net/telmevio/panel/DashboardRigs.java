/*
 * Builds dashboard JSON for mining rigs from one of three sources: a management panel's inventory,
 * an owner-paired panel's /api/state, or direct queries to each stored owner rig. Each path turns
 * rigs into cells with makeRigEntry, adds coin, watts, gross and net through fillRigEarnings, and
 * totals them with summarizeRigs into online count, total, hashrate and the cells array.
 * loadDashboard tries the paired panel first and, on failure or identity mismatch, runs one task
 * per stored rig in a bounded pool under a 9 second deadline. loadRemoteDashboard tries the VPN
 * variant, then a tailnet panel URL. The "telmevio-lan-dashboard" preferences hold cached market
 * quotes and widget names read and written across these paths.
 */
package net.telmevio.panel;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps no fields, so shared state lives only in
 * SharedPreferences and the objects passed in.
 */
final class DashboardRigs {
    // Entry point for per-rig tasks; checked exceptions pass through undeclared.
    public static JSONObject fetchDirectRigUnchecked(
            CredentialStore credentials, String canonical, LanClient lan,
            JSONObject record, String inventoryName, String ownerName,
            SharedPreferences p, Context context) {
        try {
            return fetchDirectRig(credentials, canonical, lan, record, inventoryName, ownerName, p, context);
        } catch (Throwable t) {
            // sneakyThrow always throws, so this outer throw is never reached; the caller sees the
            // original exception object, checked or not.
            throw sneakyThrow(t);
        }
    }

    /**
     * Hashrate is forced to 0 for offline rigs or a null status, and a missing or non-numeric
     * total_hashrate_hs also yields 0.0, so every cell has a numeric hashrate for summarizeRigs.
     */
    private static JSONObject makeRigEntry(
            String name, boolean online, JSONObject status) throws JSONException {
        double h = (online && status != null)
                ? status.optDouble("total_hashrate_hs", 0.0) : 0;
        return new JSONObject().put("name", name).put("online", online).put("hashrate", h);
    }

    /**
     * Only online cells count toward online and hashrate, while total counts every cell; e.g.
     * cells online 100 H/s, offline, online 50 H/s give online 2, total 3, hashrate 150.
     */
    private static JSONObject summarizeRigs(JSONArray rigs) throws JSONException {
        int online = 0;
        double h = 0;
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject r = rigs.getJSONObject(i);
            if (!r.getBoolean("online")) continue;
            online++;
            h += r.getDouble("hashrate");
        }
        return new JSONObject()
                .put("online", online).put("total", rigs.length())
                .put("hashrate", h).put("cells", rigs);
    }

    // Authenticated RigStatus fields win over cloud/operator freshness.
    private static void fillRigEarnings(Context context, JSONObject cell,
                                        JSONObject status, JSONObject profit,
                                        double tariffUsd) throws JSONException {
        // Offline cells and cells without a status get no coin, watts, gross or net at all.
        if (!cell.optBoolean("online") || status == null) return;
        String coin = profit == null ? "" : profit.optString("coin", "");
        // The string "null" is treated like an empty coin, so the symbol is then detected from the
        // status.
        if (coin.equals("null") || coin.isEmpty()) coin = PanelSync.detectCoinSymbol(status);
        if (coin.isEmpty()) {
            // Derive the coin from a Kryptex pool host.
            JSONObject config = status.optJSONObject("config");
            String pool = config == null ? ""
                    : config.optString("pool", "").toLowerCase(Locale.ROOT);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                    "(?:stratum[+](?:ssl|tcp)://)?([a-z0-9]+)(?:-[a-z]+)?[.]kryptex"
                            + "[.]network(?::[0-9]+)?/?").matcher(pool);
            if (m.matches()) coin = m.group(1).toUpperCase(Locale.ROOT);
        }
        cell.put("coin", coin);
        double hashrate = cell.optDouble("hashrate");
        double profitHashrate = PanelSync.optNumber(profit, "hashrate_hs");
        double gross = PanelSync.optNumber(profit, "usd_day");
        double net = PanelSync.optNumber(profit, "profit_usd_day");
        // Record gross is scaled to this cell's live hashrate, e.g. usd_day 2.0 at hashrate_hs
        // 1000 with a cell hashrate of 1500 gives 3.0; the record's net is not scaled.
        if (profitHashrate > 0 && Double.isFinite(gross))
            gross *= hashrate / profitHashrate;
        // Without a usable record gross, the rig's own status profit is tried, then a cached quote
        // if still valid.
        if (!Double.isFinite(gross)) {
            JSONObject local = status.optJSONObject("profit");
            gross = PanelSync.optNumber(local, "usd_day");
            net = PanelSync.optNumber(local, "profit_usd_day");
            // Fall back to the last cached market quote.
            SharedPreferences p = context.getSharedPreferences("telmevio-lan-dashboard", Context.MODE_PRIVATE);
            // A missing entry parses as {} whose expires reads 0, so it counts as expired; expires
            // is compared in epoch seconds.
            JSONObject cached = new JSONObject(p.getString(
                    "market:" + PanelSync.detectCoin(status), "{}"));
            if (!Double.isFinite(gross)
                    && cached.optLong("expires") > System.currentTimeMillis() / 1000L)
                gross = hashrate * cached.optDouble("per_hash");
        }
        // estimated_power_w is preferred over total_power_w, and optDouble without a default gives
        // NaN when neither exists.
        double watts = status.optDouble("estimated_power_w",
                status.optDouble("total_power_w"));
        if (Double.isFinite(watts)) cell.put("watts", watts);
        // Net subtracts a day's energy cost when a tariff exists and watts >= 0, e.g. gross 3.0,
        // tariff 0.10, 500 W gives 3.0 - 0.024*0.10*500 = 1.8; with a tariff but NaN watts (NaN >=
        // 0 is false) the record's net is kept, and with no tariff net is NaN.
        if (Double.isFinite(gross)) cell.put("gross", gross);
        // 24 h of draw: 0.024 kWh per watt at the tariff.
        net = Double.isFinite(tariffUsd) && watts >= 0
                ? gross - 0.024 * tariffUsd * watts
                : Double.isFinite(tariffUsd) ? net : Double.NaN;
        // Only finite values are written, so any of watts, gross or net may be absent from a cell.
        if (Double.isFinite(net)) cell.put("net", net);
    }

    // Management-panel inventory joined with per-rig profit records by rig identity.
    static JSONObject buildInventorySummary(Context context, String host, String management)
            throws Exception {
        // Profit records are looked up below by the rig_identity id, so their map keys must be
        // identity ids.
        JSONObject inventory = PanelSync.fetchRegionJson(host, "/cloud/panel/inventory", management);
        Map<String, PanelSync.RigRecord> profit =
                PanelSync.attachProfit(host, management, null, inventory);
        JSONArray rigs = inventory.getJSONArray("rigs");
        JSONArray cells = new JSONArray();
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject rig = rigs.getJSONObject(i);
            JSONObject status = rig.optJSONObject("status");
            JSONObject identity = rig.optJSONObject("rig_identity");
            JSONObject cell = makeRigEntry(rig.optString("name"),
                    rig.optBoolean("online"), status);
            // A rig without rig_identity or without a matching record gets no profit and a NaN
            // tariff, so its gross falls back to status or cache and no net is produced.
            PanelSync.RigRecord record = identity == null ? null
                    : profit.get(identity.optString("id"));
            fillRigEarnings(context, cell, status,
                    record == null ? null : record.profit,
                    record == null ? Double.NaN : record.tariffUsd);
            cells.put(cell);
        }
        return summarizeRigs(cells);
    }

    /**
     * Joins /api/state rigs to /api/profit items by state id equal to rig_id; a missing id or
     * rig_id reads as 0 via optInt, so such entries share key 0 and the last profit item with it
     * wins.
     */
    private static JSONObject buildRigsFromState(Context context, JSONObject state,
                                                 JSONObject profitPayload)
            throws JSONException {
        JSONArray states = state.getJSONArray("rigs");
        JSONArray rigs = new JSONArray();
        Map<Integer, JSONObject> profitById = new HashMap<>();
        JSONArray identified = profitPayload == null ? null
                : profitPayload.optJSONArray("rigs");
        for (int i = 0; identified != null && i < identified.length(); i++) {
            JSONObject item = identified.optJSONObject(i);
            if (item != null) profitById.put(item.optInt("rig_id"), item);
        }
        for (int i = 0; i < states.length(); i++) {
            JSONObject item = states.getJSONObject(i);
            JSONObject status = item.optJSONObject("status");
            JSONObject config = status == null ? null : status.optJSONObject("config");
            // The state name is offered first and again last, with the status display_name and
            // config worker between, as candidates for PanelSync.firstUsableName.
            JSONObject rig = makeRigEntry(PanelSync.firstUsableName(item.optString("name"),
                    status == null ? "" : status.optString("display_name"),
                    config == null ? "" : config.optString("worker"),
                    item.optString("name")), item.optBoolean("online"), status);
            // One tariff from the whole payload applies to every rig; a null payload gives NaN, so
            // no cell gets net.
            fillRigEarnings(context, rig, status,
                    profitById.get(item.optInt("id")),
                    profitPayload == null ? Double.NaN
                            : PanelSync.tariffPriceUsd(profitPayload));
            rigs.put(rig);
        }
        return summarizeRigs(rigs);
    }

    /**
     * Returns null when no matching credential is stored or the rig reports another identity;
     * network and JSON errors propagate to fetchDirectRigUnchecked.
     */
    private static JSONObject fetchDirectRig(
            CredentialStore credentials, String canonical, LanClient lan,
            JSONObject record, String inventoryName, String ownerName,
            SharedPreferences p, Context context) throws Exception {
        // A URL is only a route; authority comes from stored credentials and
        // the rig's authenticated identity.
        JSONObject key = credentials.loadCredentials(DirectRigActivity.credentialOrigin(canonical));
        // The stored user must equal the canonical rig id, so a credential saved for another rig
        // at the same origin is refused.
        if (key == null || !canonical.equals(key.optString("user"))) return null;
        String endpoint = LanClient.toBaseUrl(record.getString("endpoint"));
        JSONObject status = lan.requestRig(endpoint, "status", key.getString("pass"),
                null, record.getString("pin"));
        String returned = status.getJSONObject("rig_identity").optString("id");
        // A device at the recorded endpoint answering with a different identity yields null rather
        // than a cell.
        if (!canonical.equals(returned)) return null;
        // The rig's advertised display name comes first; the owner name is the last resort.
        String displayName = status.optString("display_name", ""),
               configWorker = status.optJSONObject("config") == null ? ""
                    : status.optJSONObject("config").optString("worker");
        String name = PanelSync.firstUsableName(
                displayName, inventoryName, configWorker, ownerName);
        // Names passing isQtcRigId are not cached; the cached widget-name is used by loadDashboard
        // to label this rig when its task fails.
        if (!PanelSync.isQtcRigId(name))
            p.edit().putString("widget-name:" + canonical, name).apply();
        JSONObject cell = makeRigEntry(name, true, status);
        // Direct rigs get no profit record or tariff, so net is never set; applyMarketGross may
        // add gross later.
        fillRigEarnings(context, cell, status, null, Double.NaN);
        return cell;
    }

    /**
     * Returns null when neither the paired panel nor any stored LAN rig yields a usable answer.
     */
    static JSONObject loadLanDashboard(Context context) throws InterruptedException {
        return loadDashboard(context, false);
    }

    private static JSONObject loadDashboard(Context context, boolean vpn)
            throws InterruptedException {
        // One client serves both the panel attempt and every fan-out task.
        LanClient lan = new LanClient(context, vpn);
        try { // Prefer the owner-authenticated LAN panel over per-rig fan-out.
            CredentialStore owner = new CredentialStore(context, "telmevio-owner-credentials");
            JSONObject credentials = owner.loadCredentials(
                    "https://owner.telmevio.invalid");
            if (credentials != null) {
                LanClient.PanelConnection panel = lan.connect(credentials.getString("pass"));
                if (panel != null) {
                    // The response is capped at 4 << 20 = 4194304 bytes with a 4000 timeout
                    // argument.
                    JSONObject state = lan.sendJson(panel, "/api/state", null, 4 << 20, 4000);
                    // Pairing is account intent, not network proof: a subsequent
                    // LAN occupant must never substitute for the paired panel.
                    if (panel.identity.equals(state.getJSONObject(
                            "management_identity").optString("id"))) {
                        JSONObject profit = null;
                        try {
                            // Profit is optional; any failure leaves it null and the state is
                            // still used.
                            profit = lan.sendJson(panel, "/api/profit", null, 512 * 1024, 6000);
                        } catch (Exception ignored) {}
                        return buildRigsFromState(context, state, profit);
                    }
                }
            }
        } catch (Exception e) {
            // Fall back to per-rig fan-out unless interrupted. A caught InterruptedException has
            // already cleared the flag.
            if (e instanceof InterruptedException || Thread.currentThread().isInterrupted())
                throw new InterruptedException();
        }
        // Query owner rigs in parallel under a shared deadline.
        Map<String, ?> all = context.getSharedPreferences(
                vpn ? "telmevio-vpn-rigs" : "telmevio-lan-rigs", Context.MODE_PRIVATE).getAll();
        List<Callable<JSONObject>> tasks = new ArrayList<>();
        List<String> names = new ArrayList<>();
        CredentialStore credentials = new CredentialStore(context, "telmevio-direct-credentials");
        // LAN and VPN keep separate rig indexes.
        for (Map.Entry<String, ?> e : new TreeMap<>(all).entrySet()) {
            String canonical = e.getKey();
            // Only string values under keys that pass isRigIdentity are rig records; other
            // preference entries are skipped.
            if (!LanClient.isRigIdentity(canonical) || !(e.getValue() instanceof String))
                continue;
            try {
                JSONObject record = new JSONObject((String) e.getValue());
                // Only owner records with an empty epoch are queried.
                if (!record.optBoolean("owner") || !record.optString("epoch").isEmpty())
                    continue;
                SharedPreferences p = context.getSharedPreferences("telmevio-lan-dashboard", Context.MODE_PRIVATE);
                String inventoryName = p.getString("name:" + canonical, ""),
                       owner = record.optString("name", "TELMEVIO");
                // names.get(i) is the offline label for tasks.get(i), so both lists must be
                // appended together.
                names.add(PanelSync.firstUsableName("", inventoryName, p.getString("widget-name:" + canonical, ""), owner));
                tasks.add(new RigTask(credentials, canonical, lan, record, inventoryName, owner, p, context));
            } catch (JSONException ignored) {}
        }
        if (tasks.isEmpty()) return null;
        // At most 8 threads, and never more than there are tasks.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(8, tasks.size()));
        try {
            // invokeAll returns only once every task has finished or been cancelled at the 9
            // second deadline, with futures in task order; an interrupt here propagates as
            // InterruptedException.
            List<Future<JSONObject>> futures = pool.invokeAll(
                    tasks, 9, java.util.concurrent.TimeUnit.SECONDS);
            JSONArray rigs = new JSONArray();
            boolean any = false;
            for (int i = 0; i < futures.size(); i++) {
                JSONObject rig = null;
                // get() does not block here because every future is already done.
                try { rig = futures.get(i).get(); }
                catch (java.util.concurrent.ExecutionException |
                       java.util.concurrent.CancellationException consumed) {
                    rig = null; // shown as offline below
                }
                any |= rig != null;
                rigs.put(rig != null ? rig : makeRigEntry(names.get(i), false, null));
            }
            // If no rig answered, the whole dashboard is null rather than all-offline cells.
            if (!any) return null;
            applyMarketGross(context, rigs);
            return summarizeRigs(rigs);
        } catch (JSONException consumed) {
            return null;
        } finally {
            pool.shutdownNow(); // parked connects die with the request
        }
    }

    /**
     * The VPN rig fan-out or paired panel is tried first; the tailnet panel is only a fallback.
     */
    static JSONObject loadRemoteDashboard(Context c) throws InterruptedException {
        JSONObject vpnDashboard = loadDashboard(c, true);
        if (vpnDashboard != null) return vpnDashboard;
        String host = ConnectionResolver.getPanelUrl(c);
        // Only tailnet panel URLs are contacted on this path.
        if (!UrlChecks.isTailnetUrl(host)) return null;
        try {
            CredentialStore credentials = new CredentialStore(c);
            JSONObject stored = credentials.loadCredentials(CredentialStore.normalizeOrigin(host));
            if (stored == null) return null;
            // Accept the panel only when its authenticated state names a panel identity.
            LanClient vpnClient = new LanClient(c, true);
            JSONObject state = vpnClient.fetchJson(host, stored, "/api/state");
            JSONObject identity = state.getJSONObject("management_identity");
            // Only an id of "panel:" plus 32 lowercase hex digits is accepted; a missing identity
            // or id throws and returns null.
            if (!identity.getString("id").matches("panel:[a-f0-9]{32}")) return null;
            JSONObject profit = null;                                        // /api/profit is optional.
            try {
                profit = new LanClient(c, true).fetchJson(host, stored, "/api/profit");
            } catch (Exception ignored) {}
            return buildRigsFromState(c, state, profit);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Fills gross for online QTC or PRL cells that still lack it, fetching quotes once for all
     * needed coins and caching each under market:<coin>.
     */
    private static void applyMarketGross(Context c, JSONArray rigs)
            throws JSONException {
        SharedPreferences p = c.getSharedPreferences("telmevio-lan-dashboard", Context.MODE_PRIVATE);
        Set<String> missing = new HashSet<>();
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject r = rigs.getJSONObject(i);
            String coin = r.optString("coin").toLowerCase(Locale.ROOT);
            if (r.optBoolean("online") && !r.has("gross")
                    && ("qtc".equals(coin) || "prl".equals(coin)))
                missing.add(coin);
        }
        if (missing.isEmpty()) return;
        Map<String, JSONObject> quotes;
        try { quotes = PanelSync.fetchPriceQuotes(missing); }
        catch (Exception ignored) { return; } // quotes are best effort
        // Each returned quote is stored under the key fetchPriceQuotes returned, so
        // fillRigEarnings can reuse it while unexpired.
        for (Map.Entry<String, JSONObject> e : quotes.entrySet()) p.edit()
                .putString("market:" + e.getKey(), e.getValue().toString()).apply();
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject r = rigs.getJSONObject(i);
            JSONObject q = quotes.get(r.optString("coin").toLowerCase(Locale.ROOT));
            if (r.optBoolean("online") && q != null && !r.has("gross"))
                r.put("gross", r.getDouble("hashrate") * q.getDouble("per_hash"));
        }
    }

    /**
     * The cast to the type parameter has no runtime check, so a checked Throwable leaves a method
     * that declares none, unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
