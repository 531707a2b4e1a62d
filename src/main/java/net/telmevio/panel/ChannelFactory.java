/*
 * Wraps notification channel construction behind a single static factory method.
 */
package net.telmevio.panel;

import android.app.NotificationChannel;

final class ChannelFactory {
    static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
