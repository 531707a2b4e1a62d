package net.telmevio.panel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.http.SslError;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the management panel and to the rigs, on the LAN or (with vpn) over the tailnet.
 * Every call may block on the network: run it off the main thread.
 */
final class LanClient {
    /** A panel the owner signed in to. */
    static final class PanelConnection {
        final String endpoint, identity, token, host, ownerHash, panelKey, pin;
        final List<PanelConnection> peers;

        PanelConnection(String endpoint, String identity, String token, String ownerHash, String pin,
                List<PanelConnection> peers) {
            this.endpoint = endpoint;
            this.identity = identity;
            this.token = token;
            this.host = URI.create(endpoint).getHost();
            this.ownerHash = ownerHash;
            this.panelKey = panelKeyFor(endpoint);
            this.pin = pin;
            this.peers = peers;
        }

        /** True when the certificate is the one this panel showed at sign-in. */
        boolean trustsCertificate(SslError error) {
            if (pin.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
            try {
                X509Certificate certificate = error.getCertificate().getX509Certificate();
                return certificate != null && pin.equals(sha256Hex(certificate.getEncoded()));
            } catch (Exception e) {
                return false;
            }
        }
    }

    private final Context context;
    private final boolean vpn;

    LanClient(Context context, boolean vpn) {
        this.context = context;
        this.vpn = vpn;
    }

    /**
     * GET without a body, POST with one. A non-2xx answer throws IllegalStateException("HTTP " +
     * code), and so does an answer longer than maxBytes.
     */
    static JSONObject exchangeJson(HttpURLConnection c, String token, JSONObject body, int maxBytes,
            int timeoutMs) throws Exception {
        send(c, token, body, timeoutMs);
        return readJson(c, maxBytes);
    }

    /** Sends the request and checks the status; the answer is left to readJson. */
    private static void send(HttpURLConnection c, String token, JSONObject body, int timeoutMs) throws Exception {
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestProperty("Accept", "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream output = c.getOutputStream()) {
                output.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        if (code < 200 || code > 299) throw new IllegalStateException("HTTP " + code);
    }

    private static JSONObject readJson(HttpURLConnection c, int maxBytes) throws Exception {
        try (InputStream input = c.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (bytes.size() + read > maxBytes) throw new IllegalStateException("Response too large");
                bytes.write(buffer, 0, read);
            }
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    /** Owner id derived from the owner secret (SHA-256 hex), never the secret itself. */
    static String hashOwnerSecret(String secret) {
        return sha256Hex(secret.getBytes(StandardCharsets.UTF_8));
    }

    static boolean isRigIdentity(String id) {
        return id != null && id.matches("rig:[0-9a-f]{32}");
    }

    /** The URL's origin, written so that it can name a preferences file. */
    static String panelKeyFor(String url) {
        String origin = CredentialStore.normalizeOrigin(url);
        return origin == null ? "" : origin.replaceAll("[^a-z0-9.-]", "_");
    }

    /** The URL with a trailing slash, so paths can be appended. */
    static String toBaseUrl(String url) {
        return url.endsWith("/") ? url : url + "/";
    }

    /** Signs the owner in at the first panel of this route that accepts the secret; null if none does. */
    PanelConnection connect(String ownerSecret) throws Exception {
        String ownerHash = hashOwnerSecret(ownerSecret);
        Set<String> candidates = new LinkedHashSet<>();
        if (vpn) {
            candidates.add(ConnectionResolver.getPanelUrl(context));
            candidates.add(panelUrlForHost(context.getSharedPreferences("telmevio-primary-hints",
                    Context.MODE_PRIVATE).getString(ownerHash, "")));
        } else {
            SharedPreferences prefs = context.getSharedPreferences("telmevio", Context.MODE_PRIVATE);
            for (String key : new String[] {"manual_lan_panel", "panel_url", "panel_url2"}) {
                candidates.add(prefs.getString(key, ""));
            }
        }
        for (String url : candidates) {
            if (!(vpn ? UrlChecks.isTailnetUrl(url) : UrlChecks.isPrivateNetworkUrl(url))) continue;
            try {
                return login(CredentialStore.normalizeOrigin(url) + "/", ownerSecret, ownerHash);
            } catch (Exception ignored) {}
        }
        return null;
    }

    private PanelConnection login(String endpoint, String secret, String ownerHash) throws Exception {
        HttpURLConnection c = open(endpoint + "api/owner/session");
        send(c, null, new JSONObject().put("secret", secret), 5000);
        // The certificate is read while the connection is open, before the answer is consumed.
        String pin = c instanceof HttpsURLConnection
                ? sha256Hex(((HttpsURLConnection) c).getServerCertificates()[0].getEncoded()) : "";
        JSONObject reply = readJson(c, 1 << 20);
        // The panel tells where it is on the tailnet; the tailnet route tries that host later.
        String tailnetHost = reply.optString("tailnet_host");
        if (!tailnetHost.isEmpty()) {
            context.getSharedPreferences("telmevio-primary-hints", Context.MODE_PRIVATE).edit()
                    .putString(ownerHash, tailnetHost).apply();
        }
        List<PanelConnection> peers = new ArrayList<>();
        JSONArray list = reply.optJSONArray("peers");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject peer = list.getJSONObject(i);
            peers.add(new PanelConnection(toBaseUrl(peer.getString("endpoint")),
                    peer.getJSONObject("management_identity").getString("id"), peer.getString("token"),
                    ownerHash, "", new ArrayList<>()));
        }
        return new PanelConnection(endpoint, reply.getJSONObject("management_identity").getString("id"),
                reply.getString("token"), ownerHash, pin, peers);
    }

    /** Path relative to the panel root, such as "/api/state"; POST when body is set. */
    JSONObject sendJson(PanelConnection connection, String path, JSONObject body, int maxBytes,
            int timeoutMs) throws Exception {
        return exchangeJson(open(connection.endpoint + path.substring(1)), connection.token, body,
                maxBytes, timeoutMs);
    }

    /** GET from the panel at url with saved Basic credentials {"user","pass"}. */
    JSONObject fetchJson(String url, JSONObject credential, String path) throws Exception {
        HttpURLConnection c = open(CredentialStore.normalizeOrigin(url) + path);
        c.setRequestProperty("Authorization", basic(credential.getString("user"), credential.getString("pass")));
        return exchangeJson(c, null, null, 4 << 20, 6000);
    }

    /** Whether the session's panel still answers with the identity it signed in with. */
    boolean verify(PanelConnection connection) throws Exception {
        return connection.identity.equals(sendJson(connection, "/api/identity", null, 64 * 1024, 4000)
                .getJSONObject("management_identity").getString("id"));
    }

    /** The saved owner's session at the origin of url, or null without a saved owner. */
    PanelConnection findPanel(String url) throws Exception {
        JSONObject owner = new CredentialStore(context, "telmevio-owner-credentials")
                .loadCredentials("https://owner.telmevio.invalid");
        if (owner == null) return null;
        String secret = owner.getString("pass");
        return login(CredentialStore.normalizeOrigin(url) + "/", secret, hashOwnerSecret(secret));
    }

    /** connect(), and with coinRig set, only a panel whose state lists that rig. */
    PanelConnection findPrimaryPanel(String ownerSecret, String coinRig) throws Exception {
        PanelConnection found = connect(ownerSecret);
        if (found == null || coinRig.isEmpty()) return found;
        JSONArray rigs = sendJson(found, "/api/state", null, 4 << 20, 4000).getJSONArray("rigs");
        for (int i = 0; i < rigs.length(); i++) {
            if (coinRig.equals(PanelSync.rigIdentity(rigs.getJSONObject(i)))) return found;
        }
        return null;
    }

    /** True when a panel answers at url and asks for a login. */
    boolean probePanel(String url) throws Exception {
        HttpURLConnection c = open(toBaseUrl(url) + "api/identity");
        c.setConnectTimeout(4000);
        c.setReadTimeout(4000);
        c.setInstanceFollowRedirects(false);
        try {
            return c.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED
                    && String.valueOf(c.getHeaderField("WWW-Authenticate")).startsWith("Basic");
        } finally {
            c.disconnect();
        }
    }

    String panelUrlForHost(String host) {
        return host.isEmpty() ? "" : "https://" + host + "/";
    }

    /** Whether an owner rig of this route's index answers with direct credentials. */
    boolean hasReachableVpnRigs(Context c) throws Exception {
        for (Map.Entry<String, JSONObject> entry : indexedOwnerRigs().entrySet()) {
            if (fetchIndexedStatus(entry.getKey(), entry.getValue()) != null) return true;
        }
        return false;
    }

    /** The owner rigs of this route's index ({endpoint, pin, owner, name}) by identity, in order. */
    Map<String, JSONObject> indexedOwnerRigs() throws JSONException {
        Map<String, JSONObject> rigs = new TreeMap<>();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(vpn ? "telmevio-vpn-rigs" : "telmevio-lan-rigs",
                Context.MODE_PRIVATE).getAll().entrySet()) {
            if (!isRigIdentity(entry.getKey()) || !(entry.getValue() instanceof String)) continue;
            JSONObject rig = new JSONObject((String) entry.getValue());
            if (rig.optBoolean("owner")) rigs.put(entry.getKey(), rig);
        }
        return rigs;
    }

