/*
 * Runs a script in a WebView to switch its fleet view, but only while that WebView still shows the
 * exact page address this listener was created with.
 */
package net.telmevio.panel;

import android.webkit.WebView;
import android.widget.LinearLayout;

/**
 * Passes fleet view mode changes to the loaded page, and hands the settings content to
 * LayoutRunner.runAfterLayout.
 */
final class FleetViewListener implements PanelViews.ModeListener {
    private final MainActivity activity;
    private final String url;
    private final WebView view;

    FleetViewListener(MainActivity activity, String url, WebView view) {
        this.activity = activity;
        this.url = url;
        this.view = view;
    }

    @Override
    public void attachContent(LinearLayout layout, Runnable close) {
        LayoutRunner.runAfterLayout(this, layout, close);
    }

    @Override
    public void onModeSelected(boolean advanced) {
        // The comparison is exact, so if the view now shows any other address, even the same page
        // with a changed query or fragment, the mode change is dropped.
        if (url.equals(view.getUrl())) {
            // Calls the page's setFleetView function; the null callback discards its result.
            view.evaluateJavascript(advanced
                    ? "setFleetView('advanced')" : "setFleetView('simple')", null);
        }
    }
}
