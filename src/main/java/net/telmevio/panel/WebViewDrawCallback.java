package net.telmevio.panel;

import android.webkit.WebView;

// Runs the task once the WebView has drawn its current state, dropping the posted fallback.
final class WebViewDrawCallback extends WebView.VisualStateCallback {
    private final MainActivity activity;
    private final WebView view;
    private final Runnable runnable;

    WebViewDrawCallback(MainActivity activity, WebView view, Runnable runnable) {
        this.activity = activity;
        this.view = view;
        this.runnable = runnable;
    }

    @Override
    public void onComplete(long ignored) {
        // Drops the queued fallback first so the task is not also run from that post.
        view.removeCallbacks(runnable);
        runnable.run();
    }
}