    /** The indexed rig's own status when it answers as that rig, else null. */
    JSONObject fetchIndexedStatus(String identity, JSONObject rig) {
        try {
            JSONObject status = requestIndexedRig(identity, rig, "status");
            return identity.equals(status.getJSONObject("rig_identity").optString("id")) ? status : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** POST api/<action> to an indexed rig with the direct credentials saved for it. */
    JSONObject requestIndexedRig(String identity, JSONObject rig, String action) throws Exception {
        JSONObject key = new CredentialStore(context, "telmevio-direct-credentials")
                .loadCredentials(DirectRigActivity.credentialOrigin(identity));
        return requestRig(rig.getString("endpoint"), action, key.getString("pass"), null, rig.optString("pin"));
    }

    String getVpnProvider() {
        return isTailscaleActive("com.tailscale.ipn") ? "Tailscale" : "";
    }

    /** A VPN transport is active and the package is installed. */
    boolean isTailscaleActive(String pkg) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager == null ? null
                : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false;
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** POST <endpoint>api/<action> as the rig's owner; an https rig is trusted only by its pin. */
    JSONObject requestRig(String endpoint, String action, String pass, JSONObject params, String pin)
            throws Exception {
        HttpURLConnection c = open(toBaseUrl(endpoint) + "api/" + action);
        if (c instanceof HttpsURLConnection) {
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[] {new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String type)
                        throws CertificateException {
                    throw new CertificateException("Not a client");
                }
                @Override public void checkServerTrusted(X509Certificate[] chain, String type)
                        throws CertificateException {
                    if (!sha256Hex(chain[0].getEncoded()).equals(pin)) throw new CertificateException("Pin mismatch");
                }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            ((HttpsURLConnection) c).setSSLSocketFactory(tls.getSocketFactory());
            // The pin is the trust: the rig's certificate need not name its host.
            ((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
        }
        c.setRequestProperty("Authorization", basic("owner", pass));
        return exchangeJson(c, null, params == null ? new JSONObject() : params, 1 << 20, 4000);
    }

    private static HttpURLConnection open(String url) throws Exception {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    private static String basic(String user, String pass) {
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
