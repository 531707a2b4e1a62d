/*
 * Configures one placed widget: it checks that the id in the launching intent belongs to one of
 * FleetWidget's provider classes, builds its controls in code, and loads the grid, hashrate and
 * time options from that widget's preferences with the same defaults buildViews uses. Saving
 * writes the three options, redraws the widget, calls FleetMonitorJob.scheduleJobs with true and
 * returns RESULT_OK with the id; every other exit leaves RESULT_CANCELED.
 */
package net.telmevio.panel;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import java.util.Locale;

public final class FleetWidgetSettings extends Activity {
    @Override protected void attachBaseContext(Context base) {
        // Sets the process default locale from the saved language before wrapping the context, so
        // code reading Locale.getDefault, such as formatHashrate, follows the app language too.
        Locale.setDefault(Locale.forLanguageTag(LocaleHelper.getSavedLanguage(base)));
        super.attachBaseContext(LocaleHelper.applyLocale(base));
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Set first so leaving by back, the header action or an invalid id reports cancellation to
        // the widget host.
        setResult(RESULT_CANCELED);
        int id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(id);
        boolean widget = false;
        // Accepts the id only if its provider matches one of the widget classes; a missing extra
        // gives INVALID_APPWIDGET_ID, null info and an immediate finish.
        for (Class<?> cls : FleetWidget.WIDGET_CLASSES)
            widget |= info != null && new ComponentName(this, cls).equals(info.provider);
        if (!widget) { finish(); return; }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int p = PanelViews.dp(this, 16);
        root.setPadding(p, p, p, p);
        root.setBackgroundColor(0xff14212b);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(0xff14212b);
        scroll.addView(root);
        setContentView(scroll);
        PanelViews.addSettingsRow(this, root,
            getString(R.string.widget_settings), this::finish);
        RadioGroup displayMode = new RadioGroup(this);
        RadioButton summary = new RadioButton(this);
        RadioButton grid = new RadioButton(this);
        // Generated ids let the RadioGroup track and check the buttons.
        summary.setId(View.generateViewId());
        grid.setId(View.generateViewId());
        summary.setText(R.string.widget_summary_mode);
        grid.setText(R.string.widget_grid_mode);
        displayMode.addView(summary);
        displayMode.addView(grid);
        root.addView(displayMode);
        SharedPreferences prefs = FleetWidget.getWidgetPrefs(this, id);
        // Same default as buildViews: grid for Ranking widgets, summary otherwise.
        displayMode.check(prefs.getBoolean("grid", info.provider.getClassName()
            .equals(FleetWidget.Ranking.class.getName())) ? grid.getId() : summary.getId());
        CheckBox hashrate = new CheckBox(this);
        CheckBox updated = new CheckBox(this);
        hashrate.setText(R.string.widget_hash);
        updated.setText(R.string.widget_stamp);
        hashrate.setChecked(prefs.getBoolean("rate", true));
        updated.setChecked(prefs.getBoolean("time", true));
        root.addView(hashrate);
        root.addView(updated);
        root.addView(PanelViews.createButton(this, getString(R.string.widget_save),
            true, () -> {
            prefs.edit().putBoolean("grid", grid.isChecked())
                .putBoolean("rate", hashrate.isChecked())
                .putBoolean("time", updated.isChecked()).apply();
            // Redraws this widget at once with the options just saved.
            FleetWidget.updateWidget(this, id);
            FleetMonitorJob.scheduleJobs(this, true);
            // Returning the id with RESULT_OK tells the host that configuration succeeded.
            setResult(RESULT_OK, new Intent().putExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, id));
            finish();
        }));
    }
}
