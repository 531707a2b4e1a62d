package net.telmevio.panel;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** User name and password per origin, in a private preferences file. */
final class CredentialStore {
    private final SharedPreferences prefs;

    CredentialStore(Context context) {
        this(context, "telmevio-credentials");
    }

    CredentialStore(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** {"user","pass"} saved for the origin, or null. */
    JSONObject loadCredentials(String origin) throws JSONException {
        String saved = origin == null ? null : prefs.getString(origin, null);
        return saved == null ? null : new JSONObject(saved);
    }

    void saveCredentials(String origin, String user, String pass) throws JSONException {
        prefs.edit().putString(origin, new JSONObject().put("user", user).put("pass", pass).toString()).apply();
    }

    /** scheme://host[:port] in lower case; null for anything that is not a web URL, and for about:blank. */
    static String normalizeOrigin(String url) {
        if (!UrlChecks.isWebUrl(url) || "about:blank".equals(url)) return null;
        URI uri = URI.create(url);
        return (uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()))
                .toLowerCase(Locale.ROOT);
    }
}
