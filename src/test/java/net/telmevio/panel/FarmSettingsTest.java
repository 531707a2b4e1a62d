/*
 * Exercises FarmSettingsBridge's farm settings sections under Robolectric. A gear-menu row opens a
 * DashboardView in a PanelDialog; the page sends JSON requests over the last created message port
 * and gets replies carrying seq and either value or error. Backends are a PanelStandIn and a
 * CloudStandIn started from edited copies of their data files, with a saved owner key or a cloud
 * session cookie; tests with neither check the unavailable messages. Sections come either from
 * MainActivity's menu or from buildSectionView on a plain Activity. Other tests cover alert
 * toggles, balance and top-up, and the dashboard settings dialog's fleet view and bell.
 */
package net.telmevio.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.Predicate;

import net.telmevio.stubs.CloudStandIn;
import net.telmevio.stubs.PanelStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowDialog;

/** Farm settings sections served by FarmSettingsBridge over the section view's control port. */
@RunWith(RobolectricTestRunner.class)
public class FarmSettingsTest {
    /**
     * The address saved for the LAN owner and given to CloudStandIn as the panel it relays to.
     */
    private static final String LAN = "http://telmevio-panel.local:8080/";
    /**
     * Panel identity from the panel data; settings reads on both routes report it as
     * settings_panel_identity.
     */
    private static final String PANEL_ID = "panel:5d41402abc4b2a76b9719d911017c592";
    /**
     * Menu row titles job 1 opens one after another; each opens a section headed by the same
     * title.
     */
    private static final String[] ROWS = {"Balance", "GPU profiles", "Temperature limits", "GPU results",
            "Profitability", "Rig notifications"};
    private final Context context = RuntimeEnvironment.getApplication();
    private PanelStandIn panel;
    private CloudStandIn cloud;
    /**
     * Kept so the balance test can deliver the top-up intent through newIntent.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void stopStandIns() {
        // Not every test starts both, hence the null checks.
        if (panel != null) panel.stop();
        if (cloud != null) cloud.stop();
    }

    // ---- stand-ins and the owner's saved session ----

    interface Edit { void apply(JSONObject data) throws Exception; }

    /** A copy of a stand-in's data file, changed by edit. */
    private static Path data(String file, Edit edit) throws Exception {
        // Paths.get fails when stubs.dir is unset, as no fallback is given here.
        Path source = Paths.get(System.getProperty("stubs.dir"), file);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
        edit.apply(data);
        // The temp name starts with the source file name, and each call writes its own copy.
        Path copy = Files.createTempFile(file, ".json");
        Files.write(copy, data.toString().getBytes(StandardCharsets.UTF_8));
        return copy;
    }

    private PanelStandIn startPanel(Edit edit) throws Exception {
        return PanelStandIn.start(data("panel-data.json", edit));
    }

    /** The LAN panel address and the owner secret, as the direct screen saves them. */
    private void lanOwner() throws Exception {
        context.getSharedPreferences("telmevio", 0).edit().putString("manual_lan_panel", LAN).commit();
        new CredentialStore(context, "telmevio-owner-credentials")
                .saveCredentials("https://owner.telmevio.invalid", "owner", "owner-secret-2024");
    }

    /** The cloud stand-in (relaying to the LAN panel) and a cloud session for https://cloud.example. */
    private void cloudSession(Edit edit) throws Exception {
        cloud = CloudStandIn.start(data("cloud-data.json", edit), LAN);
        // Sets the telmevio_sess cookie for the cloud path; the cloud-mode tests rely on this
        // session for their reads to succeed.
        CookieManager.getInstance().setCookie("https://cloud.example/cloud", "telmevio_sess=s1; Path=/");
    }

    // ---- driving the app ----

    private MainActivity start() {
        controller = AppStartTest.startAccepted();
        MainActivity activity = controller.get();
        // The menu button appears once the main screen is built; later steps click it.
        AppStartTest.settle(() -> find(activity.getWindow().getDecorView(), FarmSettingsTest::isMenuButton) != null);
        return activity;
    }

