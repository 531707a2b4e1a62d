package net.telmevio.panel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Map;

import org.json.JSONObject;

/**
 * Resolves how the app can reach the panel, probing each mode in a fixed order:
 *
 *   LAN → remembered panel tailnet URL → remote session → paired rigs over the VPN → Tailscale login.
 *
 * resolve() and isLanReachable() may block on the network: call them from a background thread.
 */
final class ConnectionResolver {
    /** How to reach the panel. */
    enum ConnectionMode { LAN, VPN_RIGS, TAIL_PANEL, TAIL_LOGIN, TAIL_UNAVAILABLE, NONE }

    /**
     * The result of one resolve() call. Fields are final, so seeing changed network state needs a
     * new resolve.
     */
    final ConnectionMode mode;
    /** Panel URL for TAIL_PANEL and TAIL_LOGIN; empty otherwise. */
    final String panelUrl;
    /** Remote-session connection for TAIL_PANEL; null otherwise. */
    final LanClient.PanelConnection candidate;

    private ConnectionResolver(ConnectionMode mode, String panelUrl, LanClient.PanelConnection candidate) {
        this.mode = mode;
        this.panelUrl = panelUrl;
        this.candidate = candidate;
    }

    /** Any saved owner, direct or panel credentials. Cheap: storage reads only, no network. */
    static boolean hasAnyCredentials(Context c) {
        // Any entry in the panel credential file counts, whatever origin it is keyed by.
        return hasOwnerCredentials(c)
                || !c.getSharedPreferences("telmevio-credentials", Context.MODE_PRIVATE).getAll().isEmpty();
    }

    /** Whether an owner login or direct rig credentials are saved. Cheap: storage reads only. */
    static boolean hasOwnerCredentials(Context c) {
        try {
            // The owner login is stored under a fixed placeholder origin. A read failure counts as
            // no owner login and falls through to the direct-credential check.
            if (new CredentialStore(c, "telmevio-owner-credentials").loadCredentials("https://owner.telmevio.invalid") != null) {
                return true;
            }
        } catch (Exception ignored) {}
        return !c.getSharedPreferences("telmevio-direct-credentials", Context.MODE_PRIVATE).getAll().isEmpty();
    }

    /** Full resolve, probes included. Run from a background thread. */
    static ConnectionResolver resolve(Context c) {
        // 1. LAN first.
        if (isLanReachable(c)) {
            return new ConnectionResolver(ConnectionMode.LAN, "", null);
        }
        // One client is shared by every later probe in this call.
        LanClient direct = new LanClient(c, true);
        // 2. Remembered panel tailnet URL: verified only with the credential saved for its own origin.
        String panel = getPanelUrl(c);
        // A saved URL that is not an HTTPS tailnet URL skips straight to the remote session.
        if (UrlChecks.isTailnetHttpsUrl(panel)) {
            try {
                // The credential is looked up by the normalized origin of the URL, not the URL as
                // saved.
                JSONObject credential = new CredentialStore(c).loadCredentials(CredentialStore.normalizeOrigin(panel));
                if (credential != null) {
                    JSONObject identity = direct.fetchJson(panel, credential, "/api/identity")
                            .getJSONObject("management_identity");
                    // Only an id of the form panel: plus 32 lowercase hex chars is accepted. Any
                    // other id, a missing field or a failed fetch falls through to step 3.
                    if (identity.getString("id").matches("panel:[a-f0-9]{32}")) {
                        // This is verified by the stored credential, so no remote-session
                        // connection is carried.
                        return new ConnectionResolver(ConnectionMode.TAIL_PANEL, panel, null);
                    }
                }
            } catch (Exception ignored) {}
        }
        // 3. Remote session connection.
        try {
            LanClient.PanelConnection remote = PanelSync.loginSavedOwner(c, direct);
            // A loaded session counts only once verify() confirms it. Null means none is saved.
            if (remote != null && direct.verify(remote)) {
                return new ConnectionResolver(ConnectionMode.TAIL_PANEL, remote.endpoint, remote);
            }
        } catch (Exception ignored) {}
        // 4. Paired rigs over the VPN.
        try {
            if (direct.hasReachableVpnRigs(c)) {
                return new ConnectionResolver(ConnectionMode.VPN_RIGS, "", null);
            }
        } catch (Exception ignored) {}
        // 5. Tailscale client with tailnet access and no cloud session cookie: try the panel login,
        //    first at the saved URL, then at the host learned for the owner.
        if ("Tailscale".equals(direct.getVpnProvider()) && (UrlChecks.isTailnetHttpsUrl(panel) || hasVpnAccess(c, true))
                && PanelSync.readSessionCookie(CloudRegion.getCloudBaseUrl(c)).isEmpty()) {
            // Past this point the result is always TAIL_LOGIN or TAIL_UNAVAILABLE, never NONE.
            try {
                // panel may be plain HTTP or empty here when only hasVpnAccess qualified.
                if (direct.probePanel(panel)) {
                    return new ConnectionResolver(ConnectionMode.TAIL_LOGIN, panel, null);
                }
            } catch (Exception ignored) {}
            try {
                JSONObject credential = new CredentialStore(c, "telmevio-owner-credentials")
                        .loadCredentials("https://owner.telmevio.invalid");
                if (credential != null) {
                    // Hints are keyed by an id derived from the owner secret, not by the secret
                    // itself.
                    String id = LanClient.hashOwnerSecret(credential.getString("pass"));
                    String learned = c.getSharedPreferences("telmevio-primary-hints", Context.MODE_PRIVATE)
                            .getString(id, "");
                    String learnedUrl = direct.panelUrlForHost(learned);
                    // Skips the learned URL when it equals the saved one, which was just probed.
                    if (!learnedUrl.equals(panel) && direct.probePanel(learnedUrl)) {
                        return new ConnectionResolver(ConnectionMode.TAIL_LOGIN, learnedUrl, null);
                    }
                }
            } catch (Exception ignored) {}
            // Tailscale conditions held but no panel answered.
            return new ConnectionResolver(ConnectionMode.TAIL_UNAVAILABLE, "", null);
        }
        return new ConnectionResolver(ConnectionMode.NONE, "", null);
    }

