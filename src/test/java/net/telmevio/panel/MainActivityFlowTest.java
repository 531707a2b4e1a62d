/*
 * Drives MainActivity under Robolectric through its main user flows and checks the results on the
 * shadowed WebView, shared preferences, cookies, dialogs and toasts. Every test starts with
 * launch, which builds the activity, accepts the licence dialog with its positive button and
 * drains the main looper; launchToOverview also waits until the account overview text is on
 * screen. The WebView callbacks a real engine would fire (page start and finish, main-frame
 * errors, window creation) are called by hand through the shadow's client objects, each followed
 * by idle so that posted work runs. The controller field is replaced on each launch, and helpers
 * such as web, loaded and tap go through controller.get(), so they always act on the latest
 * activity, including after recreate.
 */
package net.telmevio.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.telmevio.stubs.PanelStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's flows through ConnectionStateStore, NavigationHandler and ConnectionDialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFlowTest {
    /**
     * Text the tests look for on screen to know the account overview is showing; launchToOverview
     * waits for it.
     */
    private static final String OVERVIEW = "Account and connections";
    /**
     * The URL both Cloud sign-in buttons are expected to load; the Google test compares later
     * loads against it.
     */
    private static final String LOGIN = "https://cloud.example/cloud?mode=direct&lang=en";
    /**
     * Preference files that fillStores writes a dummy key into and that assertWiped expects to be
     * empty after a sign-out on this phone; the main "telmevio" file is checked separately, key by
     * key.
     */
    private static final String[] STORES = {
            "telmevio-owner-credentials", "telmevio-credentials", "telmevio-direct-credentials",
            "telmevio-lan-rigs", "telmevio-vpn-rigs", "telmevio-primary-hints",
            "telmevio-mode", "telmevio-lan-dashboard", "telmevio-panel-chart-cache"};
    private static final String LAN = "http://telmevio-panel.local:8080/";
    private static final Path PANEL_DATA = Paths.get(System.getProperty("stubs.dir", "stubs"), "panel-data.json");
    /**
     * Robolectric's application context, so preferences written here are the same ones the
     * activity reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by launch and replaced on every launch; recreate swaps the activity behind it, which
     * controller.get() then returns.
     */
    private ActivityController<MainActivity> controller;

    // ---- job 1: offline screen, "Change panel", fallback to the second address ----

    @Test
    public void changePanelKeepsDialogOnEmptyThenConnectsAndFallsBackOnce() {
        // Seeds a first panel address before launch, so the activity is expected to load it at
        // start instead of showing the overview.
        prefs().edit().putString("panel_url", "http://farm-a.local/").commit();
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        AppStartTest.settle(() -> "http://farm-a.local/".equals(loaded()));
        // A main-frame host-lookup failure on the first address brings up the offline screen,
        // whose change button is found by its view tag.
        mainFrameError("http://farm-a.local/");
        View change = activity.getWindow().getDecorView().findViewWithTag("change");
        assertTrue(change.isShown());
        change.performClick();
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = edits(setup.getWindow().getDecorView(), new ArrayList<>());
        // A blank first address must be refused: after the positive button the dialog is still
        // open.
        fields.get(0).setText("  ");
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(setup.isShowing());
        fields.get(0).setText("farm-b.local");
        fields.get(1).setText("farm-c.local:8080");
        setup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(setup.isShowing());
        assertEquals("http://farm-b.local/", loaded());
        assertEquals("http://farm-b.local/", prefs().getString("panel_url", ""));
        assertEquals("http://farm-c.local:8080/", prefs().getString("panel_url2", ""));
        // A successful change hides the offline screen again.
        assertFalse(change.isShown());

        // A failure on the first address now switches to the saved second address and announces it
        // in a toast.
        mainFrameError("http://farm-b.local/");
        assertEquals("http://farm-c.local:8080/", loaded());
        assertEquals(activity.getString(R.string.fallback_switched), ShadowToast.getTextOfLatestToast());
        // The second address is tried once: its own failure ends on the offline screen.
        mainFrameError("http://farm-c.local:8080/");
        assertEquals("http://farm-c.local:8080/", loaded());
        assertTrue(change.isShown());
    }

    // ---- job 2: a shared tailnet URL ----

    @Test
    public void sharedTailnetUrlAsksThenLoadsThatPanel() {
        // A tailnet address (a ts.net host with a port) shared as plain text.
        String url = "https://panel.farm.ts.net:8443/";
        launch(share(url));
        // The confirmation dialog shows the shared URL itself as its message.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(url, shadowOf(ask).getMessage().toString());
        // Confirming loads the URL and saves it both as the panel address and as the tailnet
        // panel.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(url, loaded());
        assertEquals(url, prefs().getString("panel_url", ""));
        assertEquals(url, prefs().getString("tailnet_panel", ""));
    }

    @Test
    public void overLongOrNonTailnetShareIsIgnoredAndATailnetOneOverTheOverviewReplacesIt() {
        // Pads a valid tailnet URL with spaces until the loop stops at 311 characters; the URL
        // part alone is a tailnet address, so only the length can explain the missing ask.
        StringBuilder padded = new StringBuilder("https://panel.farm.ts.net:8443/");
        while (padded.length() <= 310) padded.append(' ');
        MainActivity activity = launch(share(padded.toString()));
        AppStartTest.settle(() -> AppStartTest.screen(activity).contains(OVERVIEW));
        // The latest alert dialog is still the licence dialog accepted in launch, so "not showing"
        // means no ask was opened.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A plain http LAN address is not a tailnet host, so this share is ignored as well.
        controller.newIntent(share("http://farm-a.local/"));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // This tailnet share arrives while the overview is on screen; once it is confirmed, the
        // panel page replaces the overview.
        controller.newIntent(share("https://panel.farm.ts.net/"));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://panel.farm.ts.net/", loaded());
        assertFalse(AppStartTest.screen(activity).contains(OVERVIEW));
    }

    // ---- job 3: widget intents ----

    @Test
    public void widgetOpenIntentsStartRouting() {
        MainActivity activity = launchToOverview();
        // Each widget action is sent from the Cloud account page, so the test can see routing
        // leave that page.
        for (String action : new String[]{"OPEN_CLOUD", "OPEN_LAN", "OPEN_TAILNET"}) {
            tap("Cloud");
            assertTrue(AppStartTest.screen(activity).contains("TELMEVIO Cloud"));
            // The widget action is the app package followed by the action name, e.g.
            // net.telmevio.panel.OPEN_LAN.
            controller.newIntent(new Intent("net.telmevio.panel." + action));
            // Routing leaves the account page and ends, with nothing saved, on the overview.
            AppStartTest.settle(() -> !AppStartTest.screen(activity).contains("TELMEVIO Cloud")
                    && AppStartTest.screen(activity).contains(OVERVIEW));
        }
    }

    @Test
    public void topUpLoadsTheRegionShopOrTheCurrentRegion() {
        // TOP_UP with the RU region's base URL as the shop opens that region's pay page with the
        // language parameter.
        launch(new Intent("net.telmevio.panel.TOP_UP").putExtra("shop", CloudRegion.RU_BASE_URL));
        assertEquals("https://ru.cloud.example/pay?lang=en", loaded());
        // A shop that is not a known region gives the pay page of the current region instead,
        // which here is cloud.example.
        controller.newIntent(new Intent("net.telmevio.panel.TOP_UP").putExtra("shop", "https://shop.example"));
        assertEquals("https://cloud.example/pay?lang=en", loaded());
    }

    // ---- job 4: Cloud sign-in and sign-out ----

    @Test
    public void googleSignInGoesToTheBrowserAndComesBackIntoTheWebView() {
        MainActivity activity = launchToOverview();
        tap("Cloud");
        // The Google button first loads the Cloud login page in the WebView, not the browser.
        tap("Continue with Google");
        assertEquals(LOGIN, loaded());
        // A return link of the kind the browser sends back after sign-in, carrying a code.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("https://cloud.example/cloud?mode=direct&code=c1"));
        // Without a sign-in in the browser, a returning link is not taken.
        controller.newIntent(back);
        assertEquals(LOGIN, loaded());
        // When the login page finishes, the activity checks by script for the page's Google
        // button; answering "true" makes it hand the Google auth URL to the browser.
        pageLoaded(LOGIN);
        assertEquals("Boolean(document.querySelector('a.google-btn'))", shadowOf(web()).getLastEvaluatedJavascript());
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://cloud.example/cloud/auth/google?mode=direct&lang=en", browser.getDataString());
        // The WebView itself stays on the login page while the browser handles the sign-in.
        assertEquals(LOGIN, loaded());
        // After the browser step, the same return link is now loaded into the WebView.
        controller.newIntent(back);
        assertEquals(back.getDataString(), loaded());
        // Taken once: the same link again is ignored.
        shadowOf(web()).pushEntryToHistory(LOGIN);
        controller.newIntent(back);
        assertEquals(LOGIN, web().getUrl());
    }

    @Test
    public void googleButtonInThePageNeedsAGestureForTheBrowser() {
        MainActivity activity = launchToOverview();
        String auth = "https://cloud.example/cloud/auth/google?mode=direct";
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Without a user gesture the Google auth URL is still held back from the WebView (true),
        // but no browser is started.
        assertTrue(client.shouldOverrideUrlLoading(web(), request(auth, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With a gesture the same URL is opened in the browser.
        assertTrue(client.shouldOverrideUrlLoading(web(), request(auth, true)));
        assertEquals(auth, shadowOf(activity).getNextStartedActivity().getDataString());
        // Other Cloud pages are left to the WebView (false).
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://cloud.example/cloud", true)));
    }

    @Test
    public void telegramSignInLoadsTheLoginAndShowsTheWidget() {
        launchToOverview();
        tap("Cloud");
        tap("Continue with Telegram");
        assertEquals(LOGIN, loaded());
        // After the login page finishes, the script the activity injects refers to the page's
        // .telegram-widget element.
        pageLoaded(LOGIN);
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains(".telegram-widget"));
    }

    @Test
    public void cloudSignOutLoadsLogoutAndEndsOnTheCloudPageSignedOut() {
        MainActivity activity = launchToOverview();
        // A session cookie on the Cloud path makes the account page offer sign-out.
        signInCloud();
        tap("Cloud");
        tap("Sign out of Cloud");
        assertEquals("https://cloud.example/cloud/logout", loaded());
        // The Cloud ends the session and redirects to its page.
        CookieManager.getInstance().setCookie("https://cloud.example/cloud", "telmevio_sess=; Max-Age=0");
        shadowOf(web()).pushEntryToHistory("https://cloud.example/cloud");
        // The activity only sees the Cloud page finishing, now without a session cookie; that
        // alone must bring back the signed-out page with its sign-in buttons.
        shadowOf(web()).getWebViewClient().onPageFinished(web(), "https://cloud.example/cloud");
        idle();
        assertTrue(AppStartTest.screen(activity).contains("Continue with Google"));
    }

    @Test
    public void cloudSignOutEndsAfterTwelveSecondsWhenThePageNeverAnswers() {
        MainActivity activity = launchToOverview();
        signInCloud();
        tap("Cloud");
        tap("Sign out of Cloud");
        // Nothing answers the logout load. At 11.9 s the app is still waiting and has left the
        // account page; 0.2 s later, past twelve seconds, it gives up and shows the signed-out
        // Cloud page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11_900));
        assertFalse(AppStartTest.screen(activity).contains("TELMEVIO Cloud"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(AppStartTest.screen(activity).contains("Continue with Google"));
        // The timeout also drops the session locally: the session cookie read for the US region
        // base URL comes back as an empty string.
        assertEquals("", PanelSync.readSessionCookie(CloudRegion.US_BASE_URL));
    }

    // ---- job 5: one popup at a time ----

    @Test
    public void windowOpenWithAGestureOpensOnePopupAndClosingFreesTheSlot() {
        MainActivity activity = launchToOverview();
        WebChromeClient chrome = shadowOf(web()).getWebChromeClient();
        // A window request without a user gesture is refused.
        assertFalse(chrome.onCreateWindow(web(), false, false, popupMessage()));
        Message first = popupMessage();
        // With a gesture, the activity puts a new WebView into the message's transport and shows
        // it in a dialog.
        assertTrue(chrome.onCreateWindow(web(), false, true, first));
        WebView popup = ((WebView.WebViewTransport) first.obj).getWebView();
        assertNotNull(popup);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A second request while the popup is open is refused, because only one popup may be open
        // at a time.
        assertFalse(chrome.onCreateWindow(web(), false, true, popupMessage()));
        // The page closes its window.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup);
        // When the page closes the popup, its dialog is dismissed, the popup WebView is destroyed
        // and the slot is free for a new window.
        idle();
        assertFalse(dialog.isShowing());
        assertTrue(shadowOf(popup).wasDestroyCalled());
        assertTrue(chrome.onCreateWindow(web(), false, true, popupMessage()));
        // Back closes the popup first.
        activity.onBackPressed();
        idle();
        // Back dismisses the popup's dialog before anything else, and the slot is free again.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(chrome.onCreateWindow(web(), false, true, popupMessage()));
    }

    // ---- job 6: sign out on this phone ----

    @Test
    public void signOutOnThisPhoneAsksThenWipesEveryStore() {
        MainActivity activity = launchToOverview();
        // Every store gets an entry and the panel address is set, so the wipe can be seen.
        fillStores();
        tap("Local account");
        tap("Sign out on this phone");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Nothing is wiped until the ask is confirmed.
        assertFalse(context.getSharedPreferences("telmevio-mode", 0).getAll().isEmpty());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertWiped();
        assertTrue(AppStartTest.screen(activity).contains(OVERVIEW));
        assertFalse(AppStartTest.screen(activity).contains("Signed in"));
    }

    @Test
    public void signOutReadsAsSignOutInSpanishAndGerman() {
        // Saves the default locale so that the finally block can restore it for the tests that
        // follow.
        Locale english = Locale.getDefault();
        launchToOverview();
        fillStores();
        try {
            // Resuming redraws the account page in the process locale.
            Locale.setDefault(new Locale("es"));
            controller.pause().resume();
            assertTrue(AppStartTest.screen(controller.get()).contains("Sesi\u00f3n cerrada"));
            tap("Cuenta local");
            tap("Cerrar sesi\u00f3n en este tel\u00e9fono");
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("\u00bfCerrar sesi\u00f3n?", shadowOf(ask).getTitle().toString());
            // The Spanish ask is cancelled, so nothing is wiped before the German check.
            ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Locale.setDefault(Locale.GERMAN);
            controller.pause().resume();
            tap("Auf diesem Telefon abmelden");
            assertEquals("Abmelden?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            Locale.setDefault(english);
        }
    }

    @Test
    public void fullLogoutInterruptedByRecreationFinishesInTheNewActivity() {
        launchToOverview();
        fillStores();
        // With a Cloud session present, confirming the sign-out starts a full logout in two steps.
        signInCloud();
        tap("Local account");
        tap("Sign out on this phone");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The Cloud logout runs first; the wipe waits for it.
        assertEquals("https://cloud.example/cloud/logout", loaded());
        // While the logout page loads, the finish_full_logout flag is set and the credentials are
        // still stored; recreating the activity must then finish the wipe and remove the flag (see
        // assertWiped).
        assertTrue(prefs().getBoolean("finish_full_logout", false));
        assertFalse(context.getSharedPreferences("telmevio-credentials", 0).getAll().isEmpty());
        controller.recreate();
        idle();
        assertWiped();
        assertEquals("", PanelSync.readSessionCookie(CloudRegion.US_BASE_URL));
        assertTrue(AppStartTest.screen(controller.get()).contains(OVERVIEW));
    }

    // ---- job 7: a panel discovered for settings ----

    @Test
    public void discoveredPanelIsBoundInItsOwnStore() throws Exception {
        PanelStandIn panel = PanelStandIn.start(PANEL_DATA);
        try {
            String secret = saveOwner();
            MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
            openPanelSettingsFromDirectScreen(activity);
            AppStartTest.settle(() -> LAN.equals(loaded()));
            // The discovered panel is bound in a store named after the hash of the owner secret,
            // holding local mode, the LAN endpoint and the management identity from the panel's
            // data file.
            JSONObject state = new ConnectionStateStore(context,
                    "telmevio-primary-" + LanClient.hashOwnerSecret(secret)).getState();
            assertEquals("local", state.getString("mode"));
            assertEquals(LAN, state.getString("endpoint"));
            assertEquals(new JSONObject(new String(Files.readAllBytes(PANEL_DATA), StandardCharsets.UTF_8))
                    .getString("management_identity"), state.getString("identity"));
            // The default store stays unconfigured, so binding the discovered panel does not touch
            // it.
            assertEquals("unconfigured", new ConnectionStateStore(context).getState().getString("mode"));
        } finally {
            panel.stop();
        }
    }

    @Test
    public void switchWithPendingCommandsOnTheOldStoreIsRefused() throws Exception {
        PanelStandIn panel = PanelStandIn.start(PANEL_DATA);
        try {
            // Here the panel address is the LAN one, so the state the page sends goes to the
            // default store.
            prefs().edit().putString("panel_url", LAN).commit();
            MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
            AppStartTest.settle(() -> LAN.equals(loaded()));
            pageLoaded(LAN);
            // The panel page answers the state with its unresolved commands.
            List<RoboWebMessagePort[]> ports = shadowOf(web()).getCreatedPorts();
            // Posting on the second port of the newest channel imitates the panel page answering
            // with one unresolved command.
            ports.get(ports.size() - 1)[1].postMessage(new WebMessage("{\"pending\":[{\"id\":\"cmd-1\"}]}"));
            assertEquals(1, new ConnectionStateStore(context).getState().getJSONArray("pending").length());
            String secret = saveOwner();
            // Routing to LAN with an owner saved reopens the direct screen, which again asks for
            // panel settings and would switch stores.
            controller.newIntent(new Intent("net.telmevio.panel.OPEN_LAN"));
            openPanelSettingsFromDirectScreen(activity);
            AppStartTest.settle(() -> "Could not switch panels. Check unresolved commands."
                    .equals(ShadowToast.getTextOfLatestToast()));
            // The refused switch leaves the owner's store unconfigured and keeps the old store's
            // pending command.
            assertEquals("unconfigured", new ConnectionStateStore(context,
                    "telmevio-primary-" + LanClient.hashOwnerSecret(secret)).getState().getString("mode"));
            assertEquals(1, new ConnectionStateStore(context).getState().getJSONArray("pending").length());
        } finally {
            panel.stop();
        }
    }

    @Test
    public void onlyPagesOnRememberedOriginsGetTheStateChannel() {
        prefs().edit().putString("panel_url", "http://farm-a.local/").commit();
        launch(new Intent(Intent.ACTION_MAIN));
        AppStartTest.settle(() -> "http://farm-a.local/".equals(loaded()));
        // Counts the state channels created so far. A page on a foreign origin must add none,
        // while another path on the remembered panel origin adds exactly one.
        int before = shadowOf(web()).getCreatedPorts().size();
        pageLoaded("https://elsewhere.example/farm");
        assertEquals(before, shadowOf(web()).getCreatedPorts().size());
        pageLoaded("http://farm-a.local/fleet");
        assertEquals(before + 1, shadowOf(web()).getCreatedPorts().size());
    }

    // ---- helpers ----

    private MainActivity launch(Intent intent) {
        // setup runs the activity through create, start and resume. Each launch then expects a
        // licence dialog, accepts it and drains the main looper so the work posted by accepting
        // runs.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return controller.get();
    }

    private MainActivity launchToOverview() {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        AppStartTest.settle(() -> AppStartTest.screen(activity).contains(OVERVIEW));
        return activity;
    }

    private String saveOwner() throws Exception {
        // Reads the owner secret from the panel data, saves the LAN address as the manual panel
        // and stores owner credentials holding the secret in their own store; it returns the
        // secret so tests can find the store named after its hash.
        String secret = new JSONObject(new String(Files.readAllBytes(PANEL_DATA), StandardCharsets.UTF_8))
                .getString("owner_secret");
        prefs().edit().putString("manual_lan_panel", LAN).commit();
        new CredentialStore(context, "telmevio-owner-credentials")
                .saveCredentials("https://owner.telmevio.invalid", "owner", secret);
        return secret;
    }

    /** The LAN route opens the direct screen, which asks for the panel's pools settings. */
    private void openPanelSettingsFromDirectScreen(MainActivity activity) {
        // A one-element array lets the settle lambda hand back the started intent, since a lambda
        // cannot assign a local variable.
        ShadowActivity.IntentForResult[] direct = new ShadowActivity.IntentForResult[1];
        AppStartTest.settle(() -> (direct[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        assertEquals(DirectRigActivity.class.getName(), direct[0].intent.getComponent().getClassName());
        // Answers RESULT_OK with panel_settings true and panel_tool "pools", as the direct screen
        // would when asking for the panel's settings.
        shadowOf(activity).receiveResult(direct[0].intent, Activity.RESULT_OK,
                new Intent().putExtra("panel_settings", true).putExtra("panel_tool", "pools"));
    }

    private static void idle() {
        // Runs the tasks that are due on the main looper now; delayed tasks wait until the clock
        // is advanced, as with idleFor in the twelve-second test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String text) {
        // Clicks the view showing this text, fails with the text as the message when there is
        // none, then idles.
        assertTrue(text, AppStartTest.click(controller.get().getWindow().getDecorView(), text));
        idle();
    }

    private SharedPreferences prefs() {
        // The app's main preferences file, holding panel_url, panel_url2, tailnet_panel,
        // manual_lan_panel and finish_full_logout as used here.
        return context.getSharedPreferences("telmevio", Context.MODE_PRIVATE);
    }

    private WebView web() {
        // Looks the WebView up again on every call, so it follows a recreated activity.
        return find(controller.get().getWindow().getDecorView());
    }

    private static WebView find(View view) {
        // Depth-first search that returns the first WebView it meets, or null when the tree has
        // none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static List<EditText> edits(View view, List<EditText> out) {
        // Collects EditTexts in depth-first order, so in the change dialog index 0 is the first
        // address field and index 1 the second.
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) edits(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private String loaded() {
        // The last URL passed to loadUrl on the current WebView, as the shadow records it; pages
        // reached only through callbacks do not change it.
        return shadowOf(web()).getLastLoadedUrl();
    }

    private void pageLoaded(String url) {
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // Fires onPageStarted and then onPageFinished, as the engine would, then idles so the
        // activity's reactions run.
        client.onPageStarted(web(), url, null);
        client.onPageFinished(web(), url);
        idle();
    }

    private void mainFrameError(String url) {
        // Reports an ERROR_HOST_LOOKUP failure for a main-frame request without a gesture, which
        // the first test shows leads to the fallback address or the offline screen.
        shadowOf(web()).getWebViewClient().onReceivedError(web(), request(url, false), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "unreachable"; }
        });
        idle();
    }

    private static WebResourceRequest request(String url, boolean gesture) {
        // A main-frame GET request with no headers and no redirect; only the URL and the gesture
        // vary.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private Message popupMessage() {
        // The message onCreateWindow receives: its obj is a fresh WebViewTransport that the
        // activity is expected to fill with the popup, read back through getWebView.
        return Message.obtain(new Handler(Looper.getMainLooper()), 1, web().new WebViewTransport());
    }

    private static Intent share(String text) {
        // An ACTION_SEND plain-text intent, of the kind another app's share sheet sends.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static void signInCloud() {
        // A telmevio_sess cookie on the Cloud path that counts as signed in for these tests; the
        // sign-out tests expect it to be cleared.
        CookieManager.getInstance().setCookie("https://cloud.example/cloud", "telmevio_sess=s1; Path=/");
    }

    private void fillStores() {
        prefs().edit().putString("panel_url", "http://farm-a.local/").commit();
        // Mode 0 is MODE_PRIVATE, the same file the app opens.
        for (String name : STORES) context.getSharedPreferences(name, 0).edit().putString("k", "v").commit();
    }

    private void assertWiped() {
        // Every listed store must be empty, and the main file must lose the panel address and the
        // logout flag; its other keys may remain.
        for (String name : STORES) assertTrue(name, context.getSharedPreferences(name, 0).getAll().isEmpty());
        assertFalse(prefs().contains("panel_url"));
        assertFalse(prefs().contains("finish_full_logout"));
    }
}
