package net.telmevio.panel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The panel page's management selection, kept in its own preferences file. Staged addresses do
 * not configure it; only bindPanel does.
 */
final class ConnectionStateStore {
    private final SharedPreferences prefs;
    // Open channel to the page; cleared by closePort().
    private WebMessagePort port;

    ConnectionStateStore(Context context) {
        this(context, "telmevio-mode");
    }

    ConnectionStateStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    JSONObject getState() throws JSONException {
        return new JSONObject()
                .put("mode", prefs.getString("mode", "unconfigured"))
                .put("endpoint", prefs.getString("endpoint", ""))
                .put("identity", prefs.getString("identity", ""))
                .put("pending", new JSONArray(prefs.getString("pending", "[]")));
    }

    void stageBackup(String primary, String secondary) {
        prefs.edit().putString("primary", primary == null ? "" : primary)
                .putString("secondary", secondary == null ? "" : secondary).apply();
    }

    /**
     * Index 0 is the primary address, index 1 the secondary. The bound endpoint and the staged
     * addresses come first; the given ones fill what the store lacks.
     */
    String[] resolveEndpoints(String primary, String secondary) {
        String first = prefs.getString("endpoint", "");
        if (first.isEmpty()) first = prefs.getString("primary", "");
        if (first.isEmpty()) first = primary == null ? "" : primary;
        String second = prefs.getString("secondary", "");
        if (second.isEmpty()) second = secondary == null ? "" : secondary;
        return new String[]{first, second};
    }

    void rememberOrigin(String url) {
        if (!UrlChecks.isWebUrl(url) || "about:blank".equals(url)) return;
        Set<String> origins = new HashSet<>(prefs.getStringSet("origins", new HashSet<>()));
        if (origins.add(UrlChecks.originOf(url))) prefs.edit().putStringSet("origins", origins).apply();
    }

    void bindPanel(LanClient.PanelConnection connection) {
        // Pending commands stay: a store is bound again only to the panel they belong to.
        prefs.edit().putString("mode", "local").putString("endpoint", connection.endpoint)
                .putString("identity", connection.identity).apply();
    }

    /**
     * A page on the bound or a remembered origin gets the state with the second end of a channel,
     * and answers with {"pending": [...]} through it.
     */
    void attachPort(WebView view, String url) {
        closePort();
        if (!UrlChecks.isWebUrl(url) || "about:blank".equals(url)) return;
        String origin = UrlChecks.originOf(url);
        if (!origin.equals(UrlChecks.originOf(prefs.getString("endpoint", "")))
                && !prefs.getStringSet("origins", new HashSet<>()).contains(origin)) return;
        WebMessagePort[] channel = view.createWebMessageChannel();
        WebMessagePort localPort = channel[0];
        port = localPort;
        localPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort from, WebMessage message) {
                // Late messages after closePort() or a newer attach are ignored.
                if (port == localPort) takePending(message.getData());
            }
        });
        try {
            view.postWebMessage(new WebMessage(getState().toString(),
                    new WebMessagePort[]{channel[1]}), Uri.parse(origin));
        } catch (JSONException e) {
            channel[1].close();
            closePort();
        }
    }

    private void takePending(String data) {
        // Anything but a JSON object with a pending list is ignored.
        try {
            JSONArray pending = new JSONObject(data).getJSONArray("pending");
            prefs.edit().putString("pending", pending.toString()).apply();
        } catch (Exception ignored) { }
    }

    void closePort() {
        if (port != null) {
            port.close();
            port = null;
        }
    }
}
