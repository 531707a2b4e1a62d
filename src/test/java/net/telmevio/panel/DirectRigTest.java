/*
 * Drives DirectRigActivity under Robolectric against a PanelStandIn started afresh for every test
 * from panel-data.json. Covered are the local-account sign-in and create forms, the dashboard's
 * fleet and chart channel, rig and app routes, Back, and the VPN-rigs route. Tests fill EditTexts
 * and press buttons by label, then poll with AppStartTest.settle because replies come
 * asynchronously. Dashboard behaviour is driven through the DashboardView shadow: onPageFinished
 * and shouldOverrideUrlLoading are called directly, fleet documents are parsed from the last
 * evaluated window.updateFleet script, and chart traffic uses the last created port pair. Outcomes
 * are read back from the same SharedPreferences stores and CredentialStore files the app writes.
 */
package net.telmevio.panel;

import static net.telmevio.panel.AppStartTest.click;
import static net.telmevio.panel.AppStartTest.screen;
import static net.telmevio.panel.AppStartTest.settle;
import static net.telmevio.panel.AppStartTest.startAccepted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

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
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** DirectRigActivity (local account form, dashboard, routes) against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class DirectRigTest {
    /**
     * Panel address with scheme and trailing slash, which is the form saved under
     * manual_lan_panel; job 1 types a bare host:port and still expects this exact value stored.
     */
    private static final String LAN = "http://telmevio-panel.local:8080/";
    /**
     * Owner key the panel data accepts; successful sign-in stores it both as the owner credential
     * and as the password in each LAN rig's direct credentials.
     */
    private static final String SECRET = "owner-secret-2024";
    /**
     * Rig identities used as keys in the rig stores and in rig_identity; ALPHA is the rig with
     * fleet id 1 and comes first in the fleet.
     */
    private static final String ALPHA = "rig:0cc175b9c0f1b6a831c399e269772661";
    private static final String BETA = "rig:92eb5ffee6ae2fec3ad71c777531578f";
    private static final String GAMMA = "rig:4a8a08f09d37b73795649038408b5f33";
    /**
     * Fragment of the message shown both when the panel refuses the key and when no panel answers,
     * so one check covers both failures.
     */
    private static final String DETAILS = "check your local account details";
    /**
     * The data directory comes from the stubs.dir system property and falls back to a relative
     * stubs directory when it is unset.
     */
    private static final Path DATA = Paths.get(System.getProperty("stubs.dir", "stubs"), "panel-data.json");
    private final Context context = RuntimeEnvironment.getApplication();
    private PanelStandIn panel;

    @Before
    public void startPanel() throws Exception {
        // A new PanelStandIn per test keeps data edits made through restart from carrying into
        // later tests.
        panel = PanelStandIn.start(DATA);
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    // ---- job 1: "Sign in to LAN" ----

    @Test
    public void signInToLanSavesTheOwnerAndRigsThenRoutingOpensTheDashboard() throws Exception {
        MainActivity main = toLocalAccount();
        // The click only asks MainActivity to start DirectRigActivity; Robolectric does not launch
        // it, so the intent is taken from the shadow and built here.
        assertTrue(click(main.getWindow().getDecorView(), "Sign in to LAN"));
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(DirectRigActivity.class.getName(), asked.getComponent().getClassName());
        DirectRigActivity form = build(asked);
        // Address without scheme or slash; the manual_lan_panel assertion below shows it
        // normalised to LAN before saving.
        fill(form, "telmevio-panel.local:8080", SECRET);
        press(form, "Sign in");
        // Sign-in finishes asynchronously, so the test waits for the form to finish before reading
        // its result.
        settle(form::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        // automatic_route tells MainActivity to route again on return; vpn and settings_menu are
        // expected on the result even for a LAN sign-in.
        assertTrue(result.getBooleanExtra("automatic_route", false));
        assertTrue(result.hasExtra("vpn") && result.hasExtra("settings_menu"));
        assertEquals(SECRET, owner().getString("pass"));
        assertEquals(LAN, prefs().getString("manual_lan_panel", ""));
        // Each rig is in its route's index under the name the dashboard shows; the tailnet rig in the VPN one.
        assertEquals(2, store("telmevio-lan-rigs").getAll().size());
        assertEquals("Rig Beta", new JSONObject(store("telmevio-lan-rigs").getString(BETA, "{}")).getString("name"));
        assertEquals(1, store("telmevio-vpn-rigs").getAll().size());
        JSONObject gamma = new JSONObject(store("telmevio-vpn-rigs").getString(GAMMA, "{}"));
        assertEquals("https://rig1.farm.ts.net:8443/", gamma.getString("endpoint"));
        assertEquals("Rig Gamma", gamma.getString("name"));
        // Gamma gets direct credentials as well, stored under credentialOrigin of its identity
        // with the identity itself as user.
        assertEquals(GAMMA, new CredentialStore(context, "telmevio-direct-credentials")
                .loadCredentials(DirectRigActivity.credentialOrigin(GAMMA)).getString("user"));
        JSONObject alpha = new JSONObject(store("telmevio-lan-rigs").getString(ALPHA, "{}"));
        assertEquals("http://telmevio-panel.local:8081/", alpha.getString("endpoint"));
        assertTrue(alpha.getBoolean("owner"));
        assertEquals("Rig Alpha", alpha.getString("name"));
        // Only the pin's length of 64 characters is checked, not its content.
        assertEquals(64, alpha.getString("pin").length());
        // Alpha's direct credentials pair its identity with the owner key, read through the same
        // origin helper the activity uses.
        JSONObject direct = new CredentialStore(context, "telmevio-direct-credentials")
                .loadCredentials(DirectRigActivity.credentialOrigin(ALPHA));
        assertEquals(ALPHA, direct.getString("user"));
        assertEquals(SECRET, direct.getString("pass"));

        // MainActivity routes again: the LAN panel answers, so the direct screen opens on the dashboard.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, result);
        // routed waits for the next activity MainActivity starts; dashboard is non-null only when
        // the direct screen opens on the dashboard rather than on the form.
        assertNotNull(dashboard(build(routed(main))));
    }

    @Test
    public void emptyFieldsAreRefusedAndAWrongSecretOrNoPanelSavesNothing() throws Exception {
        // An empty Intent gives the plain sign-in form, so fill takes the address first and the
        // key second.
        DirectRigActivity form = build(new Intent());
        fill(form, LAN, "");
        press(form, "Sign in");
        // Refused on the spot, before any request.
        assertTrue(screen(form).contains("Re-enter the owner key."));
        fill(form, "", SECRET);
        press(form, "Sign in");
        assertTrue(screen(form).contains("Enter the LAN address of the panel."));
        // A public https address gets the same refusal as an empty one, so only a LAN-style
        // address passes this check.
        fill(form, "https://example.com/", SECRET);
        press(form, "Sign in");
        assertTrue(screen(form).contains("Enter the LAN address of the panel."));

        fill(form, LAN, "not-the-secret");
        press(form, "Sign in");
        // The progress text appears at once; the refusal arrives later, which is why the next step
        // polls with settle.
        assertTrue(screen(form).contains("Opening your local account"));
        settle(() -> screen(form).contains(DETAILS));
        // A refused key leaves owner credentials, panel address, LAN rig store and direct
        // credentials all empty.
        assertNothingSaved();

        // With the panel stopped, even the right key gets the same details message and still
        // nothing is saved.
        panel.stop();
        fill(form, LAN, SECRET);
        press(form, "Sign in");
        settle(() -> screen(form).contains(DETAILS));
        assertNothingSaved();
        // After either failure the form stays open for another attempt.
        assertFalse(form.isFinishing());
    }

    // ---- job 2: "Create local account" ----

    @Test
    public void createLocalAccountSetsTheSecretOnceThenSignsIn() throws Exception {
        // Restarting with an empty owner_secret gives a panel with no owner yet, so creation is
        // accepted.
        restart(data().put("owner_secret", ""));
        MainActivity main = toLocalAccount();
        assertTrue(click(main.getWindow().getDecorView(), "Create local account"));
        Intent asked = shadowOf(main).getNextStartedActivity();
        // The create row passes create_local_account, which gives the form a third field for
        // repeating the key.
        assertTrue(asked.getBooleanExtra("create_local_account", false));
        DirectRigActivity form = build(asked);
        // The repeat differs in its last letter; the mismatch is reported on the spot without
        // contacting the panel.
        fill(form, LAN, "fresh-owner-key", "fresh-owner-kex");
        press(form, "Create local account");
        assertTrue(screen(form).contains("The passwords do not match."));
        fill(form, LAN, "fresh-owner-key", "fresh-owner-key");
        press(form, "Create local account");
        settle(form::isFinishing);
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("automatic_route", false));
        assertEquals("fresh-owner-key", owner().getString("pass"));
        // Creating the owner also signs in, storing both LAN rigs as in job 1.
        assertEquals(2, store("telmevio-lan-rigs").getAll().size());

        // The panel has its owner now and refuses a second one; the saved owner stays.
        DirectRigActivity again = build(asked);
        fill(again, LAN, "other-owner-key", "other-owner-key");
        press(again, "Create local account");
        settle(() -> screen(again).contains("HTTP 409"));
        assertFalse(again.isFinishing());
        assertEquals("fresh-owner-key", owner().getString("pass"));
    }

    // ---- job 3: the dashboard's fleet and chart channel ----

    @Test
    public void dashboardShowsTheFleetAndKeepsChartsWhenThePanelIsGone() throws Exception {
        // signedIn writes the owner key and panel address directly, as a finished sign-in would,
        // skipping the form.
        signedIn();
        DashboardView view = dashboard(build(new Intent()));
        // Calling onPageFinished directly triggers the view's fleet push to the page.
        pageLoaded(view);
        // fleet polls until the latest window.updateFleet document has a rigs array.
        JSONArray rigs = fleet(view, f -> f.has("rigs")).getJSONArray("rigs");
        assertEquals(3, rigs.length());
        JSONObject alpha = rigs.getJSONObject(0), status = alpha.getJSONObject("status");
        assertEquals(1, alpha.getInt("id"));
        assertEquals("Rig Alpha", alpha.getString("name"));
        assertTrue(alpha.getBoolean("online"));
        assertEquals(ALPHA, status.getJSONObject("rig_identity").getString("id"));
        // Hash rate compared with a tolerance of one hash per second.
        assertEquals(1.2e8, status.getDouble("total_hashrate_hs"), 1);
        assertEquals("mining", status.getJSONObject("miner").getString("state"));
        assertFalse(status.getJSONArray("gpus").getJSONObject(0).getBoolean("integrated"));
        // Only buildStatus fields reach the page.
        assertFalse(status.has("profit") || status.has("display_name"));
        // A placeholder panel name gives way to the rig's own display name.
        assertEquals("Rig Beta", rigs.getJSONObject(1).getString("name"));
        // Beta is listed even though it is offline.
        assertFalse(rigs.getJSONObject(1).getBoolean("online"));

        // Chart queries are WebMessages on the page's end of the channel; each reply echoes the
        // seq it answers.
        RoboWebMessagePort page = pagePort(view);
        page.postMessage(new WebMessage("{\"seq\":5,\"owner\":\"" + ALPHA + "\",\"seconds\":3600}"));
        JSONObject reply = reply(page, 1);
        assertEquals(5, reply.getInt("seq"));
        // Two points for the hour asked; the answer is also written to the
        // telmevio-panel-chart-cache store.
        assertEquals(2, reply.getJSONArray("points").length());
        assertFalse(context.getSharedPreferences("telmevio-panel-chart-cache", 0).getAll().isEmpty());

        // With the panel stopped the same query still gets two points, so it is answered from that
        // cache; the second reply is message index 2.
        panel.stop();
        page.postMessage(new WebMessage("{\"seq\":6,\"owner\":\"" + ALPHA + "\",\"seconds\":3600}"));
        reply = reply(page, 2);
        assertEquals(6, reply.getInt("seq"));
        assertEquals(2, reply.getJSONArray("points").length());
        // The next fleet says the panel is gone.
        pageLoaded(view);
        assertTrue(fleet(view, f -> f.has("error")).getString("error").contains(DETAILS));
    }

    // ---- job 4: rig and app routes, Back ----

    @Test
    public void startStopReachThePanelAndCoinOpensThePrimaryPanelForThatTool() throws Exception {
        signedIn();
        // With the owner and panel address saved, MainActivity routes straight to
        // DirectRigActivity.
        MainActivity main = startAccepted().get();
        Intent asked = routed(main);
        DirectRigActivity shown = build(asked);
        DashboardView view = dashboard(shown);
        pageLoaded(view);
        fleet(view, f -> f.has("rigs"));
        // Routes are dashboard URLs the view intercepts; route asserts shouldOverrideUrlLoading
        // returns true for them.
        route(view, "rig/1/stop");
        // Polling the fleet until rig 0's miner reads stopped shows the command reached the panel
        // and the next fleet reflects it.
        fleet(view, f -> "stopped".equals(minerState(f, 0)));
        assertEquals("Command accepted", ShadowToast.getTextOfLatestToast());
        route(view, "rig/1/start");
        fleet(view, f -> "mining".equals(minerState(f, 0)));

        // A rig the fleet does not list opens nothing.
        route(view, "rig/99/coin");
        assertFalse(shown.isFinishing());
        // Coin for listed rig 1 finishes the screen with a result asking MainActivity to open
        // panel settings on the coin tool for Alpha's identity.
        route(view, "rig/1/coin");
        assertTrue(shown.isFinishing());
        Intent result = shadowOf(shown).getResultIntent();
        assertTrue(result.getBooleanExtra("panel_settings", false));
        assertEquals("coin", result.getStringExtra("panel_tool"));
        assertEquals(ALPHA, result.getStringExtra("firmware_rig"));
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, result);
        // Handling that result, MainActivity loads the LAN panel address in its WebView.
        settle(() -> LAN.equals(web(main).getUrl()));
    }

    @Test
    public void appRoutesOpenSettingsAndAccountAndBackFinishesTheApp() throws Exception {
        signedIn();
        MainActivity main = startAccepted().get();
        Intent asked = routed(main);

        DirectRigActivity shown = build(asked);
        // app/settings returns panel_settings with no tool, which MainActivity answers with the
        // settings PanelDialog whose rows include Balance.
        route(dashboard(shown), "app/settings");
        Intent result = shadowOf(shown).getResultIntent();
        assertTrue(result.getBooleanExtra("panel_settings", false));
        assertNull(result.getStringExtra("panel_tool"));
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, result);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PanelViews.PanelDialog);
        assertTrue(AppStartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Balance"));
        ShadowDialog.getLatestDialog().dismiss();

        shown = build(asked);
        // app/account finishes with RESULT_OK, and MainActivity then shows its account and
        // connections screen.
        route(dashboard(shown), "app/account");
        assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(shown).getResultIntent());
        assertTrue(screen(main).contains("Account and connections"));

        // Back cancels with a result that echoes the vpn extra, and MainActivity finishes on that
        // cancelled result.
        DirectRigActivity back = build(asked.putExtra("vpn", true));
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(shadowOf(back).getResultIntent().getBooleanExtra("vpn", false));
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, shadowOf(back).getResultIntent());
        assertTrue(main.isFinishing());
    }

    // ---- job 5: the VPN rigs route, with no panel answering ----

    @Test
    public void withNoPanelTheVpnRouteListsThePairedRigsFromThemselvesAndStopsOne() throws Exception {
        // The tailnet rigs answer on ports of their own; Beta (offline) is a tailnet rig here too.
        JSONObject data = data();
        // Index 1 is Beta and index 2 is Gamma; both get tailnet endpoints on separate ports so
        // each answers on its own.
        JSONArray rigs = data.getJSONArray("rigs");
        rigs.getJSONObject(1).put("endpoint", "https://rig1.farm.ts.net:8445/");
        rigs.getJSONObject(2).put("endpoint", "https://rig1.farm.ts.net:8444/");
        restart(data);
        // Signing in first, while the panel is at the expected address, saves the rigs and their
        // direct credentials.
        DirectRigActivity form = build(new Intent());
        fill(form, LAN, SECRET);
        press(form, "Sign in");
        settle(form::isFinishing);

        // The panel moves away and the LAN rig stops answering; the tailnet rigs stay.
        rigs.getJSONObject(0).put("online", false);
        // Alpha goes offline and the panel moves to new LAN and tailnet addresses, so the saved
        // panel address no longer answers.
        restart(data.put("lan_url", "http://telmevio-panel.local:18080/").put("tailnet_url", "https://panel.farm.ts.net:18443/"));
        LanPanelTest.tailscaleUp(context);
        // With Tailscale marked up and no panel reachable, ConnectionResolver picks VPN_RIGS, and
        // routing passes vpn true.
        assertEquals(ConnectionResolver.ConnectionMode.VPN_RIGS, ConnectionResolver.resolve(context).mode);
        MainActivity main = startAccepted().get();
        Intent asked = routed(main);
        assertTrue(asked.getBooleanExtra("vpn", false));
        DashboardView view = dashboard(build(asked));
        pageLoaded(view);
        // Only the two tailnet rigs are listed, read from the rigs themselves; Alpha, a LAN rig,
        // is absent, and Gamma comes before Beta.
        JSONArray shown = fleet(view, f -> f.has("rigs")).getJSONArray("rigs");
        assertEquals(2, shown.length());
        JSONObject gamma = shown.getJSONObject(0), beta = shown.getJSONObject(1);
        assertEquals("Rig Gamma", gamma.getString("name"));
        assertTrue(gamma.getBoolean("online"));
        assertEquals(GAMMA, gamma.getJSONObject("status").getJSONObject("rig_identity").getString("id"));
        // minerState expects a fleet document, so the shown array is wrapped back into one.
        assertEquals("mining", minerState(new JSONObject().put("rigs", shown), 0));
        assertEquals("Rig Beta", beta.getString("name"));
        assertFalse(beta.getBoolean("online"));

        // The route uses Gamma's id as shown in this fleet rather than a fixed number.
        route(view, "rig/" + gamma.getInt("id") + "/stop");
        fleet(view, f -> "stopped".equals(minerState(f, 0)));
        assertEquals("Command accepted", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private MainActivity toLocalAccount() {
        // Waits for the account screen before clicking its Local account row, since the row does
        // not exist earlier.
        MainActivity main = startAccepted().get();
        settle(() -> screen(main).contains("Account and connections"));
        assertTrue(click(main.getWindow().getDecorView(), "Local account"));
        return main;
    }

    /**
     * Parsed anew on each call, so a test edits its own copy and the file on disk stays unchanged.
     */
    private static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8));
    }

    /** The stand-in again, from the test's own copy of the data. */
    private void restart(JSONObject data) throws Exception {
        // Stops the current PanelStandIn, writes the edited data to a temporary file, starts a new
        // one from that file and deletes the file.
        panel.stop();
        Path file = Files.createTempFile("panel-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        panel = PanelStandIn.start(file);
        Files.delete(file);
    }

    /** The screen MainActivity's routing starts. */
    private static Intent routed(MainActivity main) {
        // peek waits without consuming; get then consumes, so each call yields the next activity
        // MainActivity starts.
        settle(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    private static DirectRigActivity build(Intent intent) {
        // setup runs create, start and resume, so the activity's views exist when it returns.
        return Robolectric.buildActivity(DirectRigActivity.class, intent).setup().get();
    }

    private void signedIn() throws Exception {
        // Same origin and store that owner() reads back, plus the panel address: the state a
        // finished sign-in leaves.
        new CredentialStore(context, "telmevio-owner-credentials")
                .saveCredentials("https://owner.telmevio.invalid", "owner", SECRET);
        prefs().edit().putString("manual_lan_panel", LAN).commit();
    }

    private JSONObject owner() throws Exception {
        return new CredentialStore(context, "telmevio-owner-credentials").loadCredentials("https://owner.telmevio.invalid");
    }

    private SharedPreferences store(String name) {
        return context.getSharedPreferences(name, 0);
    }

    private SharedPreferences prefs() {
        return store("telmevio");
    }

    private void assertNothingSaved() throws Exception {
        // owner() yields null when nothing is stored under the owner origin.
        assertNull(owner());
        assertFalse(prefs().contains("manual_lan_panel"));
        assertTrue(store("telmevio-lan-rigs").getAll().isEmpty());
        assertTrue(store("telmevio-direct-credentials").getAll().isEmpty());
    }

    /** Address (if shown), secret and, when creating, the repeat, in screen order. */
    private static void fill(Activity activity, String... values) {
        // EditTexts in view-tree order; fewer values leave later fields as they are, more values
        // than fields throw.
        List<EditText> fields = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), EditText.class, fields);
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
    }

    private static void press(Activity activity, String label) {
        List<Button> buttons = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), Button.class, buttons);
        // The first button whose text equals the label exactly is clicked; no match fails the test
        // with the label named.
        for (Button button : buttons) {
            if (label.equals(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        // Depth-first with a parent before its children, so matches come in view-tree order.
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
        }
    }

    private static DashboardView dashboard(Activity activity) {
        List<DashboardView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), DashboardView.class, views);
        // Null when the activity shows the form rather than the dashboard, which tests use to tell
        // the two apart.
        return views.isEmpty() ? null : views.get(0);
    }

    private static WebView web(Activity activity) {
        List<WebView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), WebView.class, views);
        // Throws if the activity has no WebView.
        return views.get(0);
    }

    private static void pageLoaded(DashboardView view) {
        // Each call acts as a fresh page load; job 3 calls it again to get a new fleet push after
        // the panel stops.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://dashboard.telmevio.invalid/");
    }

    /** A link the page follows, as the WebView reports it. */
    @SuppressWarnings("deprecation")
    private static void route(DashboardView view, String path) {
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view,
                "https://dashboard.telmevio.invalid/" + path));
    }

    /** The latest document passed to window.updateFleet, once it matches. */
    private static JSONObject fleet(DashboardView view, Predicate<JSONObject> wanted) {
        // One-element array so the polling lambda can hand out the parsed document.
        JSONObject[] seen = new JSONObject[1];
        settle(() -> {
            String js = shadowOf(view).getLastEvaluatedJavascript();
            String head = "window.updateFleet(JSON.parse(";
            // No script yet, or a different last script, means no fleet document yet, so polling
            // continues.
            if (js == null || !js.startsWith(head)) return false;
            try {
                // The script reads window.updateFleet(JSON.parse(<JS string literal>)); dropping
                // the head and the closing two characters leaves the literal, e.g.
                // "{\"rigs\":[]}", which parsed as a one-string JSON array yields the text
                // {"rigs":[]}.
                seen[0] = new JSONObject(new JSONArray("[" + js.substring(head.length(), js.length() - 2) + "]").getString(0));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // The latest document is kept even when it does not match, so polling ends only once
            // the predicate accepts one.
            return wanted.test(seen[0]);
        });
        return seen[0];
    }

    private static String minerState(JSONObject fleet, int index) {
        JSONArray rigs = fleet.optJSONArray("rigs");
        // Returns an empty string when the document has no rigs array, as in an error fleet.
        return rigs == null ? "" : rigs.optJSONObject(index).optJSONObject("status").optJSONObject("miner").optString("state");
    }

    /** The page's end of the chart channel, as DashboardView.openChartChannel handed it over. */
    private static RoboWebMessagePort pagePort(DashboardView view) {
        List<RoboWebMessagePort[]> ports = shadowOf(view).getCreatedPorts();
        // The last created pair is the latest channel, and index 1 is the end handed to the page.
        return ports.get(ports.size() - 1)[1];
    }

    private static JSONObject reply(RoboWebMessagePort page, int count) throws Exception {
        // Replies are counted from one: count 2 waits for two messages and returns the second.
        settle(() -> page.getReceivedMessages().size() >= count);
        return new JSONObject(page.getReceivedMessages().get(count - 1));
    }
}