    /** Probes only the remote-session connection and the paired rigs, without the tailnet panel checks.
     *  Run from a background thread. */
    static boolean isLanReachable(Context c) {
        // This client is separate from the one resolve() builds afterwards.
        LanClient direct = new LanClient(c, false);
        try {
            LanClient.PanelConnection remote = PanelSync.loginSavedOwner(c, direct);
            if (remote != null && direct.verify(remote)) {
                return true;
            }
        } catch (Exception ignored) {}
        try {
            // Any exception from either probe counts as unreachable.
            return direct.hasReachableVpnRigs(c);
        } catch (Exception ignored) {
            return false;
        }
    }

    /** The saved panel URL, preferring a tailnet HTTPS URL from either setting.
     *  Cheap: SharedPreferences only. */
    static String getPanelUrl(Context c) {
        SharedPreferences p = c.getSharedPreferences("telmevio", Context.MODE_PRIVATE);
        String configured = p.getString("panel_url", "");
        // Order: HTTPS tailnet panel_url, then HTTPS tailnet tailnet_panel, then panel_url if it
        // is any tailnet URL, else tailnet_panel as stored.
        if (UrlChecks.isTailnetHttpsUrl(configured)) {
            return configured;
        }
        String vpn = p.getString("tailnet_panel", "");
        if (UrlChecks.isTailnetHttpsUrl(vpn)) {
            return vpn;
        }
        return UrlChecks.isTailnetUrl(configured) ? configured : vpn;
    }

    /** True when credentials are saved for the tailnet panel, the owner has a tailnet host hint, or an
     *  owner VPN rig has saved direct credentials. With {@code learn}, a tailnet hint is remembered. */
    static boolean hasVpnAccess(Context c, boolean learn) {
        try {
            String tail = getPanelUrl(c);
            // Any tailnet URL qualifies here, not only HTTPS as in step 2 of resolve().
            if (UrlChecks.isTailnetUrl(tail)
                    && new CredentialStore(c).loadCredentials(CredentialStore.normalizeOrigin(tail)) != null) {
                return true;
            }
            JSONObject credential = new CredentialStore(c, "telmevio-owner-credentials")
                    .loadCredentials("https://owner.telmevio.invalid");
            if (credential != null) {
                String id = LanClient.hashOwnerSecret(credential.getString("pass"));
                SharedPreferences prefs = c.getSharedPreferences("telmevio-primary-hints", Context.MODE_PRIVATE);
                // A flag remembered by an earlier call with learn short-circuits the remaining
                // checks.
                if (prefs.getBoolean("vpn:" + id, false)) {
                    return true;
                }
                String learned = prefs.getString(id, "");
                if (UrlChecks.isTailnetUrl("https://" + learned + "/")) {
                    // With learn, the flag is persisted. Without it, the hint counts only when it
                    // equals the saved panel URL's host.
                    if (learn) {
                        // apply() writes asynchronously. The in-memory value is visible at once.
                        prefs.edit().putBoolean("vpn:" + id, true).apply();
                        return true;
                    }
                    if (learned.equals(Uri.parse(tail).getHost())) {
                        return true;
                    }
                }
            }
            CredentialStore directStore = new CredentialStore(c, "telmevio-direct-credentials");
            for (Map.Entry<String, ?> entry : c.getSharedPreferences("telmevio-vpn-rigs", Context.MODE_PRIVATE)
                    .getAll().entrySet()) {
                // Non-rig keys and non-string values are skipped. A malformed JSON value throws,
                // and the whole check returns false.
                if (LanClient.isRigIdentity(entry.getKey()) && entry.getValue() instanceof String) {
                    JSONObject rig = new JSONObject((String) entry.getValue());
                    // A rig qualifies only with a tailnet endpoint, the owner flag, and direct
                    // credentials saved for its origin.
                    if (UrlChecks.isTailnetUrl(rig.optString("endpoint")) && rig.optBoolean("owner")
                            && directStore.loadCredentials(DirectRigActivity.credentialOrigin(entry.getKey())) != null) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
