/*
 * Hosts the child WebView a page requests through window.open, in a full-screen dialog.
 * attachPopup hands the WebView to the creating page and shows the dialog. close() is reached from
 * the page's window.close, the dialog's dismissal or the owner, and the closed flag makes it run
 * once. Main-frame navigations in the popup go through the same NavigationHandler as the parent.
 */
package net.telmevio.panel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The one popup window a page opens with window.open. Closing it, from the page, back or the
 * activity, runs onClosed once.
 */
final class ConnectionDialog {
    private final Dialog dialog;
    private final WebView popup;
    private final Runnable onClosed;
    private boolean closed;

    @SuppressLint("SetJavaScriptEnabled")
    ConnectionDialog(MainActivity activity, WebView parent, NavigationHandler navHandler,
                     Runnable onClosed) {
        this.onClosed = onClosed;
        popup = new WebView(activity);
        WebSettings settings = popup.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The popup cannot read local files or content-provider URIs.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // The popup presents itself as the page that opened it.
        settings.setUserAgentString(parent.getSettings().getUserAgentString());
        popup.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only top-level navigations are offered to the handler; subframe loads always
                // proceed. A true result from the handler cancels the load in the popup.
                return request.isForMainFrame()
                        && navHandler.handleUrl(view, request.getUrl().toString(), request.hasGesture());
            }
        });
        popup.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                close();
            }
        });
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar);
        dialog.setContentView(popup, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // dialog.dismiss() inside close() fires this listener again; the closed flag turns that
        // second call into a no-op.
        dialog.setOnDismissListener(d -> close());
    }

    /**
     * msg is the result message of the parent's onCreateWindow; the WebView must be set on its
     * transport before sendToTarget, or the page gets no window.
     */
    void attachPopup(Message msg) {
        ((WebView.WebViewTransport) msg.obj).setWebView(popup);
        msg.sendToTarget();
        dialog.show();
    }

    void close() {
        // The flag is set before dismiss so the re-entrant call from the dismiss listener returns
        // at once.
        if (closed) return;
        closed = true;
        dialog.dismiss();
        // Destroyed after the dialog is gone, so no visible view still holds a destroyed WebView;
        // onClosed runs last.
        popup.destroy();
        onClosed.run();
    }

    void pauseWebView() {
        popup.onPause();
    }

    void resumeWebView() {
        popup.onResume();
    }
}
