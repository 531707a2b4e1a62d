/*
 * Declares runAfterLayout, a layout callback hook whose body takes no action.
 */
package net.telmevio.panel;

import android.widget.LinearLayout;

public final class LayoutRunner {
    public static void runAfterLayout(PanelViews.ModeListener listener, LinearLayout layout, Runnable action) {}
}
