/*
 * Fetches chart history for one rig from a panel on the LAN and merges it into a points array
 * saved in SharedPreferences under a key per panel, rig and span. An in-memory binding, reloaded
 * from /api/state when the panel changes or its expiry passes, maps stable rig identities to the
 * panel's local numeric ids. When the lookup, request or checks fail, the last saved points for
 * that key are returned, and the error surfaces only when nothing was saved. applyState and the
 * reload step in fetchHistory share the object lock.
 */
package net.telmevio.panel;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Caches panel history and keeps stable rig identifiers bound to one panel. */
final class HistoryCache {
    private final LanClient lan;
    private final SharedPreferences prefs;

    /**
     * Panel the binding belongs to; a different panel key forces a reload.
     */
    private String panelKey = "";
    private LanClient.PanelConnection activeConnection;
    /**
     * Empty until a state is applied; a value of 0 marks an identity reported by more than one
     * rig.
     */
    private Map<String, Integer> rigIds = new HashMap<>();
    /**
     * Deadline on the elapsedRealtime clock, so wall-clock changes do not move it.
     */
    private long expiresAt;

    HistoryCache(LanClient lan, SharedPreferences prefs) {
        this.lan = lan;
        this.prefs = prefs;
    }

    /** Maps each valid rig identity to its local id; identities seen more than once map to 0. */
    static Map<String, Integer> indexRigs(JSONArray rigs) {
        Map<String, Integer> indexed = new HashMap<>();
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject status = rigs.optJSONObject(i) == null
                ? null : rigs.optJSONObject(i).optJSONObject("status");
            JSONObject identity = status == null
                ? null : status.optJSONObject("rig_identity");
            if (identity == null) continue;
            String rigId = identity.optString("id");
            // Only "rig:" followed by 32 lowercase hex digits is indexed; a repeat stores 0, e.g.
            // two rigs reporting one id leave it at 0, which fetchHistory rejects.
            if (rigId.matches("rig:[0-9a-f]{32}")) {
                indexed.put(rigId, indexed.containsKey(rigId)
                    ? 0 : rigs.optJSONObject(i).optInt("id"));
            }
        }
        return indexed;
    }

    static boolean isSupportedSpan(int seconds) {
        // One hour, one day or one week, in seconds.
        return seconds == 3_600 || seconds == 86_400 || seconds == 604_800;
    }

    /** Puts a freshly polled panel state into the cache. */
    synchronized void applyState(LanClient.PanelConnection activeConnection, JSONArray rigs) {
        this.panelKey = activeConnection.panelKey;
        this.activeConnection = activeConnection;
        this.rigIds = indexRigs(rigs);
        // A freshly applied binding stays valid for 60 seconds.
        this.expiresAt = SystemClock.elapsedRealtime() + 60_000L;
    }

    JSONObject fetchHistory(String url, String rigId, int seconds)
        throws Exception {
        // Checked before the try, so bad input always throws instead of falling back to saved
        // points.
        if (!isSupportedSpan(seconds) || !rigId.matches("rig:[0-9a-f]{32}"))
            throw new IllegalArgumentException("Invalid history target");
        String panel = LanClient.panelKeyFor(url);
        // e.g. "<panel>/rig:<hex>/3600", so each span of each rig keeps its own saved array.
        String key = panel + "/" + rigId + "/" + seconds;
        try {
            LanClient.PanelConnection active;
            Integer localId;
            synchronized (this) {
                long now = SystemClock.elapsedRealtime();
                // Fields are reset and a 15-second expiry set before contacting the panel, so if
                // discovery or the state request fails, calls within those 15 seconds reuse the
                // empty binding and fall back to saved points without retrying.
                if (!panelKey.equals(panel) || now >= expiresAt) {
                    this.panelKey = panel; activeConnection = null;
                    rigIds = new HashMap<>();
                    expiresAt = now + 15_000L;
                    LanClient.PanelConnection found = lan.findPanel(url);
                    if (found != null) {
                        JSONObject state = lan.sendJson(found, "/api/state", null,
                            4 * 1024 * 1024, 8_000);
                        String checked = state.getJSONObject("management_identity")
                            .getString("id");
                        // The state must report the same management identity as the discovered
                        // connection; otherwise nothing is applied.
                        if (!found.identity.equals(checked))
                            throw new IllegalStateException("Panel identity changed");
                        applyState(found, state.getJSONArray("rigs"));
                    }
                }
                // Copied under the lock so the history request below runs without holding it.
                active = activeConnection; localId = rigIds.get(rigId);
            }
            // A null id means the panel did not list this identity; 0 means it was duplicated.
            if (active == null || localId == null || localId <= 0) {
                throw new IllegalStateException("Archive unavailable");
            }
            JSONObject body = lan.sendJson(active, "/api/chart-history?id="
                + localId + "&seconds=" + seconds + "&owner=" + Uri.encode(rigId), null,
                128 * 1024, 6_000);
            JSONArray fresh = body.getJSONArray("points");
            // More than 170 points is rejected, which falls back to the saved data.
            if (fresh.length() > 170) throw new IllegalStateException("Unexpected archive size");
            TreeMap<Long, JSONObject> merged = new TreeMap<>();
            long nowSeconds = System.currentTimeMillis() / 1_000;
            // Only points within the last span up to now are kept; e.g. span 3600 at now 10000
            // keeps ts 6400 through 10000.
            long cutoff = nowSeconds - seconds;
            // Saved points go in first and fresh ones second, so a fresh point replaces a saved
            // one with the same ts; null points get ts 0 and drop out, and the TreeMap keeps time
            // order.
            for (JSONArray part : new JSONArray[] {new JSONArray(
                prefs.getString(key, "[]")), fresh }) {
                for (int j = 0; j < part.length(); j++) {
                    JSONObject point = part.optJSONObject(j);
                    long at = point == null ? 0 : point.optLong("ts");
                    if (at >= cutoff && at <= nowSeconds)
                        merged.put(at, point);
                }
            }
            JSONArray points = new JSONArray(merged.values());
            // The pruned merge replaces the saved array for this key.
            prefs.edit().putString(key, points.toString()).apply();
            // Returns the response body with its points replaced by the merged list.
            return body.put("points", points);
        } catch (Exception error) {
            // Any failure in the try, including an identity mismatch, returns the saved points for
            // this key unpruned; the error is rethrown only when nothing was saved.
            String saved = prefs.getString(key, null);
            if (saved == null) throw error;
            return new JSONObject().put("points", new JSONArray(saved));
        }
    }
}
