/*
 * Maps the stored cloud region preference to one of two fixed base URLs and builds the direct-mode
 * cloud address from a known base.
 */
package net.telmevio.panel;

import android.content.Context;
import android.content.SharedPreferences;

final class CloudRegion {
    static final String US_BASE_URL = "https://cloud.example";
    static final String RU_BASE_URL = "https://ru.cloud.example";

    static String getCloudBaseUrl(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("telmevio", Context.MODE_PRIVATE);
        // Any stored value other than "ru", including a missing one, selects the US base.
        return "ru".equals(prefs.getString("cloud_region", "us")) ? RU_BASE_URL : US_BASE_URL;
    }

    static boolean isKnownRegionUrl(String url) {
        return US_BASE_URL.equals(url) || RU_BASE_URL.equals(url);
    }

    // Only the known region base URLs are accepted.
    static String cloudDirectUrl(String baseUrl) {
        if (!isKnownRegionUrl(baseUrl)) {
            throw new IllegalArgumentException("Unknown TELMEVIO Cloud region");
        }
        return baseUrl + "/cloud?mode=direct";
    }
}
