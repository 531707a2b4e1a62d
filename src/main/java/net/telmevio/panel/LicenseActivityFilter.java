/*
 * Picks snapshot keys to act on: fresh external license claims beyond the oldest limit, and
 * stopped non-telmevio miners. selectActiveMiners fills both result collections in one pass; their
 * insertion order puts overflow external claims sorted by start time first, then miners in map
 * iteration order.
 */
package net.telmevio.panel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class LicenseActivityFilter {
    static final int LIMIT = 2;

    final Set<String> keys = new LinkedHashSet<>();
    final Map<String, String> invocationsByKey = new LinkedHashMap<>();

    private LicenseActivityFilter() {}

    // Collects the fresh external claims beyond the oldest `limit` ones, with
    // their invocations, and, once the external claims fill the limit, the
    // stopped miners other than telmevio.
    static LicenseActivityFilter selectActiveMiners(
            Map<String, JSONObject> all, int limit, long panelEpochTime) {
        LicenseActivityFilter result = new LicenseActivityFilter();
        // A negative limit returns an empty result.
        if (limit < 0) return result;
        List<String> external = new ArrayList<>();
        List<String> miners = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : all.entrySet()) {
            String key = entry.getKey();
            JSONObject snapshot = entry.getValue();
            JSONObject activity = snapshot.optJSONObject("license_activity");
            // A claim counts only with a 32 lowercase hex invocation and a positive start at most
            // 60 seconds past the panel's epoch time.
            if (activity != null
                    && "external".equals(activity.optString("kind"))
                    && activity.optString("invocation").matches("[a-f0-9]{32}")
                    && activity.optLong("started") > 0
                    && activity.optLong("started") <= panelEpochTime + 60) {
                external.add(key);
                continue;
            }
            JSONObject miner = snapshot.optJSONObject("miner");
            JSONObject config = snapshot.optJSONObject("config");
            String actionName = config == null
                    ? "" : config.optString("miner").trim().toLowerCase(Locale.ROOT);
            // Despite its name, active is true when the miner is stopped or reports running as
            // exactly false; a missing or non-boolean running does not count.
            boolean active = snapshot.optBoolean("miner_stopped")
                    || (miner != null && Boolean.FALSE.equals(miner.opt("running")));
            if (active && !actionName.isEmpty()
                    && !actionName.equals("telmevio")
                    && !actionName.equals("telmevio_miner")) {
                miners.add(key);
            }
        }
        // Ties on start time are broken by key, keeping the order deterministic.
        external.sort(Comparator.comparingLong(
                (String key) -> startedAt(all, key)).thenComparing(key -> key));
        // The oldest limit claims are kept out; e.g. limit 2 with four claims selects the two
        // newest.
        for (int i = limit; i < external.size(); i++) {
            String key = external.get(i);
            result.keys.add(key);
            result.invocationsByKey.put(key, all.get(key)
                    .optJSONObject("license_activity").optString("invocation"));
        }
        // Miners join only once external claims reach the limit; with limit 0 they always join.
        if (external.size() >= limit) result.keys.addAll(miners);
        return result;
    }

    private static long startedAt(
            Map<String, JSONObject> all, String key) {
        return all.get(key).optJSONObject("license_activity").optLong("started");
    }

}
