/*
 * Returns a notification builder bound to a given channel id.
 */
package net.telmevio.panel;

import android.app.Notification;
import android.content.Context;

final class BuilderFactory {
    static Notification.Builder createBuilder(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }
}
