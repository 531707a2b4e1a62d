package net.telmevio.panel;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

/**
 * First say on every non-app URL. Cloud sign-in pages that a WebView may not show go to the
 * system browser and stay pending until the link coming back loads in the page's WebView.
 */
final class NavigationHandler {
    private final MainActivity activity;
    // The WebView whose page last started; the link coming back loads there.
    private WebView page;
    // Cloud origin of the sign-in handed to the browser, or null when none is pending.
    private String pendingOrigin;

    NavigationHandler(MainActivity activity) {
        this.activity = activity;
    }

    boolean handleUrl(WebView view, String url, boolean gesture) {
        String cloud = CloudRegion.getCloudBaseUrl(activity);
        if (url == null || !cloud.equals(UrlChecks.originOf(url))
                || !"/cloud/auth/google".equals(Uri.parse(url).getPath())) return false;
        // Google refuses sign-in inside a WebView. The browser opens only for a user gesture, in
        // its own task, so the link coming back reaches this activity through onNewIntent.
        if (gesture) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                pendingOrigin = cloud;
            } catch (Exception ignored) { }
        }
        return true;
    }

    void handleIntent(Intent intent) {
        Uri link = intent.getData();
        // Only a VIEW link on the Cloud origin of a pending sign-in is taken, once.
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || link == null || page == null
                || pendingOrigin == null || !pendingOrigin.equals(UrlChecks.originOf(link.toString()))) {
            return;
        }
        pendingOrigin = null;
        page.loadUrl(link.toString());
    }

    void resetForPage(WebView view) {
        page = view;
    }

    void cancelPending() {
        pendingOrigin = null;
    }
}
