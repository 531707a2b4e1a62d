/*
 * Tests MainActivity and the fleet widgets under Robolectric by walking view trees. texts()
 * flattens the visible TextViews into lines, click() presses a view found by its text, and
 * settle() idles the main looper until some text appears. Tests that need to get past the licence
 * begin with startAccepted(). Results are checked on screen and in the SharedPreferences the app
 * writes: licence_agreement, the saved language and the per-widget prefs. AppLauncher reuses
 * texts() for its console output.
 */
package net.telmevio.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** First start, the account overview, the language switch and the widgets. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * This is the application context, so the assets, preferences and AppWidgetManager read
     * through it are those of the app under test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Runs the main looper until the condition holds (background routing posts back to it). */
    static void settle(BooleanSupplier done) {
        // The condition is checked after each idle, so one that already holds returns at once
        // without sleeping. After 15 s an AssertionError "did not settle" fails the test.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            // idle() runs only the tasks already posted. Work from other threads can post later,
            // hence the loop with 20 ms sleeps between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("did not settle");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Gives one line per visible TextView in depth-first order, a parent before its children. An
     * invisible root gives the empty string.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A GONE or INVISIBLE view is skipped together with its whole subtree, even when its
        // children are themselves VISIBLE.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons, CheckBoxes and RadioButtons extend TextView, so their labels are part of the
        // output too.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Clicks the nearest clickable view holding the text. */
    static boolean click(View view, String text) {
        // The children are searched before the view itself, so the first match in depth-first
        // order wins. Because the match uses contains(), a short text such as "Cloud" also hits
        // any longer label that includes it.
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            // performClick returns false when no OnClickListener ran, and that makes the callers'
            // assertTrue(click(...)) fail.
            return target.performClick();
        }
        return false;
    }

    /**
     * Only the activity window is read. A dialog has its own window, so its texts are not part of
     * this result.
     */
    static String screen(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Starts MainActivity as the launcher does and accepts the licence through its dialog. */
    static ActivityController<MainActivity> startAccepted() {
        // setup() takes the activity through create, start and resume, so the licence dialog, if
        // the app shows one, already exists afterwards.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        // No dialog may be showing when the licence is already recorded, hence the null and
        // isShowing checks.
        if (licence != null && licence.isShowing()) {
            licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // idle() lets the work posted by the click run before the caller inspects the screen.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return controller;
    }

    @Test
    public void firstStartAsksForTheLicenceOnceThenShowsTheOverview() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        String text;
        try (InputStream in = context.getAssets().open("LICENSE.txt")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The dialog message must equal the bundled LICENSE.txt word for word.
        assertEquals(text, shadowOf(licence).getMessage().toString());
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting records a non-empty "edition". The exit test below expects it to stay empty.
        assertFalse(context.getSharedPreferences("licence_agreement", 0).getString("edition", "").isEmpty());
        MainActivity activity = controller.get();
        settle(() -> screen(activity).contains("Account and connections"));

        // A second activity reaches the overview while the latest dialog is still the first one,
        // which shows that no new licence dialog was created.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(() -> screen(second).contains("Account and connections"));
        assertSame(licence, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void exitOnTheLicenceFinishesWithoutAccepting() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The negative button is the exit choice: the activity finishes and no edition is stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals("", context.getSharedPreferences("licence_agreement", 0).getString("edition", ""));
    }

    @Test
    public void overviewOpensEachAccountPageAndTheCloudRegionSwitches() {
        MainActivity activity = startAccepted().get();
        settle(() -> screen(activity).contains("Account and connections"));
        // Each account page is entered by its label and left with "Back", which returns to the
        // overview with "Optional connections".
        assertTrue(click(activity.getWindow().getDecorView(), "Local account"));
        assertTrue(screen(activity).contains("Sign in to LAN"));
        assertTrue(click(activity.getWindow().getDecorView(), "Back"));
        assertTrue(screen(activity).contains("Optional connections"));
        assertTrue(click(activity.getWindow().getDecorView(), "Tailscale"));
        assertTrue(screen(activity).contains("Enter panel address"));
        assertTrue(click(activity.getWindow().getDecorView(), "Back"));
        assertTrue(click(activity.getWindow().getDecorView(), "Cloud"));
        assertTrue(screen(activity).contains("Cloud region · United States"));
        assertTrue(click(activity.getWindow().getDecorView(), "Cloud region"));
        // In the region list, item 1 is Russia and item 0 is United States. The saved choice also
        // changes CloudRegion.getCloudBaseUrl.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity).contains("Cloud region · Russia"));
        assertEquals(CloudRegion.RU_BASE_URL, CloudRegion.getCloudBaseUrl(activity));
        assertTrue(click(activity.getWindow().getDecorView(), "Cloud region"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity).contains("Cloud region · United States"));
    }

    @Test
    public void languageButtonBringsTheScreensBackInTheChosenLanguage() {
        ActivityController<MainActivity> controller = startAccepted();
        settle(() -> screen(controller.get()).contains("Account and connections"));
        View language = null;
        // The language button is found by its content description among the touchables. If none
        // matches, language stays null and the performClick call below throws, which fails the
        // test.
        for (View v : controller.get().getWindow().getDecorView().getTouchables()) {
            if ("Language / Язык".contentEquals(String.valueOf(v.getContentDescription()))) language = v;
        }
        language.performClick();
        // Item 2 of the language list is German, as the assertion on "de" shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("de", LocaleHelper.getSavedLanguage(context));
        // The screens come back in German only after more looper work, so this waits with settle
        // instead of asserting at once.
        settle(() -> screen(controller.get()).contains("Optionale Verbindungen"));
        assertTrue(click(controller.get().getWindow().getDecorView(), "Lokales Konto"));
        assertTrue(screen(controller.get()).contains("Registrieren Sie sich in LAN"));
    }

    /**
     * Widget ids start at 40 and rise with each bind, so the widgets of one test never share an
     * id. 9999 is never bound and serves as a foreign id.
     */
    private int nextWidgetId = 40;

    /** Places a widget; each Context wrapped by LocaleHelper has its own AppWidgetManager here. */
    private int bind(Context on, Class<?> provider, int id) {
        // All three providers are given the fleet_widget layout as their initial layout. The views
        // that are checked come from whatever the app sets for each id.
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, provider);
        info.initialLayout = R.layout.fleet_widget;
        shadowOf(AppWidgetManager.getInstance(on)).addBoundWidget(id, info);
        return id;
    }

    private int bind(Class<?> provider) {
        return bind(context, provider, nextWidgetId++);
    }

    private static String widgetText(Context on, int id) {
        return texts(shadowOf(AppWidgetManager.getInstance(on)).getViewFor(id));
    }

    private String widgetText(int id) {
        return widgetText(context, id);
    }

    @Test
    public void widgetsRenderTheSavedFleetAndTheirSettingsRedraw() throws Exception {
        int summary = bind(FleetWidget.class);
        int earnings = bind(FleetWidget.Earnings.class);
        int ranking = bind(FleetWidget.Ranking.class);
        // Worked numbers: 2 of 3 rigs online, and a net of 1.5 + 4.0 = 5.50 per day. Gamma has no
        // net value. Every widget must show "Net/day  $5.50", with two spaces.
        JSONArray cells = new JSONArray()
                .put(new JSONObject().put("name", "Alpha").put("online", true).put("hashrate", 2.0e9).put("net", 1.5))
                .put(new JSONObject().put("name", "Beta").put("online", true).put("hashrate", 1.0e9).put("net", 4.0))
                .put(new JSONObject().put("name", "Gamma").put("online", false).put("hashrate", 0));
        JSONObject fleet = new JSONObject().put("online", 2).put("total", 3).put("hashrate", 3.0e9).put("cells", cells);
        // The last argument is a timestamp in seconds, not milliseconds.
        FleetWidget.saveData(context, "LAN", fleet, System.currentTimeMillis() / 1000);
        for (int id : new int[]{summary, earnings, ranking}) {
            String text = widgetText(id);
            assertTrue(text, text.contains("2 of 3 online"));
            assertTrue(text, text.contains("Net/day  $5.50"));
        }
        String rank = widgetText(ranking);
        // The ranking lists Beta, at $4.00, with a dot and leaves out Alpha. The default summary
        // shows no rig names at all.
        assertTrue(rank, rank.contains("● Beta  $4.00") && !rank.contains("Alpha"));
        assertFalse(widgetText(summary).contains("Alpha"));

        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, summary);
        ActivityController<FleetWidgetSettings> screen = Robolectric.buildActivity(FleetWidgetSettings.class, configure);
        // The widget is bound on the activity's own context before setup() runs onCreate, because
        // that wrapped context has its own AppWidgetManager.
        bind(screen.get(), FleetWidget.class, summary);
        FleetWidgetSettings settings = screen.setup().get();
        View root = settings.getWindow().getDecorView();
        for (View v : root.getTouchables()) {
            if (v instanceof RadioButton && ((RadioButton) v).getText().equals("Rig grid")) v.performClick();
            // Clicking the ticked "Show update time" box turns it off. The later check reads
            // "time" with default true, so only a stored false passes.
            if (v instanceof CheckBox && ((CheckBox) v).getText().equals("Show update time")) v.performClick();
        }
        assertTrue(click(root, "Save"));
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        // With the "Rig grid" layout saved, the redrawn summary widget now names Alpha, which it
        // did not before.
        assertTrue(widgetText(settings, summary).contains("Alpha"));
        assertFalse(FleetWidget.getWidgetPrefs(context, summary).getBoolean("time", true));

        // Id 9999 was never bound, and the settings screen finishes at once.
        FleetWidgetSettings foreign = Robolectric.buildActivity(FleetWidgetSettings.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9999)).setup().get();
        assertTrue(foreign.isFinishing());
    }
}
