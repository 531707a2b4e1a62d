/*
 * Connects a WebView page and the app through evaluated panel scripts and a WebMessage channel.
 * runIfBackFails asks the page to go back and runs a fallback only if the page did not report
 * handling it and is still the same attached page. watchPanel opens at most one channel at a time:
 * it keeps the first port in the port field, asks the page script to watch an element, and on a
 * true reply posts the second port to the page. Messages on the kept port run onGone or onError
 * until closePort clears the field.
 */
package net.telmevio.panel;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.util.UUID;

/**
 * WebMessagePort bridge between the site and the Android side.
 */
final class WebMessageBridge {
    // Open channel to the page; cleared by closePort().
    private WebMessagePort port;

    static void runIfBackFails(final WebView view, final Runnable action) {
        // The URL is captured before the asynchronous evaluation so the callback can tell whether
        // navigation happened in the meantime.
        String forUrl = view.getUrl();
        view.evaluateJavascript(PanelScripts.loadPanelScript(view.getContext(), "back"), (val) ->
                runIfStillOnPage(view, forUrl, action, val));
    }

    private static void runIfStillOnPage(final WebView view, final String forUrl,
                                         final Runnable action, final String val) {
        // evaluateJavascript delivers the result JSON-encoded, so only a script that returns
        // boolean true yields the string "true"; null or any other result counts as not handled.
        boolean handledByPage = "true".equals(val);
        if (!handledByPage && view.isAttachedToWindow() &&
                TextUtils.equals(forUrl, view.getUrl()))
            action.run();
    }

    private void onWatchReply(final WebMessagePort myPort, final String origin,
            final WebView view, final String subId, final WebMessagePort[] chan,
            final String val) {
        // The reply is acted on only while this watch's port is still current, the view is still
        // on the same origin, and the script returned true. The second port is then sent to the
        // page, with subId as the message data.
        if (port == myPort && origin.equals(UrlChecks.originOf(view.getUrl())) &&
                "true".equals(val))
            view.postWebMessage(new WebMessage(subId, new WebMessagePort[]{chan[1]}),
                    Uri.parse(origin));
        else {
            // Otherwise the unsent second port is closed, and the kept port is closed only if no
            // newer watch has replaced it.
            chan[1].close();
            if (port == myPort)
                closePort();
        }
    }

    void closePort() {
        if (port != null) {
            port.close();
            port = null;
        }
    }

    void watchPanel(final WebView view, final String url,
                    final String elementId, final Runnable onGone, final Runnable onError) {
        // A second watch while a port is open returns at once, without calling onGone or onError.
        if (port != null)
            return;
        String origin = UrlChecks.originOf(url);
        WebMessagePort[] chan = view.createWebMessageChannel();
        port = chan[0];
        WebMessagePort localPort = chan[0];
        localPort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(final WebMessagePort from, final WebMessage msg) {
                // Comparing with localPort drops messages that arrive after closePort or on an
                // older channel; message strings other than the two checked are ignored.
                if (port == localPort && origin.equals(UrlChecks.originOf(view.getUrl()))) {
                    if ("closed".equals(msg.getData()))
                        onGone.run();
                    if ("unavailable".equals(msg.getData()))
                        onError.run();
                }
            }
        });
        // A random UUID gives each watch request a distinct id.
        String subId = "telmevio-panel-tool-" + UUID.randomUUID();
        view.evaluateJavascript(PanelScripts.loadPanelScript(view.getContext(), "watch", elementId, subId), (val) -> {
            onWatchReply(localPort, origin, view, subId, chan, val);
        });
    }
}
