/*
 * Runs the scheduled update check as a JobService. onStartJob hands AppUpdater.fetchUpdate to a
 * background thread and returns true, so the job stays open until that thread calls jobFinished. A
 * non-empty version becomes a notification whose tap opens the installer intent that BaseActivity
 * builds. An empty result ends quietly, and an exception ends the job with a reschedule request.
 */
package net.telmevio.panel;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

/**
 * The periodic automatic update: stages a newer release and offers its installer in a
 * notification.
 */
public final class AppUpdateJob extends JobService {
    private static final String CHANNEL_ID = "app-updates";
    /**
     * One fixed id, so a newer offer replaces the shown notification and cancelNotification can
     * remove it.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        Context context = getApplicationContext();
        // The fetch does network and file work, which must stay off the main thread that calls
        // onStartJob.
        new Thread(() -> {
            boolean failed = false;
            try {
                String version = AppUpdater.fetchUpdate(context);
                if (!version.isEmpty()) postNotification(context, version);
            } catch (Exception error) {
                failed = true;
            }
            // A failed check is retried with backoff.
            jobFinished(parameters, failed);
        }, "TELMEVIO-update-job").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning true asks the scheduler to run the job again when it is stopped before
        // jobFinished.
        return true;
    }

    /**
     * Texts follow the language stored with the automatic update choice.
     */
    private static void postNotification(Context context, String version) {
        boolean russian = AppUpdater.getUpdatePrefs(context).getBoolean("russian", false);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Creating a channel with an existing id does not add a second channel, so it is safe to
        // do before every post.
        manager.createNotificationChannel(ChannelFactory.createChannel(CHANNEL_ID,
                text(russian, "App updates", "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f"),
                NotificationManager.IMPORTANCE_DEFAULT));
        // FLAG_UPDATE_CURRENT replaces the data of an existing pending intent with request code 0,
        // so the tap installs the latest version offered.
        PendingIntent install = PendingIntent.getActivity(context, 0,
                BaseActivity.createInstallIntent(context, version),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(NOTIFICATION_ID, BuilderFactory.createBuilder(context, CHANNEL_ID)
                .setContentTitle(text(russian, "Update available",
                        "\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435"))
                .setContentText(text(russian, "Install update",
                        "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435") + " " + version)
                .setSmallIcon(R.drawable.ic_notification_telmevio)
                .setAutoCancel(true)
                .setContentIntent(install)
                .build());
    }

    private static String text(boolean russian, String english, String russianText) {
        // With the flag set, the second text is used directly; otherwise LocaleHelper.translate
        // chooses between the two.
        return russian ? russianText : LocaleHelper.translate(english, russianText);
    }

    static void cancelNotification(Context context) {
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
    }
}
