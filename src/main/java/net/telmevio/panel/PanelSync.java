/*
 * Turns panel and cloud JSON into per-rig records and profit estimates, and keeps rig display
 * names in per-panel preferences. On the LAN path, fetchState checks the panel identity, buildRigs
 * joins each current rig with the panel's /api/profit rows, and loadRigNames merges names from the
 * local panel and its peers by revision. On the cloud path, buildPanelRigs picks each rig's panel
 * and direct routes from the inventory. attachProfit then fills in profit from the matching
 * panel's data, falling back to the cloud profit list by node id. RigRecord.computeProfit scales a
 * rig's reported revenue to its live hashrate, while price quotes come separately from a public
 * price API and a pool info endpoint.
 */
package net.telmevio.panel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PanelSync {
    /**
     * Holds one rig's name, pool, chosen routes, GPU count and power offsets; profit and tariffUsd
     * start unset and are filled in after construction by buildRigs or attachProfit.
     */
    static final class RigRecord {
        final String name, pool;
        final JSONObject panelRoute, directRoute;
        final int gpuCount;
        final JSONObject powerOffsets;
        /**
         * Profit row for this rig taken from a ProfitSnapshot, or null when none matched;
         * computeProfit returns NaN while it is null.
         */
        JSONObject profit;
        /**
         * Tariff in USD from the same snapshot; it stays NaN when no tariff was configured or it
         * could not be converted.
         */
        double tariffUsd = Double.NaN;
        RigRecord(JSONObject rig, JSONObject panelRoute, JSONObject directRoute, int gpuCount, JSONObject powerOffsets) {
            // The pool is read from status.config.pool, or is empty when either object is missing.
            name = rig.optString("name").trim(); pool = poolOf(rig.optJSONObject("status"));
            this.panelRoute = panelRoute; this.directRoute = directRoute;
            this.gpuCount = gpuCount; this.powerOffsets = powerOffsets;
        }
        // Scales the reported daily revenue to the live hashrate; optionally subtracts power cost at the given tariff.
        double computeProfit(JSONObject status, boolean powerConfigured, double tariff) {
            // A missing status or profit row yields NaN rather than zero, so callers can tell
            // unknown income from no income.
            if (status == null || profit == null) return Double.NaN; String statusPool = poolOf(status);
            // A pool mismatch means the profit row was measured on another pool, so it is
            // discarded; the check is skipped if either pool is empty.
            if (!statusPool.isEmpty() && !pool.isEmpty() && !statusPool.equalsIgnoreCase(pool)) return Double.NaN;
            double reportedHashrate = optNumber(profit, "hashrate_hs"), liveHashrate = optNumber(status, "total_hashrate_hs");
            double reportedUsdDay = optNumber(profit, "usd_day");
            // The negated comparisons also reject NaN, so absent or non-numeric fields fail here;
            // the reported hashrate must be strictly positive because it is the divisor.
            if (!(reportedHashrate > 0) || !(liveHashrate >= 0) || !(reportedUsdDay >= 0)) return Double.NaN;
            // Example: 2.0 USD/day reported at 100 H/s with 150 H/s live gives 2.0 × 1.5 = 3.0.
            double gross = reportedUsdDay * (liveHashrate / reportedHashrate);
            if (!powerConfigured) return gross;
            double powerCost = optNumber(profit, "cost_usd_day"), kwhPerDay = optNumber(profit, "kwh_day");
            if (!(powerCost >= 0) || !(kwhPerDay >= 0) || !(tariff >= 0)) return Double.NaN;
            // With zero energy use, the power term can be dropped only when the tariff is also
            // zero; any other tariff yields NaN instead of dividing by zero.
            if (kwhPerDay == 0.0) return tariff == 0.0 ? gross : Double.NaN;
            // Rescales the reported power cost by (tariff × 24 / 1000) / kwhPerDay; example: cost
            // 2.0, kwh 20 and tariff 100 give 2.4 / 20 = 0.12, so 3.0 − 2.0 × 0.12 = 2.76.
            return gross - powerCost * ((tariff * 24.0 / 1000.0) / kwhPerDay);
        }
    }
    /**
     * Profit rows keyed by the id field chosen at parse time, plus the snapshot's tariff in USD;
     * an empty snapshot stands in whenever a fetch fails.
     */
    static class ProfitSnapshot { final Map<String, JSONObject> rigs = new HashMap<String, JSONObject>(); double tariffUsd = Double.NaN; }

    static double tariffPriceUsd(JSONObject data) {
        // Without the tariff_configured flag there is no tariff, reported as NaN.
        if (!data.optBoolean("tariff_configured")) return Double.NaN; double tariff = optNumber(data, "tariff"); double rate = optNumber(data, "usd_rub");
        // Negative or non-numeric tariffs are rejected; zero is allowed.
        if (!(tariff >= 0)) return Double.NaN;
        if ("USD".equals(data.optString("tariff_cur"))) return tariff;
        // RUB tariffs are divided by usd_rub, which must be positive; example: 900 at rate 90
        // gives 10 USD. Any other currency yields NaN.
        if ("RUB".equals(data.optString("tariff_cur")) && rate > 0) return tariff / rate;
        return Double.NaN;
    }

    static double optNumber(JSONObject data, String key) {
        // Only real JSON numbers count; numeric strings and null data give NaN, whereas optDouble
        // alone would parse strings.
        return data != null && data.opt(key) instanceof Number ? data.optDouble(key) : Double.NaN;
    }

    /**
     * Case-insensitive whole-string match of qtc- followed by one or more hex digits;
     * firstUsableName and loadRigNames treat such values as unusable names.
     */
    static boolean isQtcRigId(String id) { return id.matches("(?i)qtc-[a-f0-9]+"); }

    static String replaceWholeToken(String source, String token, String replacement) {
        // Replaces only the first occurrence not joined on the left to a letter, digit, underscore
        // or hyphen, or on the right to those or a dot; example: token rig1 stays in rig1.local
        // but is replaced in "my rig1". An equal or empty token returns the source unchanged.
        return token.equals(replacement) || token.isEmpty() ? source :
                source.replaceFirst("(?<![\\p{L}\\p{N}_-])" + Pattern.quote(token) + "(?![\\p{L}\\p{N}_.-])",
                        Matcher.quoteReplacement(replacement));
    }

    static String detectCoin(JSONObject status) {
        JSONObject miner = status == null ? null : status.optJSONObject("miner");
        JSONObject config = status == null ? null : status.optJSONObject("config");
        // The algorithm comes from miner.algorithm and falls back to config.algo only when that is
        // empty.
        String algo = miner == null ? "" : miner.optString("algorithm");
        if (algo.isEmpty() && config != null) algo = config.optString("algo");
        // Algorithm names are checked before the pool, so they win when both are present.
        if (algo.matches("(?i)quantus|qpow|poseidon2")) return "qtc";
        if ("pearlhash".equalsIgnoreCase(algo) || "pearl".equalsIgnoreCase(algo)) return "prl";

        // With no known algorithm, the coin is inferred from the pool host: an optional
        // stratum+tcp or stratum+ssl scheme, the coin code, an optional hyphen-letters suffix, the
        // fixed pool domain and an optional port.
        String pool = poolOf(status).toLowerCase(Locale.ROOT);
        for (String coin : new String[] {"qtc", "prl"})
            if (pool.matches("(?:stratum[+]tcp://|stratum[+]ssl://)?" + coin + "(?:-[a-z]+)?[.]kryptex[.]network(?::[0-9]+)?"))
                return coin;
        // Empty when neither the algorithm nor the pool matches.
        return "";
    }

    static String resolveCoinProfile(JSONObject status) {
        // Profiles are matched against the detected symbol, e.g. QTC, either as the exact name or
        // with a "QTC - model" prefix.
        String symbol = detectCoinSymbol(status);
        JSONObject catalog = status == null ? null : status.optJSONObject("coin_catalog");
        JSONArray profiles = catalog == null ? null : catalog.optJSONArray("profiles");
        String selected = null;
        // The loop condition also guards against a missing profiles array.
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            JSONObject profile = profiles.optJSONObject(i);
            if (profile == null) continue;
            String name = profileName(profile, profiles);
            if (!name.equals(symbol) && !name.startsWith(symbol + " - ")) continue;
            // A second match makes the choice ambiguous, so the bare symbol is returned instead of
            // either profile.
            if (selected != null) return symbol;
            selected = name;
        }
        // Exactly one match returns its full profile name; no match returns the symbol, which may
        // be empty.
        return selected != null ? selected : symbol;
    }

    static String detectCoinSymbol(JSONObject status) {
        JSONObject miner = status == null ? null : status.optJSONObject("miner");
        JSONObject config = status == null ? null : status.optJSONObject("config");
        String algo = miner == null ? "" : miner.optString("algorithm");
        if (algo.isEmpty() && config != null) algo = config.optString("algo");
        // The pool prefers miner.pool and falls back to config.pool when the miner lacks that key
        // or is missing.
        String pool = miner == null ? poolOf(status) : miner.optString("pool", poolOf(status));
        String poolName = pool.toLowerCase(Locale.ROOT);
        // PROX is detected by algorithm name or by its pool host, with optional subdomains,
        // scheme, port and trailing slash; otherwise detectCoin's lowercase code is upper-cased.
        if (algo.matches("(?i)prox|proxima|proximity") || poolName.matches("(?:stratum[+](?:tcp|ssl)://)?(?:[a-z0-9-]+[.])*prox[.]k1pool[.]org(?::[0-9]+)?/?"))
            return "PROX";
        return detectCoin(status).toUpperCase(Locale.ROOT);
    }

    private static String joinName(String symbol, String model) {
        // Example: joinName("QTC", "GPU") gives "QTC - GPU"; an empty model, or one equal to the
        // symbol ignoring case, gives just the symbol.
        return model.isEmpty() || symbol.equalsIgnoreCase(model) ? symbol : symbol + " - " + model;
    }

    static String profileName(JSONObject profile, JSONArray profiles) {
        String symbol = profile.optString("symbol").trim();
        String label = profile.optString("name").trim();
        // A symbol of one to three uppercase letters or digits, a dot and eight hex digits is cut
        // to the part before the dot, then resolved further.
        if (symbol.matches("[A-Z0-9]{1,3}\\.[A-F0-9]{8}")) {
            symbol = symbol.substring(0, symbol.indexOf('.'));
            // If the label already starts with that prefix and has the "X - model" shape, its own
            // two halves are joined instead.
            if (label.startsWith(symbol) && label.matches("[A-Z0-9._-]+ - .+")) {
                int split = label.indexOf(" - "); return joinName(label.substring(0, split), label.substring(split + 3).trim());
            }
            // Otherwise the first dot-free sibling whose symbol starts with the prefix and whose
            // algo matches replaces it; example: AB.0000ABCD with algo x picks sibling ABC with
            // algo x.
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject candidate = profiles.optJSONObject(i); if (candidate == null) continue;
                String candidateSymbol = candidate.optString("symbol"); if (candidateSymbol.contains(".")) continue;
                if (candidateSymbol.startsWith(symbol) && candidate.optString("algo").equals(profile.optString("algo"))) { symbol = candidateSymbol; break; }
            }
        }
        // The label is appended as the model, so a plain profile yields "SYMBOL - name".
        return joinName(symbol, label);
    }

    static String firstUsableName(String candidate, String stored, String legacy, String fallback) {
        for (String value : new String[] {candidate, stored, legacy, fallback}) {
            // Returns the first trimmed value, in argument order, that is non-empty and not a qtc-
            // id.
            value = value.trim(); if (!value.isEmpty() && !isQtcRigId(value)) return value;
        }
        // When every value is unusable, the untrimmed fallback is returned if non-empty, otherwise
        // the untrimmed candidate.
        return !fallback.isEmpty() ? fallback : candidate;
    }

    /**
     * Synchronized on the class, so no two calls run the revision check and the write at the same
     * time.
     */
    private static synchronized void saveRigNames(SharedPreferences names, JSONArray rigs,
                                                  Set<String> currentRigIds) {
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject rig = rigs.optJSONObject(i);
            // Rigs flagged with identity_conflict are never used as a name source.
            if (rig == null || rig.optBoolean("identity_conflict")) continue;
            String identity = rigIdentity(rig), value = rig.optString("name").trim();
            long revision = rig.optLong("name_revision");
            // A name is stored only for a rig in the local current set, only if it is non-empty,
            // and only when its name_revision is strictly newer; equal revisions never overwrite,
            // and since the default is 0, revision 0 is never saved.
            if (!currentRigIds.contains(identity) || value.isEmpty()
                    || revision <= names.getLong("revision:" + identity, 0)) continue;
            // The name and its revision are written in one edit so they stay paired.
            names.edit().putString(identity, value).putLong("revision:" + identity, revision).apply();
        }
    }

    static Map<String, String> loadRigNames(
            Context context, LanClient lan, LanClient.PanelConnection session, JSONObject state) throws Exception {
        String expectedIdentity = session.identity;
        // The state must come from the same panel the session authenticated to, otherwise nothing
        // is read.
        if (!expectedIdentity.equals(state.getJSONObject("management_identity").getString("id")))
            throw new IllegalStateException("Panel identity changed");
        JSONArray localRigs = state.getJSONArray("rigs");
        Set<String> currentRigIds = new HashSet<String>();
        // Only identities that pass LanClient.isRigIdentity form the current set, and every later
        // step filters by it.
        for (int i = 0; i < localRigs.length(); i++) {
            String id = rigIdentity(localRigs.getJSONObject(i));
            if (LanClient.isRigIdentity(id)) currentRigIds.add(id);
        }
        // Names live in one preferences file per panel key, so different panels never share
        // entries.
        SharedPreferences names = context.getSharedPreferences("telmevio-rig-names-" + session.panelKey, Context.MODE_PRIVATE);
        // Local names are saved before peer names, so on equal revisions the local name stays.
        saveRigNames(names, localRigs, currentRigIds);
        for (LanClient.PanelConnection peer : session.peers) {
            // Interruption stops peer polling early, but names gathered so far are still returned.
            if (Thread.currentThread().isInterrupted()) break;
            // A failing peer, or one whose identity does not match, is skipped without aborting
            // the load.
            try { saveRigNames(names, fetchState(lan, peer).getJSONArray("rigs"), currentRigIds); }
            catch (Exception ignored) {}
        }

        Map<String, String> result = new HashMap<String, String>();
        SharedPreferences lanDashboard = context.getSharedPreferences("telmevio-lan-dashboard", Context.MODE_PRIVATE);
        SharedPreferences oldNames = context.getSharedPreferences("telmevio-lan-rigs", Context.MODE_PRIVATE);
        for (int i = 0; i < localRigs.length(); i++) {
            JSONObject rig = localRigs.getJSONObject(i);
            String id = rigIdentity(rig);
            if (!currentRigIds.contains(id)) continue;
            // The stored name falls back to the panel's own name when no entry exists.
            String stored = names.getString(id, rig.optString("name"));
            // Older sources are searched only when no entry was stored and the panel name is a
            // qtc- id.
            if (!names.contains(id) && isQtcRigId(stored)) {
                JSONObject rigStatus = rig.optJSONObject("status");
                JSONObject config = rigStatus == null ? null : rigStatus.optJSONObject("config");
                // Older per-rig JSON is read for a name; malformed JSON keeps the current value.
                try { stored = new JSONObject(oldNames.getString(id, "{}")).optString("name", stored); }
                catch (JSONException ignored) {}
                String worker = config == null ? "" : config.optString("worker");
                String displayName = rigStatus == null ? "" : rigStatus.optString("display_name");
                String dashboardName = lanDashboard.getString("name:" + id, "");
                // The worker name falls back to the dashboard widget name when the config has
                // none.
                if (worker.isEmpty()) worker = lanDashboard.getString("widget-name:" + id, "");
                // Priority runs from status display name, to dashboard name, to worker, to the
                // value found so far.
                stored = firstUsableName(displayName, dashboardName, worker, stored);
            }
            // Rigs whose final name is empty are left out of the map.
            if (!stored.isEmpty()) result.put(id, stored);
        }
        return result;
    }

    static LanClient.PanelConnection loginSavedOwner(Context context, LanClient lan) throws Exception {
        JSONObject credentials = new CredentialStore(context, "telmevio-owner-credentials").loadCredentials("https://owner.telmevio.invalid");
        // Returns null when no owner credentials are saved; otherwise it connects with the stored
        // pass.
        return credentials == null ? null : lan.connect(credentials.getString("pass"));
    }

    static LanClient.PanelConnection connectSavedOwner(Context context, LanClient lan) throws Exception {
        JSONObject credentials = new CredentialStore(context, "telmevio-owner-credentials").loadCredentials("https://owner.telmevio.invalid");
        // Returns null when no owner credentials are saved; otherwise it connects with the stored
        // pass.
        return credentials == null ? null : lan.connect(credentials.getString("pass"));
    }

    static JSONObject fetchState(LanClient lan, LanClient.PanelConnection session) throws Exception {
        JSONObject state = lan.sendJson(session, "/api/state", null, 4 * 1024 * 1024, 4000);
        // Throws rather than returning state from a panel whose management identity differs from
        // the session's.
        if (!session.identity.equals(state.getJSONObject("management_identity").getString("id")))
            throw new IllegalStateException("Panel identity changed");
        return state;
    }

    static Map<String, RigRecord> fetchRigs(LanClient lan, LanClient.PanelConnection session, Set<String> currentRigIds)
            throws Exception {
        return buildRigs(lan, session, currentRigIds, fetchState(lan, session));
    }

    static Map<String, RigRecord> buildRigs(LanClient lan, LanClient.PanelConnection session, Set<String> currentRigIds,
                                            JSONObject state) throws Exception {
        ProfitSnapshot profit = new ProfitSnapshot();
        // Profit is optional: any failure leaves an empty snapshot, so records still build, with
        // null profit and a NaN tariff.
        try { profit = parseProfit(lan.sendJson(session, "/api/profit", null, 512 * 1024, 6000), "rig_id"); }
        catch (Exception ignored) {}
        Map<String, RigRecord> result = new HashMap<String, RigRecord>();
        JSONArray rigs = state.getJSONArray("rigs");
        for (int j = 0; j < rigs.length(); j++) {
            JSONObject rig = rigs.getJSONObject(j), status = rig.optJSONObject("status");
            String identity = rigIdentity(rig);
            // Rigs outside the current set are dropped.
            if (!currentRigIds.contains(identity)) continue;
            JSONObject overrides = status == null ? null : status.optJSONObject("rig_power_overrides");
            // LAN records carry no routes; the GPU count prefers gpu_expected, falls back to
            // gpu_peak, and is 0 when both are absent.
            RigRecord record = new RigRecord(rig, null, null, rig.optInt("gpu_expected", rig.optInt("gpu_peak")),
                    overrides);
            // Profit rows are looked up by the panel-local rig id, while the result map is keyed
            // by identity.
            record.profit = profit.rigs.get(rig.optString("id")); record.tariffUsd = profit.tariffUsd; result.put(identity, record);
        }
        return result;
    }

    // Daily USD revenue per unit of hashrate; null when the price or pool data is stale or incomplete.
    static JSONObject buildPriceQuote(JSONObject coin, JSONObject pool, long now) throws Exception {
        // All times here are in epoch seconds.
        long updated = coin.optLong("last_updated_at"); double price = optNumber(coin, "usd");
        double reward = optNumber(pool, "block_reward"), blockSeconds = optNumber(pool, "block_time"),
                rawNet = optNumber(pool, "net_hashrate");
        // A quote is refused when the price is more than a day old or more than 300 s in the
        // future, or when any input is non-positive or not a number.
        if (updated < now - 86400 || updated > now + 300 || !(price > 0) || !(reward > 0)
                || !(blockSeconds > 0) || !(rawNet > 0))
            return null;
        // Blocks per day × reward / network hashrate × price; example: 60 s blocks, reward 2, net
        // 1e9 H/s and price 0.5 give 1440 × 2 / 1e9 × 0.5 = 1.44e-6 USD per H/s per day.
        double perHash = 86400.0 / blockSeconds * reward / rawNet * price;
        // A refresh is due in an hour; expiry is the earlier of one day after the price update and
        // six hours from now.
        return new JSONObject().put("per_hash", perHash).put("refresh", now + 3600).put("expires",
                Math.min(updated + 86400, now + 21600));
    }

    static Map<String, JSONObject> fetchPriceQuotes(Set<String> coins) throws Exception {
        // One price request covers both coins; if it fails, the exception reaches the caller,
        // unlike the per-coin pool failures below.
        JSONObject prices = fetchJson("https://api.coingecko.com/api/v3/simple/price"
                + "?ids=quantus,pearl-2&vs_currencies=usd&include_last_updated_at=true", "");
        Map<String, JSONObject> result = new HashMap<String, JSONObject>();
        for (String coin : coins) {
            // Only qtc and prl are handled; other codes are skipped.
            if (!"qtc".equals(coin) && !"prl".equals(coin)) continue;
            JSONObject data = prices.optJSONObject("qtc".equals(coin) ? "quantus" : "pearl-2");
            if (data == null) continue;
            // A failed pool fetch or a refused quote drops only that coin.
            try {
                JSONObject pool = fetchJson("https://pool.kryptex.com/" + coin + "/api/v1/pool/info", "");
                JSONObject quote = buildPriceQuote(data, pool, System.currentTimeMillis() / 1000);
                if (quote != null) result.put(coin, quote);
            } catch (Exception ignored) {}
        }
        return result;
    }

    static String rigIdentity(JSONObject rig) {
        JSONObject status = rig.optJSONObject("status"), identity = status == null ? null :
                status.optJSONObject("rig_identity");
        String id = identity == null ? "" : identity.optString("id");
        // Prefers status.rig_identity.id when it passes the identity check, otherwise the
        // license_identity field, which may be empty.
        return LanClient.isRigIdentity(id) ? id : rig.optString("license_identity");
    }

    static Map<String, RigRecord> buildPanelRigs(JSONObject inventory, Set<String> currentRigIds) {
        // LinkedHashMap keeps the inventory's rig order in the result.
        Map<String, RigRecord> result = new LinkedHashMap<String, RigRecord>();
        Map<String, JSONObject> panelOffsets = new HashMap<String, JSONObject>();
        JSONArray panels = inventory.optJSONArray("panels");
        // Panel offsets are indexed by device id for rigs that have no offsets of their own.
        for (int i = 0; panels != null && i < panels.length(); i++) {
            JSONObject panel = panels.optJSONObject(i);
            if (panel == null || panel.optJSONObject("power_offsets") == null) continue;
            panelOffsets.put(panel.optString("device"), panel.optJSONObject("power_offsets"));
        }
        Set<String> seen = new HashSet<String>();
        JSONArray rigs = inventory.optJSONArray("rigs");
        for (int i = 0; rigs != null && i < rigs.length(); i++) {
            JSONObject item = rigs.optJSONObject(i);
            if (item == null) continue;
            JSONObject identityObject = item.optJSONObject("rig_identity"); if (identityObject == null) continue;
            // A null current set accepts every identity.
            String identity = identityObject.optString("id"); if (currentRigIds != null && !currentRigIds.contains(identity)) continue;
            // A duplicate identity or a conflict flag removes the rig entirely, including any copy
            // accepted earlier; later copies stay out because seen still holds the id.
            if (!seen.add(identity) || item.optBoolean("identity_conflict")) {
                result.remove(identity);
                continue;
            }
            JSONArray routes = item.optJSONArray("routes"); JSONObject panelRoute = null, directRoute = null, topology = null;
            for (int j = 0; routes != null && j < routes.length(); j++) {
                JSONObject route = routes.optJSONObject(j); if (route == null) continue;
                // Route kinds other than panel and direct are ignored; among direct routes, the
                // last online one with a node id wins.
                String kind = route.optString("kind");
                if ("panel".equals(kind)) {
                    // Topology is the panel route with the latest observed_at, whether online or
                    // not, and it supplies only the GPU count.
                    if (topology == null || route.optLong("observed_at") > topology.optLong("observed_at")) topology = route;
                    // The panel route used for data must be online, with a positive local id and a
                    // device; the smallest age_s wins, and a missing age counts as 90.
                    if (route.optBoolean("online") && route.optInt("local_rig_id") > 0
                            && !route.optString("device").isEmpty() && (panelRoute == null
                            || route.optDouble("age_s", 90.0) < panelRoute.optDouble("age_s", 90.0))) panelRoute = route;
                } else if ("direct".equals(kind) && route.optBoolean("online") && !route.optString("node_id").isEmpty())
                    directRoute = route;
            }
            int gpu = topology == null ? 0 : topology.optInt("gpu_expected", topology.optInt("gpu_peak"));
            // GPU counts outside 1..128 are stored as 0.
            if (gpu <= 0 || gpu > 128) gpu = 0;
            JSONObject itemOffsets = item.optJSONObject("power_offsets");
            // Offsets come from the rig first, then from its panel route's device, then from the
            // inventory's top level; otherwise they stay null.
            JSONObject overrides = itemOffsets != null ? itemOffsets : panelRoute == null ? null :
                    panelOffsets.get(panelRoute.optString("device"));
            if (overrides == null) overrides = inventory.optJSONObject("power_offsets");
            RigRecord record = new RigRecord(item, panelRoute, directRoute, gpu, overrides);
            result.put(identity, record);
        }
        return result;
    }

    private static ProfitSnapshot parseProfit(JSONObject data, String idKey) {
        // The tariff is parsed even when the rows turn out to be stale.
        ProfitSnapshot snapshot = new ProfitSnapshot(); snapshot.tariffUsd = tariffPriceUsd(data);
        double profitAt = optNumber(data, "prices_ts"), now = System.currentTimeMillis() / 1000.0;
        // A prices_ts older than a day or more than 300 s ahead yields a snapshot with no rows; a
        // missing or zero timestamp skips this check.
        if (profitAt > 0 && (profitAt < now - 86400 || profitAt > now + 300)) return snapshot;
        JSONArray remote = data.optJSONArray("rigs");
        for (int i = 0; remote != null && i < remote.length(); i++) {
            JSONObject rig = remote.optJSONObject(i); if (rig == null || !rig.has(idKey)) continue;
            // Without a configured tariff, cost_usd_day is removed from the row in place, so
            // computeProfit returns NaN whenever power is configured.
            if (!data.optBoolean("tariff_configured")) rig.remove("cost_usd_day");
            // Rows without the id key are skipped, and for duplicate ids the last row wins.
            snapshot.rigs.put(rig.optString(idKey), rig);
        }
        return snapshot;
    }

    private static ProfitSnapshot fetchProfitSnapshot(String region, String path,
                                                      String cookie, String idKey) {
        // Any fetch or parse failure gives an empty snapshot instead of an exception.
        try { return parseProfit(fetchRegionJson(region, path, cookie), idKey); }
        catch (Exception ignored) { return new ProfitSnapshot(); }
    }

    static Map<String, RigRecord> fetchPanelRigs(String region, String cookie, Set<String> currentRigIds) throws Exception {
        return attachProfit(region, cookie, currentRigIds, fetchRegionJson(region, "/cloud/panel/inventory", cookie));
    }

    static Map<String, RigRecord> attachProfit(String region, String cookie, Set<String> currentRigIds,
                                               JSONObject inventory) {
        Map<String, RigRecord> result = buildPanelRigs(inventory, currentRigIds);
        Map<String, ProfitSnapshot> panels = new HashMap<String, ProfitSnapshot>();
        // The cloud profit list is fetched lazily, at most once per call, and only when some rig
        // needs the direct fallback.
        ProfitSnapshot cloud = null;
        for (RigRecord record : result.values()) {
            if (record.panelRoute != null) {
                String device = record.panelRoute.optString("device");
                // Each device is queried once, and at most 8 distinct devices per call; rigs on
                // any further device get no panel profit.
                if (!panels.containsKey(device) && panels.size() < 8)
                    panels.put(device, fetchProfitSnapshot(region, "/cloud/panel/data?device="
                            + Uri.encode(device) + "&path=%2Fapi%2Fprofit", cookie, "rig_id"));
                ProfitSnapshot snapshot = panels.get(device);
                // The snapshot is null only for devices beyond that limit.
                if (snapshot != null) {
                    record.profit = snapshot.rigs.get(record.panelRoute.optString("local_rig_id"));
                    record.tariffUsd = snapshot.tariffUsd;
                }
            }
            // Falls back when the panel row is missing or lacks a non-negative usd_day, provided
            // the rig has a direct route.
            if (!(optNumber(record.profit, "usd_day") >= 0) && record.directRoute != null) {
                if (cloud == null) cloud = fetchProfitSnapshot(region, "/cloud/api/profit", cookie, "node_id");
                JSONObject fallback = cloud.rigs.get(record.directRoute.optString("node_id"));
                if (fallback != null) record.profit = fallback;
                // The cloud tariff fills only a tariff that is still NaN, so a panel tariff is
                // kept.
                if (Double.isNaN(record.tariffUsd)) record.tariffUsd = cloud.tariffUsd;
            }
        }
        return result;
    }

    static JSONObject fetchRegionJson(String baseUrl, String path, String cookie) throws Exception {
        // Only base URLs accepted by CloudRegion.isKnownRegionUrl are fetched, so the cookie is
        // sent only to those.
        if (!CloudRegion.isKnownRegionUrl(baseUrl)) throw new IllegalArgumentException("Unknown TELMEVIO Cloud region");
        return fetchJson(baseUrl + path, cookie);
    }

    private static String poolOf(JSONObject status) {
        JSONObject config = status == null ? null : status.optJSONObject("config");
        return config == null ? "" : config.optString("pool");
    }

    private static JSONObject fetchJson(String rawUrl, String cookie) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(rawUrl).openConnection();
        // Redirects are not followed, so a 3xx response is treated as a failure below.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(4000); connection.setReadTimeout(5000);
        connection.setUseCaches(false); connection.setRequestProperty("Accept", "application/json");
        // An empty cookie sends no Cookie header.
        if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        // Any status other than 200 leaves stream null, which the body turns into an exception;
        // the connection is still disconnected in finally.
        try (InputStream stream = connection.getResponseCode() == 200 ? connection.getInputStream() : null;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (stream == null) throw new IllegalStateException("Dashboard sync unavailable");
            byte[] buffer = new byte[8192]; int read;
            while ((read = stream.read(buffer)) != -1) {
                // A body is rejected once it would exceed 2,000,000 bytes, before the chunk that
                // crosses the limit is written.
                if (output.size() + read > 2_000_000) throw new IllegalStateException("Dashboard response too large");
                output.write(buffer, 0, read);
            }
            // The body is decoded as UTF-8; a body that is not a JSON object throws JSONException.
            return new JSONObject(output.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    static String readSessionCookie(String baseUrl) {
        // Reads the cookies for the region's direct cloud URL from the WebView cookie store; the
        // result is null when there are none.
        String cookies = CookieManager.getInstance().getCookie(CloudRegion.cloudDirectUrl(baseUrl));
        if (cookies != null) for (String cookie : cookies.split(";")) {
            cookie = cookie.trim();
            // Returns the whole "telmevio_sess=value" pair ready for a Cookie header; an empty value
            // is ignored, and "" means no session.
            if (cookie.startsWith("telmevio_sess=") && cookie.length() > "telmevio_sess=".length()) return cookie;
        }
        return "";
    }
}