    private static boolean isMenuButton(View v) {
        // The menu button is recognised only by its label, the single ellipsis character U+22EF.
        return v instanceof Button && "\u22EF".contentEquals(((Button) v).getText());
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Predicate<View> match) {
        // Depth-first, returning the first match or null; the cast is unchecked, so a wrong T
        // fails at the caller.
        if (match.test(root)) return (T) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static WebView web(MainActivity activity) {
        return find(activity.getWindow().getDecorView(), v -> v instanceof WebView);
    }

    /** The gear: the settings menu in its PanelDialog. */
    private PanelViews.PanelDialog menu(MainActivity activity) {
        ((View) find(activity.getWindow().getDecorView(), FarmSettingsTest::isMenuButton)).performClick();
        // The click opens the menu dialog, which is then the latest dialog.
        return (PanelViews.PanelDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a section row; the section page loads (onPageFinished) and opens its control channel. */
    private DashboardView section(PanelViews.PanelDialog dialog, String title) {
        // The title doubles as the failure message when the row is missing.
        assertTrue(title, AppStartTest.click(dialog.getWindow().getDecorView(), title));
        return loaded(dialog);
    }

    private static DashboardView loaded(android.app.Dialog dialog) {
        // Runs pending main-thread work so the section's view is attached before the dialog is
        // searched.
        shadowOf(Looper.getMainLooper()).idle();
        DashboardView view = find(dialog.getWindow().getDecorView(), v -> v instanceof DashboardView);
        // Calling onPageFinished opens the control channel, so a port exists for page()
        // afterwards.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://dashboard.telmevio.invalid/");
        return view;
    }

    /** The page's end of the control channel. */
    private static RoboWebMessagePort page(DashboardView view) {
        List<RoboWebMessagePort[]> ports = shadowOf(view).getCreatedPorts();
        // The last created pair is the newest channel; index 1 is the page's end.
        return ports.get(ports.size() - 1)[1];
    }

    /** Sends what desktop.html sends for a request and waits for the reply {"seq","value","error"}. */
    private static JSONObject ask(RoboWebMessagePort page, String path, JSONObject body) throws Exception {
        // seq is the number of replies so far, so this request's reply lands at index seq as long
        // as each request gets one reply; e.g. after two replies, seq 2 reads the third message.
        int seq = page.getReceivedMessages().size();
        page.postMessage(new WebMessage(new JSONObject().put("op", "request").put("seq", seq)
                .put("path", path).putOpt("body", body).toString()));
        AppStartTest.settle(() -> page.getReceivedMessages().size() > seq);
        JSONObject reply = new JSONObject(page.getReceivedMessages().get(seq));
        assertEquals(seq, reply.getInt("seq"));
        return reply;
    }

    /** A section view on a plain host activity, as the bridge builds it for any caller. */
    private RoboWebMessagePort bridgePage(boolean cloudMode, String section) {
        // A plain Activity hosts the sheet, so no MainActivity state takes part in these sections.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PanelViews.PanelDialog sheet = new PanelViews.PanelDialog(host, () -> { });
        // cloudMode goes in as the bridge's second flag; coins, prices, protection and license are
        // the section keys these tests pass.
        new FarmSettingsBridge(host, false, cloudMode, false, null).buildSectionView(sheet, section, null, m -> { });
        return page(loaded(sheet));
    }

    // ---- job 1 ----

    @Test
    public void eachSectionRowOpensItsPanelAndBackOrThePageCloseReturnsToTheMenu() {
        MainActivity activity = start();
        PanelViews.PanelDialog dialog = menu(activity);
        View root = dialog.getWindow().getDecorView();
        // Even rows leave through the header's Back button, odd rows through a close message from
        // the page; both must return to the menu in the same dialog.
        for (int i = 0; i < ROWS.length; i++) {
            DashboardView view = section(dialog, ROWS[i]);
            String shown = AppStartTest.texts(root);
            // The header is a back chevron line then the title, and the menu text is gone while
            // the section is shown.
            assertTrue(shown, shown.startsWith("\u2039\n" + ROWS[i] + "\n"));
            assertFalse(shown.contains("Account and connections"));
            if (i % 2 == 0) {
                View back = find(root, v -> "Back".contentEquals(String.valueOf(v.getContentDescription())));
                back.performClick();
            } else {
                page(view).postMessage(new WebMessage("{\"op\":\"close\"}"));
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dialog.isShowing());
            // Returning to the menu removes the section's DashboardView from the dialog.
            assertNull(find(root, v -> v instanceof DashboardView));
            assertTrue(AppStartTest.texts(root).contains("Account and connections"));
        }
    }

    // ---- job 2 ----

    @Test
    public void lanReadKeepsOnlyListedSettingsAndOddPathsAreRefused() throws Exception {
        // An extra admin_token is put in the panel's settings to check the bridge passes only keys
        // it lists.
        panel = startPanel(d -> d.getJSONObject("settings").getJSONObject("/api/settings").put("admin_token", "t0p"));
        lanOwner();
        RoboWebMessagePort page = page(section(menu(start()), "Profitability"));
        JSONObject settings = ask(page, "/api/settings", null).getJSONObject("value");
        // Revision 12 and the identity come from the panel data.
        assertEquals(12, settings.getInt("settings_revision"));
        assertEquals(PANEL_ID, settings.getString("settings_panel_identity"));
        assertFalse(settings.has("admin_token"));
        // Writes tariff and lang; the full read then shows tariff applied while lang is still en.
        assertTrue(ask(page, "/api/settings", new JSONObject().put("tariff", 0.2).put("lang", "ru"))
                .getJSONObject("value").getBoolean("ok"));
        settings = ask(page, "/api/settings?view=full", null).getJSONObject("value");
        assertEquals(0.2, settings.getDouble("tariff"), 0);
        assertEquals("en", settings.getString("lang"));
        // An unlisted path, a query of 1200 characters and a fragment are each refused with Action
        // unavailable and no value.
        for (String path : new String[] {"/api/notify", "/api/settings?" + "x".repeat(1200), "/api/settings?a#b"}) {
            JSONObject reply = ask(page, path, path.startsWith("/api/notify") ? new JSONObject() : null);
            assertEquals(path, "Action unavailable", reply.getString("error"));
            assertFalse(reply.has("value"));
        }
    }

    @Test
    public void coinRigActionGetsACommandIdAndOtherActionsAreRefused() throws Exception {
        panel = startPanel(d -> { });
        lanOwner();
        RoboWebMessagePort page = bridgePage(false, "coins");
        // A coin action with a pool gets a command id and an expiry back.
        JSONObject done = ask(page, "/api/rig/action", new JSONObject().put("action", "coin").put("id", 1)
                .put("pool", "stratum+tcp://pool.kryptex.com:7777")).getJSONObject("value");
        assertTrue(done.getString("command_id").matches("[0-9a-f]{8}-[0-9a-f-]{27}"));
        // The expiry must lie in the ten seconds up to now plus 120 s; e.g. with now at 1000 s,
        // 1111 to 1120 pass.
        long inTwoMinutes = System.currentTimeMillis() / 1000 + 120;
        assertTrue(done.getLong("expires_at") > inTwoMinutes - 10 && done.getLong("expires_at") <= inTwoMinutes);
        // Stop is refused in the coins section, unlike coin.
        assertEquals("Action unavailable", ask(page, "/api/rig/action",
                new JSONObject().put("action", "stop").put("id", 1)).getString("error"));
        JSONObject rig = ask(page, "/api/state", null).getJSONObject("value").getJSONArray("rigs").getJSONObject(0);
        // The state read shows the pool applied to rig 0 and its miner running.
        assertEquals("stratum+tcp://pool.kryptex.com:7777", rig.getJSONObject("status").getJSONObject("config").getString("pool"));
        assertTrue(rig.getJSONObject("status").getJSONObject("miner").getBoolean("running"));
        // A settings write is refused in the coins section as well.
        assertEquals("Action unavailable", ask(page, "/api/settings", new JSONObject()).getString("error"));
    }

    @Test
    public void withoutPanelOrCloudSessionTheSectionSaysWhy() throws Exception {
        // No panel running and no owner saved: LAN mode and cloud mode each give their own reason.
        JSONObject lan = ask(bridgePage(false, "prices"), "/api/settings", null);
        assertTrue(lan.getString("error").startsWith("LAN panel unavailable."));
        JSONObject off = ask(bridgePage(true, "prices"), "/api/settings", null);
        assertTrue(off.getString("error").startsWith("Farm settings are unavailable."));
    }

    // ---- job 3 ----

    @Test
    public void cloudReadsUseTheCacheFallBackToTheRelayAndWritesCarryThePanelIdentity() throws Exception {
        panel = startPanel(d -> { });
        cloudSession(d -> { });
        MainActivity activity = start();
        // The main WebView sits on the cloud page before the menu opens, with the session cookie
        // already set.
        web(activity).loadUrl("https://cloud.example/cloud");
        RoboWebMessagePort page = page(section(menu(activity), "Rig notifications"));
        JSONObject settings = ask(page, "/api/settings", null).getJSONObject("value");
        assertTrue(settings.getBoolean("cloud_sync_enabled"));
        // The first read never reaches the panel request endpoint, judging by the CloudStandIn
        // request log.
        assertFalse(cloud.requests().contains("cloud.example /cloud/panel/request"));
        assertTrue(ask(page, "/api/notify", new JSONObject().put("enabled", false)).getJSONObject("value").getBoolean("ok"));
        JSONObject notify = ask(page, "/api/notify", null).getJSONObject("value");
        assertFalse(notify.getBoolean("enabled"));
        assertEquals(PANEL_ID, notify.getString("settings_panel_identity"));
        // The write passes through the cloud results endpoint, and the later read carries the
        // panel identity.
        assertTrue(cloud.requests().contains("cloud.example /cloud/panel/results"));
    }

    @Test
    public void aPanelIdentityThatChangesMidwayIsRefused() throws Exception {
        // The cloud copy of the state reports a panel id different from the one settings report.
        cloudSession(d -> d.getJSONObject("devices").getJSONObject("dev1").getJSONObject("data")
                .getJSONObject("/api/state").getJSONObject("management_identity")
                .put("id", "panel:00000000000000000000000000000001"));
        RoboWebMessagePort page = bridgePage(true, "protection");
        assertEquals(PANEL_ID, ask(page, "/api/settings", null).getJSONObject("value").getString("settings_panel_identity"));
        // The settings read fixes the identity; a state read naming another id is then refused.
        assertEquals("Farm settings changed. Reopen this section.", ask(page, "/api/state", null).getString("error"));
    }

    // ---- job 4 ----

    @Test
    public void notifyReadSetsMasterAlertsAndWriteTurnsAppAlertsOff() throws Exception {
        panel = startPanel(d -> { });
        lanOwner();
        // Notification permission is granted before the section opens.
        shadowOf((Application) context).grantPermissions("android.permission.POST_NOTIFICATIONS");
        DashboardView view = section(menu(start()), "Rig notifications");
        RoboWebMessagePort page = page(view);
        assertTrue(ask(page, "/api/notify", null).getJSONObject("value").getBoolean("enabled"));
        // A notify read sets masterAlerts in FleetMonitorJob's prefs and tells the page with
        // setInAppDeliveryState(true).
        assertTrue(FleetMonitorJob.getPrefs(context).getBoolean("masterAlerts", false));
        assertTrue(FleetMonitorJob.isAlertsEnabled(context));
        assertEquals("setInAppDeliveryState(true)", shadowOf(view).getLastEvaluatedJavascript());
        // Writing enabled false clears masterAlerts, turns app alerts off and tells the page
        // false; the next read agrees.
        ask(page, "/api/notify", new JSONObject().put("enabled", false));
        assertFalse(FleetMonitorJob.getPrefs(context).getBoolean("masterAlerts", true));
        assertFalse(FleetMonitorJob.isAlertsEnabled(context));
        assertEquals("setInAppDeliveryState(false)", shadowOf(view).getLastEvaluatedJavascript());
        assertFalse(ask(page, "/api/notify", null).getJSONObject("value").getBoolean("enabled"));
    }

    // ---- job 5 ----

    @Test
    public void balanceComesFromThePanelWritesAreRefusedAndTopUpOpensThePayPage() throws Exception {
        panel = startPanel(d -> { });
        lanOwner();
        MainActivity activity = start();
        PanelViews.PanelDialog dialog = menu(activity);
        RoboWebMessagePort page = page(section(dialog, "Balance"));
        // A write before any balance read is refused in the app without reaching the panel.
        JSONObject early = ask(page, "/api/license", new JSONObject().put("code", "X"));
        assertEquals("Load the license before changing it.", early.getString("error"));
        JSONObject balance = ask(page, "/api/license", null).getJSONObject("value");
        assertEquals("panel", balance.getString("license_source"));
        assertEquals("unpaid", balance.getString("plan"));
        // Once the balance is loaded the write reaches the panel, which answers 403.
        assertEquals("HTTP 403", ask(page, "/api/license", new JSONObject().put("code", "X")).getString("error"));
        // top-up closes the dialog and starts a TOP_UP intent; delivering it loads the regional
        // pay page with the app language.
        page.postMessage(new WebMessage("{\"op\":\"top-up\",\"region\":\"ru\"}"));
        assertFalse(dialog.isShowing());
        Intent topUp = shadowOf(activity).getNextStartedActivity();
        assertEquals("net.telmevio.panel.TOP_UP", topUp.getAction());
        controller.newIntent(topUp);
        WebView web = web(activity);
        assertEquals("https://ru.cloud.example/pay?lang=en", web.getUrl());
    }

    @Test
    public void balanceFallsBackToTheCloudWalletElseIsUnavailable() throws Exception {
        // With neither panel nor cloud session the balance read fails.
        assertEquals("Balance unavailable", ask(bridgePage(false, "license"), "/api/license", null).getString("error"));
        cloudSession(d -> { });
        RoboWebMessagePort page = bridgePage(false, "license");
        // A cloud session alone gives a balance from the cloud, and writes there are refused with
        // 403 too.
        assertEquals("cloud", ask(page, "/api/license", null).getJSONObject("value").getString("license_source"));
        assertEquals("HTTP 403", ask(page, "/api/license", new JSONObject().put("code", "X")).getString("error"));
    }

    // ---- job 6 ----

    @Test
    public void dashboardSettingsSwitchTheFleetViewOnlyOnItsPageAndToggleAlerts() {
        MainActivity activity = start();
        WebView web = web(activity);
        web.loadUrl("https://cloud.example/cloud");
        // Each call follows the settings link and answers the page's query with false, then shows
        // the dialog.
        android.app.Dialog dialog = dashboardSettings(web);
        assertTrue(AppStartTest.click(dialog.getWindow().getDecorView(), "Simple"));
        assertFalse(dialog.isShowing());
        // On the main cloud page, Simple closes the dialog and switches the fleet view.
        assertEquals("setFleetView('simple')", shadowOf(web).getLastEvaluatedJavascript());
        dialog = dashboardSettings(web);
        // The page changes after the dialog opens; Advanced then closes the dialog without
        // switching the fleet view.
        web.loadUrl("https://cloud.example/cloud/rigs");
        assertTrue(AppStartTest.click(dialog.getWindow().getDecorView(), "Advanced"));
        assertFalse(dialog.isShowing());
        assertNotEquals("setFleetView('advanced')", shadowOf(web).getLastEvaluatedJavascript());

        web.loadUrl("https://cloud.example/cloud");
        ImageButton bell = bell(dashboardSettings(web));
        // The bell starts off; each click flips isAlertsEnabled, its content description and its
        // icon.
        assertEquals("TELMEVIO notifications disabled", bell.getContentDescription());
        bell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FleetMonitorJob.isAlertsEnabled(context));
        assertEquals("TELMEVIO notifications enabled", bell.getContentDescription());
        assertEquals(R.drawable.ic_notifications, shadowOf(bell.getDrawable()).getCreatedFromResId());
        bell.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FleetMonitorJob.isAlertsEnabled(context));
        assertEquals(R.drawable.ic_notifications_off, shadowOf(bell.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void turningTheBellOnWithACloudSessionSendsTheNotificationTest() throws Exception {
        MainActivity activity = start();
        cloudSession(data -> {});
        WebView web = web(activity);
        web.loadUrl("https://cloud.example/cloud");
        ImageButton bell = bell(dashboardSettings(web));
        JobScheduler jobs = activity.getSystemService(JobScheduler.class);
        // Without the permission the bell asks for it, and no test can arrive yet.
        bell.performClick();
        assertEquals(893, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(jobs.getPendingJob(148312));
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Answering that request with a grant schedules job 148312, whose run posts the test
        // notification with id -1 and returns false.
        activity.onRequestPermissionsResult(893, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(CloudJobsTest.runJob(148312, jobs.getPendingJob(148312).getExtras()));
        Notification test = null;
        for (StatusBarNotification n : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (n.getId() == -1) test = n.getNotification();
        }
        assertEquals("Notification test", test.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Notifications from TELMEVIO Cloud arrive on this phone.", test.extras.getString(Notification.EXTRA_TEXT));

        // Off and on again, with the permission: the bell itself schedules the test.
        bell.performClick();
        // Turning the bell off cancels the pending job; turning it on schedules it again.
        assertNull(jobs.getPendingJob(148312));
        bell.performClick();
        assertNotNull(jobs.getPendingJob(148312));
    }

    private static ImageButton bell(android.app.Dialog settings) {
        return find(settings.getWindow().getDecorView(), v -> v instanceof ImageButton
                && String.valueOf(v.getContentDescription()).startsWith("TELMEVIO notifications"));
    }

    /** The page's settings link with a user gesture; the page answers which fleet view it shows. */
    private android.app.Dialog dashboardSettings(WebView web) {
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "telmevio-app://dashboard-settings");
        // The settings link makes the view evaluate JavaScript; its callback gets false before the
        // looper runs and shows the dialog.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }
}
