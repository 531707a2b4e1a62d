/*
 * Holds the app's update screens: a settings dialog with the installed version, an
 * automatic-update switch and a manual check button. The manual check runs AppUpdater.fetchUpdate
 * on its own thread. Its outcome is either failure (null), nothing newer (empty) or a staged
 * version, and it becomes a toast or a launch of the installer. createInstallIntent is shared with
 * the notification that AppUpdateJob posts.
 */
package net.telmevio.panel;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

/**
 * The app's own update screens: the "TELMEVIO updates" settings and the manual update check.
 */
final class BaseActivity {
    /**
     * Views the staged package through its content URI with the package MIME type. The read grant
     * lets the installer open the file without access to the app's storage.
     */
    static Intent createInstallIntent(Context context, String version) {
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(UpdateApkProvider.buildUpdateUri(context, version),
                        UpdateApkProvider.APK_MIME_TYPE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * The toast appears at once on the calling thread, before the background fetch starts.
     */
    static void checkForUpdates(Activity activity, boolean ru) {
        Context context = activity.getApplicationContext();
        Toast.makeText(activity, LocaleHelper.translate("Checking for updates\u2026",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0439\u2026"),
                Toast.LENGTH_SHORT).show();
        // The download and verification run off the main thread; the result is shown on it.
        new Thread(() -> {
            String version;
            try {
                // Any exception is folded into null, which showUpdateResult reports as a failed
                // check.
                version = AppUpdater.fetchUpdate(context);
            } catch (Exception error) {
                version = null;
            }
            // Copied into an effectively final local so the UI-thread lambda can capture it.
            String result = version;
            activity.runOnUiThread(() -> showUpdateResult(activity, result));
        }, "TELMEVIO-update-check").start();
    }

    /**
     * version is null when the check failed and empty when nothing newer is offered.
     */
    private static void showUpdateResult(Activity activity, String version) {
        // The fetch can finish after the user has left; touching a finishing or destroyed activity
        // would fail.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (version == null) {
            Toast.makeText(activity, LocaleHelper.translate("Could not check or download the update.",
                    "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0438\u043b\u0438 \u0441\u043a\u0430\u0447\u0430\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435."),
                    Toast.LENGTH_LONG).show();
        } else if (version.isEmpty()) {
            Toast.makeText(activity, LocaleHelper.translate("You have the latest version.",
                    "\u0423 \u0432\u0430\u0441 \u043f\u043e\u0441\u043b\u0435\u0434\u043d\u044f\u044f \u0432\u0435\u0440\u0441\u0438\u044f."),
                    Toast.LENGTH_LONG).show();
        } else {
            try {
                // Starting the installer can throw ActivityNotFoundException when no app handles
                // the package type, which is caught below.
                activity.startActivity(createInstallIntent(activity, version));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(activity, LocaleHelper.translate("Android could not open the installer.",
                        "Android \u043d\u0435 \u0441\u043c\u043e\u0433 \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u0449\u0438\u043a."),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    static void showGeneralSettings(Activity activity, boolean ru) {
        LinearLayout content = PanelViews.createPaddedLayout(activity);
        // A one-element array lets the close lambdas refer to the dialog before it exists. They
        // only run on a click, after the dialog is assigned below.
        Dialog[] dialog = new Dialog[1];
        PanelViews.addSettingsRow(activity, content,
                LocaleHelper.translate("TELMEVIO updates", "\u041e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f TELMEVIO"),
                () -> dialog[0].dismiss());
        content.addView(PanelViews.createLabel(activity, LocaleHelper.translate("Installed version",
                "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u043b\u0435\u043d\u043d\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f"),
                13, PanelViews.colorTextMuted));
        content.addView(PanelViews.createLabel(activity, AppUpdater.getInstalledVersion(activity), 16,
                PanelViews.colorText));
        Switch automatic = new Switch(activity);
        automatic.setText(LocaleHelper.translate("Automatic updates",
                "\u0410\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f"));
        automatic.setTextColor(PanelViews.colorText);
        automatic.setTextSize(16);
        // Reflects the stored choice; an absent preference counts as off.
        automatic.setChecked(AppUpdater.getUpdatePrefs(activity).getBoolean("automatic", false));
        // A click, unlike a programmatic setChecked, is the user's choice; a failed schedule
        // puts the switch back.
        automatic.setOnClickListener(view -> {
            boolean enabled = automatic.isChecked();
            if (!AppUpdater.setAutomaticUpdates(activity, enabled, ru)) {
                // setChecked does not fire the click listener, so reverting here does not call
                // setAutomaticUpdates again.
                automatic.setChecked(!enabled);
                Toast.makeText(activity, LocaleHelper.translate("Could not enable automatic updates.",
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0432\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u0430\u0432\u0442\u043e\u043c\u0430\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0435 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f."),
                        Toast.LENGTH_LONG).show();
            }
        });
        content.addView(automatic);
        content.addView(PanelViews.createLabel(activity, LocaleHelper.translate(
                "TELMEVIO updates when the phone is idle. If Android requires confirmation, TELMEVIO sends a notification.",
                "TELMEVIO \u043e\u0431\u043d\u043e\u0432\u043b\u044f\u0435\u0442\u0441\u044f, \u043a\u043e\u0433\u0434\u0430 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f. \u0415\u0441\u043b\u0438 Android \u043f\u043e\u043f\u0440\u043e\u0441\u0438\u0442 \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436\u0434\u0435\u043d\u0438\u0435, TELMEVIO \u043f\u0440\u0438\u0448\u043b\u0451\u0442 \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u0435."),
                13, PanelViews.colorTextMuted));
        content.addView(PanelViews.createButton(activity, LocaleHelper.translate("Check for updates",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f"),
                true, () -> checkForUpdates(activity, ru)));
        content.addView(PanelViews.createButton(activity,
                LocaleHelper.translate("Close", "\u0417\u0430\u043a\u0440\u044b\u0442\u044c"), false,
                () -> dialog[0].dismiss()));
        // Assigned last, once every row and button is in the content layout.
        dialog[0] = PanelViews.showScrollableDialog(activity, content);
    }
}
