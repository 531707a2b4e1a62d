package net.telmevio.panel;

import static net.telmevio.panel.AppStartTest.screen;
import static net.telmevio.panel.AppStartTest.settle;
import static net.telmevio.panel.AppStartTest.startAccepted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.telmevio.stubs.PanelStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** LanClient, PanelConnection and CredentialStore against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class LanPanelTest {
    private static final String LAN = "http://telmevio-panel.local:8080/";
    /**
     * Tailnet-style https origin; the sign-in test gets a session from it, and tests save
     * credentials under it without the trailing slash.
     */
    private static final String TAIL = "https://panel.farm.ts.net:8443/";
    /**
     * Owner secret used both for owner sessions and, in recordOwnerRigs, as every rig's direct
     * password except the one picked by wrongPassFor.
     */
    private static final String SECRET = "owner-secret-2024";
    /**
     * Expected panel identity, returned both as session.identity and by /api/identity.
     */
    private static final String PANEL_ID = "panel:5d41402abc4b2a76b9719d911017c592";
    /**
     * A rig identity that isRigIdentity accepts; tests give it the wrong direct password and use
     * it to find the primary panel.
     */
    private static final String ALPHA = "rig:0cc175b9c0f1b6a831c399e269772661";
    private final Context context = RuntimeEnvironment.getApplication();
    private PanelStandIn panel;

    @Before
    public void startPanel() throws Exception {
        // Replies left queued by an earlier test would otherwise run inside this one's answer().
        Browser.replies.clear();
        // The stubs.dir system property must name the folder that holds panel-data.json.
        panel = PanelStandIn.start(Paths.get(System.getProperty("stubs.dir"), "panel-data.json"));
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    /**
     * Holds panel_url and manual_lan_panel, the keys the code under test reads to pick a panel.
     */
    private SharedPreferences prefs() {
        return context.getSharedPreferences("telmevio", Context.MODE_PRIVATE);
    }

    private void saveOwner() throws Exception {
        new CredentialStore(context, "telmevio-owner-credentials")
                .saveCredentials("https://owner.telmevio.invalid", "owner", SECRET);
    }

    /**
     * Depth-first search in child order; the loop condition tests instanceof on every pass, so a
     * plain View skips the loop and yields null.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * String.valueOf turns a not-yet-set URL into "null", so startsWith polls inside settle return
     * false instead of throwing.
     */
    private static String url(MainActivity activity) {
        return String.valueOf(webView(activity.getWindow().getDecorView()).getUrl());
    }

    /**
     * JobParameters is built with job id 148311 and empty extras; the code does nothing else with
     * them.
     */
    private void runFleetJob() {
        FleetMonitorJob job = Robolectric.setupService(FleetMonitorJob.class);
        job.onStartJob(new JobParameters(null, null, 148311, new PersistableBundle(), null, null, 0,
                false, false, false, null, null, null));
        ShadowJobService shadow = Shadow.extract(job);
        // Polls until the job calls jobFinished, so the assertions that follow see the finished
        // run's output.
        settle(shadow::getIsJobFinished);
    }

    private JSONObject fleet() throws Exception {
        // Falls back to "{}" when the job has written nothing, so a later getInt on it throws
        // instead of reading stale data.
        return new JSONObject(context.getSharedPreferences("fleet-widget-data", 0).getString("fleet", "{}"));
    }

    /**
     * The owner's rigs in the LAN rig index with direct credentials, as the direct screen records
     * them; the rig wrongPassFor gets a password that is not the owner secret.
     */
    static void recordOwnerRigs(Context context, JSONArray rigs, String wrongPassFor) throws Exception {
        // Each index entry is keyed by PanelSync.rigIdentity and stores endpoint, pin, owner flag
        // and name as a JSON string.
        SharedPreferences.Editor index = context.getSharedPreferences("telmevio-lan-rigs", 0).edit();
        CredentialStore direct = new CredentialStore(context, "telmevio-direct-credentials");
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject rig = rigs.getJSONObject(i);
            String identity = PanelSync.rigIdentity(rig);
            index.putString(identity, new JSONObject().put("endpoint", rig.getString("endpoint"))
                    .put("pin", rig.getString("pin")).put("owner", true).put("name", rig.getString("name")).toString());
            // The direct password is stored under the rig's credential origin, with the identity
            // as the user name.
            direct.saveCredentials(DirectRigActivity.credentialOrigin(identity), identity,
                    identity.equals(wrongPassFor) ? "not-the-secret" : SECRET);
        }
        // commit() writes synchronously, so a fleet job started right after already sees the
        // index.
        index.commit();
    }

    @Test
    public void savedOwnerRoutesToTheLanPanelAndFallsBackWhileItIsDown() throws Exception {
        saveOwner();
        prefs().edit().putString("panel_url", LAN).apply();
        // With the panel stopped before resolve, the resolver finds nothing answering and returns
        // NONE.
        panel.stop();
        assertEquals(ConnectionResolver.ConnectionMode.NONE, ConnectionResolver.resolve(context).mode);
        // Nothing answers: the saved panel address is loaded, as routeByNetworkState says.
        MainActivity down = startAccepted().get();
        settle(() -> url(down).startsWith(LAN));
        // No other screen is launched while the panel is down.
        assertNull(shadowOf(down).getNextStartedActivity());

        startPanel();
        // Once the panel is back and owner credentials are saved, the same preferences resolve to
        // LAN and MainActivity hands off to DirectRigActivity.
        assertEquals(ConnectionResolver.ConnectionMode.LAN, ConnectionResolver.resolve(context).mode);
        MainActivity up = startAccepted().get();
        settle(() -> shadowOf(up).peekNextStartedActivity() != null);
        assertEquals(new ComponentName(context, DirectRigActivity.class),
                shadowOf(up).getNextStartedActivity().getComponent());
    }

    @Test
    public void savedTailnetPanelLoadsAndAnUnansweredOneSaysSoUnderTailscale() throws Exception {
        prefs().edit().putString("panel_url", TAIL).apply();
        // The unnamed store holds panel logins keyed by origin; the key has no trailing slash.
        new CredentialStore(context).saveCredentials("https://panel.farm.ts.net:8443", "admin", "farm-panel-pass");
        ConnectionResolver decision = ConnectionResolver.resolve(context);
        assertEquals(ConnectionResolver.ConnectionMode.TAIL_PANEL, decision.mode);
        assertEquals(TAIL, decision.panelUrl);
        MainActivity shown = startAccepted().get();
        settle(() -> url(shown).startsWith(TAIL));

        panel.stop();
        // With the panel down and a VPN plus the Tailscale package present, the failure screen
        // names Tailscale.
        tailscaleUp(context);
        assertEquals("Tailscale", new LanClient(context, true).getVpnProvider());
        MainActivity unreachable = startAccepted().get();
        settle(() -> screen(unreachable).contains("Cannot reach the panel over Tailscale"));
    }

    /** A VPN transport on the active network and the Tailscale package installed. */
    static void tailscaleUp(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The VPN transport goes on the active network, which is where getVpnProvider is expected
        // to look.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), vpn);
        PackageInfo tailscale = new PackageInfo();
        tailscale.packageName = "com.tailscale.ipn";
        tailscale.applicationInfo = new ApplicationInfo();
        // ApplicationInfo gets the same package name, so the installed package is complete enough
        // for package-manager lookups.
        tailscale.applicationInfo.packageName = tailscale.packageName;
        shadowOf(context.getPackageManager()).installPackage(tailscale);
    }

    @Test
    public void fleetJobFillsTheWidgetFromThePanelThenFromTheRigsThemselves() throws Exception {
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        int id = 7;
        // Binding id 7 to FleetWidget lets getViewFor return the views the job rendered for it.
        shadowOf(widgets).bindAppWidgetId(id, new ComponentName(context, FleetWidget.class));
        saveOwner();
        // Sets manual_lan_panel rather than panel_url; the job reads this key, and source becomes
        // "LAN".
        prefs().edit().putString("manual_lan_panel", LAN).apply();
        runFleetJob();
        assertEquals("LAN", context.getSharedPreferences("fleet-widget-data", 0).getString("source", ""));
        JSONObject fleet = fleet();
        assertEquals(2, fleet.getInt("online"));
        assertEquals(3, fleet.getInt("total"));
        // Tolerance of 1 on a hashrate of 2.0e8.
        assertEquals(2.0e8, fleet.getDouble("hashrate"), 1);
        // Net per rig: the profit row scaled to the rig, less 24 h of its watts at the tariff.
        assertEquals(3.0 - 0.024 * 0.1 * 480, fleet.getJSONArray("cells").getJSONObject(0).getDouble("net"), 1e-9);
        String text = AppStartTest.texts(shadowOf(widgets).getViewFor(id));
        assertTrue(text, text.contains("2 of 3 online") && text.contains("$3.13"));

        // The owner's rigs as the direct screen records them; the panel address then stops answering.
        LanClient lan = new LanClient(context, false);
        // The state read is capped at 1 << 20 = 1,048,576 bytes with a 4000 ms timeout; its rigs
        // array becomes the direct index, and ALPHA gets the wrong password.
        recordOwnerRigs(context, lan.sendJson(lan.connect(SECRET), "/api/state", null, 1 << 20, 4000)
                .getJSONArray("rigs"), ALPHA);
        prefs().edit().putString("manual_lan_panel", "http://telmevio-panel.local:8089/").apply();
        runFleetJob();
        fleet = fleet();
        // Alpha refuses the wrong password and Beta is down: only Gamma, over https by its pin.
        assertEquals(1, fleet.getInt("online"));
        assertEquals(3, fleet.getInt("total"));
        List<String> online = new ArrayList<>();
        JSONArray cells = fleet.getJSONArray("cells");
        // Collects the names of online cells so the assertion shows which rig answered.
        for (int i = 0; i < cells.length(); i++) {
            if (cells.getJSONObject(i).getBoolean("online")) online.add(cells.getJSONObject(i).getString("name"));
        }
        assertEquals(List.of("Rig Gamma"), online);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void lanAlertsPostNewPanelEventsOnceUnderTheRigsCurrentName() throws Exception {
        saveOwner();
        prefs().edit().putString("manual_lan_panel", LAN).apply();
        // The permission grant and the alerts switch are both needed before the job posts
        // anything.
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        FleetMonitorJob.setAlerts(context, true);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        runFleetJob();
        // First run: one alert per rig that is offline now; the panel still calls Beta by its id.
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Rig Beta", title(posted.get(0)));
        assertEquals("Rig Beta went offline", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        runFleetJob();
        // A second run with no new events adds nothing; the count stays at one.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        Thread.sleep(5);
        LanClient lan = new LanClient(context, false);
        LanClient.PanelConnection session = lan.connect(SECRET);
        // A miner event for Alpha, an info event (kind disabled) and one for notify_off Gamma.
        for (String action : new String[] {"{id:1,action:stop}", "{id:1,action:reboot}", "{id:3,action:stop}"}) {
            lan.sendJson(session, "/api/rig/action", new JSONObject(action), 64 * 1024, 4000);
        }
        runFleetJob();
        posted = shadowOf(manager).getAllNotifications();
        // Beta's earlier alert plus Alpha's stop; the reboot and Gamma's stop add none.
        assertEquals(2, posted.size());
        List<String> titles = new ArrayList<>();
        for (Notification n : posted) titles.add(title(n) + ": " + n.extras.getString(Notification.EXTRA_TEXT));
        // Each entry joins title and text with ": ", so the expected string means the title "Rig
        // Alpha" and the text "Rig Alpha: miner stopped".
        assertTrue(titles.toString(), titles.contains("Rig Alpha: Rig Alpha: miner stopped"));
    }

    /** Plays the WebView's part of an HTTP login: asks the panel, then answers through the page callbacks. */
    private static final class Browser extends HttpAuthHandler {
        /** Answers wait here until answer(), as a WebView's come back after the UI has settled. */
        static final List<Runnable> replies = new ArrayList<>();
        /**
         * The view whose current URL proceed() requests, and which is challenged again after a
         * refusal.
         */
        private final WebView view;

        Browser(WebView view) {
            this.view = view;
        }

        /**
         * Host comes from the view's current URL and the realm is fixed; each call passes a fresh
         * Browser as the handler.
         */
        static void challenge(WebView view) {
            shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new Browser(view),
                    java.net.URI.create(view.getUrl()).getHost(), "TELMEVIO panel");
        }

        /**
         * Idles first so pending UI work can call proceed(). Each reply may queue another (a
         * refusal challenges again, and the client may retry), so the loop runs until nothing is
         * left.
         */
        static void answer() {
            shadowOf(Looper.getMainLooper()).idle();
            while (!replies.isEmpty()) {
                replies.remove(0).run();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }

        @Override
        public void proceed(String user, String pass) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(view.getUrl()).openConnection();
                c.setRequestProperty("Authorization", "Basic "
                        + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes("UTF-8")));
                // Only a 200 counts as accepted; any other status leads to a new challenge.
                boolean accepted = c.getResponseCode() == 200;
                // Deferred so the page callback runs only in answer(), after the UI has settled.
                replies.add(() -> {
                    if (accepted) shadowOf(view).getWebViewClient().onPageFinished(view, view.getUrl());
                    else challenge(view);
                });
            } catch (Exception e) {
                // Turns a network failure into a test failure, since proceed cannot throw checked
                // exceptions.
                throw new AssertionError(e);
            }
        }

        @Override
        public void cancel() {
        }
    }

    private static String savedPass(CredentialStore store, String url) throws Exception {
        // Normalizing first makes LAN, which has a trailing slash, hit the key saved without one.
        return store.loadCredentials(CredentialStore.normalizeOrigin(url)).getString("pass");
    }

    /**
     * Reads MainActivity.authFlow and then that flow's webView field by reflection; the test
     * breaks if either field is renamed.
     */
    private static WebView loginView(MainActivity activity) throws Exception {
        java.lang.reflect.Field flow = MainActivity.class.getDeclaredField("authFlow");
        flow.setAccessible(true);
        java.lang.reflect.Field view = HttpAuthFlow.class.getDeclaredField("webView");
        view.setAccessible(true);
        return (WebView) view.get(flow.get(activity));
    }

    private static AlertDialog showing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns only a dialog that is still on screen, so a dismissed one reads as null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Takes the first two EditTexts among the touchables as user and password, in that order, then
     * presses the positive button.
     */
    private static void login(AlertDialog dialog, String user, String pass) {
        List<EditText> fields = new ArrayList<>();
        for (View v : dialog.getWindow().getDecorView().getTouchables()) if (v instanceof EditText) fields.add((EditText) v);
        fields.get(0).setText(user);
        fields.get(1).setText(pass);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void panelLoginTriesTheSavedPasswordOnceThenAsksAndSavesOnlyWhatThePanelAccepts() throws Exception {
        prefs().edit().putString("panel_url", LAN).apply();
        CredentialStore store = new CredentialStore(context);
        store.saveCredentials("http://telmevio-panel.local:8080", "admin", "old-pass");
        MainActivity activity = startAccepted().get();
        settle(() -> url(activity).startsWith(LAN));
        // A challenge on the visible page makes the activity set up its hidden login view on the
        // panel URL.
        Browser.challenge(webView(activity.getWindow().getDecorView()));
        WebView hidden = loginView(activity);
        assertEquals(LAN, hidden.getUrl());
        // Clears earlier dialogs so showing() sees only those raised by this login.
        ShadowAlertDialog.reset();
        Browser.challenge(hidden);
        Browser.answer();
        // The saved password was tried once and refused: the dialog asks, and nothing is saved yet.
        AlertDialog first = showing();
        login(first, "admin", "still-wrong");
        Browser.answer();
        // A refusal brings up a new dialog instead of reusing the first.
        assertTrue(showing() != null && showing() != first);
        assertEquals("old-pass", savedPass(store, LAN));
        login(showing(), "admin", "farm-panel-pass");
        Browser.answer();
        assertEquals("farm-panel-pass", savedPass(store, LAN));
        assertNull(showing());
        // After success the flow no longer holds a login view.
        assertNull(loginView(activity));
    }

    @Test
    public void aRefusedSavedPasswordOnATailnetPanelEndsAtTheTailscaleSignIn() throws Exception {
        prefs().edit().putString("panel_url", TAIL).apply();
        CredentialStore store = new CredentialStore(context);
        store.saveCredentials("https://panel.farm.ts.net:8443", "admin", "stale");
        MainActivity activity = startAccepted().get();
        settle(() -> url(activity).startsWith(TAIL));
        Browser.challenge(webView(activity.getWindow().getDecorView()));
        // On a tailnet panel the refused saved password ends at the Tailscale sign-in screen, with
        // no dialog, and the stale password stays saved.
        Browser.challenge(loginView(activity));
        Browser.answer();
        assertTrue(screen(activity).contains("Sign in to the panel over Tailscale"));
        assertEquals("stale", savedPass(store, TAIL));
    }

    @Test
    public void panelAnswersAreCheckedBeforeUse() throws Exception {
        HttpURLConnection refused = (HttpURLConnection) new URL(LAN + "api/owner/session").openConnection();
        try {
            // Without credentials the session endpoint answers 403, which exchangeJson reports as
            // an IllegalStateException carrying the status.
            LanClient.exchangeJson(refused, null, new JSONObject().put("secret", "guess"), 1024, 4000);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("HTTP 403", e.getMessage());
        }
        HttpURLConnection big = (HttpURLConnection) new URL(LAN + "api/state").openConnection();
        big.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:farm-panel-pass".getBytes()));
        try {
            // The 256-byte cap is smaller than the state reply, so reading stops with "Response
            // too large".
            LanClient.exchangeJson(big, null, null, 256, 4000);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Response too large", e.getMessage());
        }
        LanClient lan = new LanClient(context, false);
        prefs().edit().putString("manual_lan_panel", LAN).apply();
        // A wrong secret returns null rather than throwing.
        assertNull(lan.connect("guess"));
        assertTrue(lan.probePanel(LAN));
        assertNotNull(lan.findPrimaryPanel(SECRET, ALPHA));
        // A well-formed rig identity unknown to the panel finds no primary panel.
        assertNull(lan.findPrimaryPanel(SECRET, "rig:" + "f".repeat(32)));
        // The session token serves as the password for the telmevio-mobile user.
        assertEquals(PANEL_ID, lan.fetchJson(LAN, new JSONObject().put("user", "telmevio-mobile")
                .put("pass", lan.connect(SECRET).token), "/api/identity").getJSONObject("management_identity").getString("id"));
    }

    @Test
    public void tailnetSignInPinsTheCertificateAndLearnsThePanelHost() throws Exception {
        prefs().edit().putString("panel_url", TAIL).apply();
        LanClient tailnet = new LanClient(context, true);
        LanClient.PanelConnection session = tailnet.connect(SECRET);
        assertEquals(TAIL, session.endpoint);
        assertEquals(PANEL_ID, session.identity);
        // The stand-in's rigs answer with its certificate, so their pin is this one too.
        JSONObject state = tailnet.sendJson(session, "/api/state", null, 1 << 20, 4000);
        assertEquals(state.getJSONArray("rigs").getJSONObject(0).getString("pin"), session.pin);
        assertTrue(tailnet.verify(session));
        prefs().edit().remove("panel_url").apply();
        // With panel_url removed, a tailnet client still reaches TAIL, since the sign-in above
        // recorded it; a non-tailnet client finds nothing.
        assertEquals(TAIL, new LanClient(context, true).connect(SECRET).endpoint);
        assertNull(new LanClient(context, false).connect(SECRET));
    }

    @Test
    public void originsAndIdentitiesFollowTheirRules() {
        // Host case, path, query and trailing slash are dropped, and the port is kept.
        assertEquals("https://panel.farm.ts.net:8443", CredentialStore.normalizeOrigin("https://Panel.Farm.ts.net:8443/x?y=1"));
        assertEquals("http://10.0.0.5", CredentialStore.normalizeOrigin("http://10.0.0.5/"));
        assertNull(CredentialStore.normalizeOrigin("about:blank"));
        assertNull(CredentialStore.normalizeOrigin("ftp://panel.local/"));
        // Origins with user info, non-http schemes or null give null.
        assertNull(CredentialStore.normalizeOrigin("http://admin@panel.local/"));
        assertNull(CredentialStore.normalizeOrigin(null));
        assertTrue(LanClient.isRigIdentity(ALPHA));
        // isRigIdentity is case-sensitive and needs the exact length; a panel identity fails it.
        assertFalse(LanClient.isRigIdentity(ALPHA.toUpperCase()));
        assertFalse(LanClient.isRigIdentity(PANEL_ID));
        assertFalse(LanClient.isRigIdentity(ALPHA + "0"));
        // panelKeyFor ignores host case and path but keeps scheme and port apart.
        assertEquals(LanClient.panelKeyFor(LAN), LanClient.panelKeyFor("http://Telmevio-Panel.local:8080/page"));
        assertFalse(LanClient.panelKeyFor(LAN).equals(LanClient.panelKeyFor(TAIL)));
    }
}
