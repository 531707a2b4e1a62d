/*
 * Renders home-screen widgets that summarize a mining fleet from one shared JSON snapshot in the
 * "fleet-widget-data" preferences, with each widget's display options in its own preferences file
 * keyed by widget id. saveData stores a new snapshot and redraws every widget of the three
 * provider classes. updateWidget reads the snapshot, finds which provider class owns the id and
 * passes everything to buildViews, which fills the source line, the status, the profit and an
 * optional grid of cells sized by fillGrid. Earnings widgets get larger profit text. Ranking
 * widgets sort cells by profit and show the grid by default. Lifecycle callbacks also start or
 * stop FleetMonitorJob scheduling.
 */
package net.telmevio.panel;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FleetWidget extends AppWidgetProvider {
    static final String ACTION_OPEN_LAN = "net.telmevio.panel.OPEN_LAN";
    static final String ACTION_OPEN_TAILNET = "net.telmevio.panel.OPEN_TAILNET";
    static final String ACTION_OPEN_CLOUD = "net.telmevio.panel.OPEN_CLOUD";

    /**
     * The subclasses add no code; they exist as distinct receiver class names, which buildViews,
     * hasGridEnabled and the settings screen compare to tell widget kinds apart.
     */
    public static final class Earnings extends FleetWidget {}
    public static final class Ranking extends FleetWidget {}

    /**
     * Provider classes whose ids getAllWidgetIds collects and FleetWidgetSettings accepts; a
     * widget kind left out here is not redrawn by saveData.
     */
    static final Class<?>[] WIDGET_CLASSES = {FleetWidget.class, Earnings.class, Ranking.class};

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Redraws each requested widget, then calls FleetMonitorJob.scheduleJobs with true, as the
        // settings save does, while onDisabled passes false.
        for (int id : ids) updateWidget(context, id);
        FleetMonitorJob.scheduleJobs(context, true);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager, int id, Bundle options) {
        // Resizing changes the width and height options that fillGrid uses to size the grid, so
        // the widget is rebuilt.
        updateWidget(context, id);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Only each removed widget's own preferences file is cleared; the shared snapshot stays
        // for the remaining widgets.
        for (int id : ids) getWidgetPrefs(context, id).edit().clear().apply();
    }

    @Override
    public void onDisabled(Context context) {
        // onDisabled runs per provider class, so the shared snapshot is wiped only when no widget
        // of any of the three classes remains; the null fleet makes saveData clear the file.
        if (getAllWidgetIds(context).length == 0) saveData(context, "", null, 0);
        FleetMonitorJob.scheduleJobs(context, false);
    }

    static void updateWidget(Context context, int id) {
        // Missing keys give an empty source, stamp 0 and an empty object, which buildViews shows
        // as the connect prompt with no time.
        SharedPreferences data = context.getSharedPreferences("fleet-widget-data", Context.MODE_PRIVATE);
        SharedPreferences prefs = getWidgetPrefs(context, id);
        String source = data.getString("source", "");
        long stamp = data.getLong("stamp", 0);
        JSONObject fleet;
        // A stored string that fails to parse is treated like no data instead of aborting the
        // update.
        try { fleet = new JSONObject(data.getString("fleet", "{}")); }
        catch (JSONException error) { fleet = new JSONObject(); }

        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        AppWidgetProviderInfo info = widgets.getAppWidgetInfo(id);
        // With no provider info for this id the receiver is empty, so neither Earnings nor Ranking
        // styling applies.
        String receiver = info == null ? "" : info.provider.getClassName();
        RemoteViews views = buildViews(context, receiver, source, stamp, fleet, prefs, widgets.getAppWidgetOptions(id));
        // Tapping the widget body launches MainActivity with ACTION_OPEN_CLOUD.
        views.setOnClickPendingIntent(R.id.widget_body, cloudPendingIntent(context));
        Intent settings = new Intent(context, FleetWidgetSettings.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // The widget id is the request code, which keeps one distinct PendingIntent per widget;
        // otherwise each settings button would reuse one intent whose id extra is overwritten by
        // the latest update.
        views.setOnClickPendingIntent(R.id.widget_settings, PendingIntent.getActivity(
            context, id, settings, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        widgets.updateAppWidget(id, views);
    }

    static void saveData(Context context, String source, JSONObject fleet, long stamp) {
        SharedPreferences.Editor editor = context.getSharedPreferences(
            "fleet-widget-data", Context.MODE_PRIVATE).edit();
        // A null fleet clears the whole file, ignoring source and stamp; otherwise all three keys
        // are written together.
        if (fleet == null) editor.clear();
        else editor.putString("source", source).putLong("stamp", stamp).putString("fleet", fleet.toString());
        editor.apply();
        // apply() updates the in-memory preferences at once, so each updateWidget here already
        // reads the new snapshot.
        for (int id : getAllWidgetIds(context)) updateWidget(context, id);
    }

    /**
     * True as soon as any placed widget shows the cell grid, judged by that widget's saved grid
     * option.
     */
    static boolean hasGridEnabled(Context context) {
        for (int id : getAllWidgetIds(context)) {
            // Unsaved widgets take buildViews' default: grid on for Ranking widgets.
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
            boolean ranking = info != null && info.provider.getClassName().equals(Ranking.class.getName());
            if (getWidgetPrefs(context, id).getBoolean("grid", ranking)) return true;
        }
        return false;
    }

    static SharedPreferences getWidgetPrefs(Context context, int id) {
        // Holds the grid, rate and time booleans that FleetWidgetSettings writes for this widget.
        return context.getSharedPreferences("fleet-widget-" + id, Context.MODE_PRIVATE);
    }

    static int[] getAllWidgetIds(Context context) {
        // Concatenates the ids of all three provider components, growing the array by each class's
        // count; with no widgets the result stays empty.
        int[] all = {};
        for (Class<?> cls : WIDGET_CLASSES) {
            int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, cls));
            int offset = all.length;
            all = Arrays.copyOf(all, offset + ids.length);
            System.arraycopy(ids, 0, all, offset, ids.length);
        }
        return all;
    }

    static PendingIntent cloudPendingIntent(Context context) {
        return buildOpenIntent(context, ACTION_OPEN_CLOUD);
    }

    private static PendingIntent buildOpenIntent(Context c, String action) {
        // Fixed request code 892 with the action string identifies this launch intent;
        // FLAG_UPDATE_CURRENT refreshes it on each call.
        return PendingIntent.getActivity(c, 892,
            new Intent(c, MainActivity.class).setAction(action),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static String formatUsd(double value) {
        // Keeps the default locale's currency layout but forces US dollars with exactly two
        // decimals, e.g. 12.5 shows as $12.50 in a US locale.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance("USD"));
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        return format.format(value);
    }

    static String formatHashrate(double hashrate) {
        String[] units = {"H/s", "kH/s", "MH/s", "GH/s", "TH/s", "PH/s"};
        int unit = 0;
        // Divides by 1000 per step until under 1000 or at PH/s; e.g. 2500000 becomes 2500, then
        // 2.5, printed as "2.50 MH/s". Larger values stay in PH/s, and values under 1000 keep H/s.
        while (hashrate >= 1000 && unit < units.length - 1) {
            hashrate /= 1000;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.2f %s", hashrate, units[unit]);
    }

    static RemoteViews buildViews(Context context, String receiver, String source,
                              long stamp, JSONObject fleet, SharedPreferences prefs, Bundle options) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.fleet_widget);
        // The widget kind comes only from the receiver class name that updateWidget passes in.
        boolean earnings = receiver.equals(Earnings.class.getName());
        boolean ranking = receiver.equals(Ranking.class.getName());
        JSONArray cells = fleet.optJSONArray("cells");
        String coin = commonCoin(cells);
        views.setTextViewText(R.id.widget_source,
            source + (coin.isEmpty() ? "" : " · " + coin));
        // Until a snapshot exists (stamp 0) the status stays the connect prompt and the hashrate
        // option has no effect.
        String status = context.getString(R.string.widget_connect);
        boolean showHashrate = prefs.getBoolean("rate", true);
        if (stamp > 0) {
            status = context.getString(R.string.widget_online,
                fleet.optInt("online"), fleet.optInt("total"));
            if (showHashrate) status += " · " + formatHashrate(fleet.optDouble("hashrate", 0));
        }
        views.setTextViewText(R.id.widget_fleet, status);
        // Net profit is shown unless some cell reports only a gross value.
        boolean net = true;
        for (int i = 0; cells != null && i < cells.length(); i++) {
            JSONObject cell = cells.optJSONObject(i);
            if (cell != null && cell.has("gross") && !cell.has("net")) {
                net = false;
                break;
            }
        }
        // The same field drives the profit total, the ranking sort and each cell's metric, so all
        // three agree.
        final String field = net ? "net" : "gross";
        final List<JSONObject> ranked = new ArrayList<>();
        double total = 0;
        int priced = 0;
        // Every non-null cell is kept for ranking, but only online cells that carry the chosen
        // field add to the total, and priced counts them.
        for (int i = 0; cells != null && i < cells.length(); i++) {
            JSONObject cell = cells.optJSONObject(i);
            if (cell == null) continue;
            ranked.add(cell);
            if (cell.optBoolean("online") && cell.has(field)) {
                total += cell.optDouble(field);
                priced++;
            }
        }
        int online = fleet.optInt("online");
        String profit = priced > 0 ? formatUsd(total) : "—";
        // If fewer online cells are priced than the fleet's online count, the share is appended,
        // e.g. 3 of 5 gives "$4.20 (3/5)"; with none priced the profit is a dash.
        if (priced > 0 && priced < online) profit += " (" + priced + "/" + online + ")";
        views.setTextViewText(R.id.widget_profit,
            context.getString(net ? R.string.widget_net : R.string.widget_gross) + "  " + profit);
        views.setTextViewTextSize(R.id.widget_profit, TypedValue.COMPLEX_UNIT_SP,
            earnings ? 23 : 15);
        // Grey when nothing is priced, red for a negative total, green otherwise, including a zero
        // total.
        views.setTextColor(R.id.widget_profit,
            priced == 0 ? 0xFFA4B6C2 : total < 0 ? 0xFFFFA4A4 : 0xFF78DFBA);
        if (ranking) {
            // Sorts descending by the field, with cells lacking it last through negative infinity;
            // the sorted copy replaces cells so fillGrid lists the highest values first.
            Collections.sort(ranked, (a, b) -> compareByField(field, a, b));
            cells = new JSONArray(ranked);
        }
        views.setTextViewText(R.id.widget_time,
            stamp == 0 ? "" : DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT).format(new Date(stamp * 1000L)));
        boolean showTime = prefs.getBoolean("time", true) && stamp > 0;
        views.setViewVisibility(R.id.widget_time, showTime ? View.VISIBLE : View.GONE);
        views.removeAllViews(R.id.widget_grid);
        // The grid defaults to on only for Ranking widgets whose option was never saved, matching
        // hasGridEnabled and the settings screen.
        if (cells != null && prefs.getBoolean("grid", ranking)) {
            fillGrid(context, views, options, cells, showHashrate, showTime, coin, field, ranking);
        }
        return views;
    }

    /**
     * Returns the one coin shared by every online cell with positive hashrate, or empty if any
     * such cell lacks a coin or two coins differ; e.g. A and A give A, A and B give empty. An
     * empty result makes fillGrid show each cell's own coin.
     */
    static String commonCoin(JSONArray cells) {
        String coin = "";
        for (int i = 0; cells != null && i < cells.length(); i++) {
            JSONObject cell = cells.optJSONObject(i);
            // The negated comparison also skips a missing hashrate, which optDouble returns as
            // NaN.
            if (cell == null || !cell.optBoolean("online") || !(cell.optDouble("hashrate") > 0)) continue;
            String next = cell.optString("coin", "");
            if (next.isEmpty() || !coin.isEmpty() && !coin.equals(next)) return "";
            coin = next;
        }
        return coin;
    }

    private static int compareByField(String field, JSONObject a, JSONObject b) {
        // The arguments are swapped so higher values sort first.
        return Double.compare(b.optDouble(field, Double.NEGATIVE_INFINITY),
            a.optDouble(field, Double.NEGATIVE_INFINITY));
    }

    private static void fillGrid(Context context, RemoteViews views, Bundle options, JSONArray cells,
                                 boolean showHashrate, boolean showTime, String coin,
                                 String field, boolean showMetric) {
        // Landscape uses the max width and min height, portrait the min width and max height,
        // falling back to 250 by 120 when the options lack them.
        boolean landscape = context.getResources().getConfiguration().orientation
            == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        int width = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            : AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250);
        int height = options.getInt(landscape ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 120);
        int columnWidth = showMetric ? 175 : showHashrate ? 150 : 90;
        // Usable width less 16 over the column width, clamped to 1–6; at width 250 a Ranking grid
        // gets 234/175 = 1 column, a hashrate grid 1 and a plain grid 2.
        int columns = Math.max(1, Math.min(6, (width - 16) / columnWidth));
        int used = (showTime ? 15 : 0) + 83;
        // Height less 83, and 15 more when the time shows, over 26, clamped to 1–10; e.g. height
        // 120 with the time gives 22/26 = 0, raised to 1.
        int rows = Math.max(1, Math.min(10, (height - used) / 26));
        // Cells beyond rows times columns are not drawn.
        int count = Math.min(cells.length(), rows * columns);
        for (int row = 0, index = 0; row < rows && index < count; row++) {
            RemoteViews line = new RemoteViews(context.getPackageName(), R.layout.widget_row);
            for (int column = 0; column < columns && index < count; column++, index++) {
                JSONObject cell = cells.optJSONObject(index);
                // A null cell still uses up a slot, since index advances in the loop header.
                if (cell == null) continue;
                boolean online = cell.optBoolean("online");
                String text = (online ? "● " : "○ ") + cell.optString("name");
                if (coin.isEmpty() && online && !cell.optString("coin").isEmpty())
                    text += " · " + cell.optString("coin");
                if (showMetric && online)
                    text += "  " + (cell.has(field) ? formatUsd(cell.optDouble(field)) : "—");
                if (showHashrate && online)
                    text += "  " + formatHashrate(cell.optDouble("hashrate", 0));
                // When cells were cut off and there is more than one slot, the last slot shows the
                // count of cells not listed, itself included; e.g. 10 cells in 4 slots shows "+7"
                // at index 3.
                boolean overflow = row == rows - 1 && index == count - 1
                    && count < cells.length() && rows * columns > 1;
                if (overflow) text = "+" + (cells.length() - index);
                RemoteViews item = new RemoteViews(context.getPackageName(), R.layout.widget_cell);
                item.setTextViewText(R.id.widget_cell, text);
                // Pale for the overflow count, green for online cells, red for offline ones.
                item.setTextColor(R.id.widget_cell,
                    overflow ? 0xffcad7df : online ? 0xff78dfba : 0xffffa4a4);
                line.addView(R.id.widget_row, item);
            }
            views.addView(R.id.widget_grid, line);
        }
    }
}
