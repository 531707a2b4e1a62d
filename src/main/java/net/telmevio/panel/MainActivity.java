/*
 * Hosts one WebView that shows either a farm panel, reached over the LAN or a Tailscale address,
 * or the cloud site, and decides which one to load. startRouting runs ConnectionResolver on a
 * background thread, and routeByNetworkState maps the resulting mode onto one of several screens:
 * a panel load, DirectRigActivity, a Tailscale prompt, an account page or the offline panel. Every
 * panel load goes through applyPanelConnection, which may raise a loading overlay that
 * routeTimeout abandons if it stays up too long. The WebViewClient callbacks inject page scripts
 * on each finished page, fall back to the secondary URL or the offline panel on errors, and limit
 * HTTP auth to the current panel origin. Shared counters (sessionId, navGeneration) and flags
 * (inSettings, cloudLoggingOut, pendingHost, routeKey) let late thread results and
 * evaluateJavascript callbacks drop themselves once they are stale.
 */
package net.telmevio.panel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The background threads started here read no fields of the activity: each one is handed its
 * inputs as parameters and posts its result back through runOnUiThread, so every field change
 * happens on the main thread.
 */
public class MainActivity extends Activity {
  /**
   * Main preference file holding the panel URLs, direct mode, language choices and logout flags.
   * The full logout removes selected keys from it one by one rather than clearing the whole file.
   */
  private static final String PREFS_NAME = "telmevio";
  // App colors.
  private static final int C_ACCENT = 0xFF3DDC97;
  private static final int C_MUTED = 0xFF8B9BB0;
  private static final int C_PANEL = 0xFF1B2027;
  private static final int C_HI = 0xFF2A3441;
  // Settings keys and the Cloud entry point live here.
  private static final String PREF_PANEL_URL = "panel_url";
  private static final String PREF_PANEL_URL2 = "panel_url2";
  private static final String PREF_PANEL_USER = "panel_user";
  private static final String PREF_PANEL_PASS = "panel_pass";
  /**
   * Holds "vpn" or "lan" while the direct rig screen is the chosen route, and is empty otherwise.
   * openDirectMode writes it, and the panel, Tailscale, cloud and logout paths remove it before
   * they load anything else.
   */
  private static final String PREF_DIRECT_MODE = "direct_mode";
  /**
   * Request code for DirectRigActivity. onActivityResult reads the vpn, settings_menu,
   * automatic_route, panel_settings, farm_section, panel_tool and firmware_rig extras back from
   * that activity's result.
   */
  private static final int REQ_DIRECT = 601;
  static final String DIRECT_CLOUD_URL = "https://farmcloud.example/cloud?mode=direct";
  private static final int C_BG = 0xFF0B0F14;
  private static final int C_HINT = 0xFF8B9BB0;
  /**
   * 15 seconds. It is the routeTimeout delay for an overlay that is bound to a host, the re-arm
   * delay while the login prompt is up, and the poller period whenever no overview or Tailscale
   * page is shown.
   */
  private static final long RETRY_DELAY_MS = 15000L;
  /**
   * 30 seconds. It is the routeTimeout delay when showConnecting gets no host, which is the first
   * "finding farm panel" overlay raised by startRouting.
   */
  private static final long ROUTE_TIMEOUT_MS = 30000L;
  /**
   * Package that isTailscaleActive checks and that the Tailscale account page launches, or offers
   * to install when it has no launch intent.
   */
  private static final String TAILSCALE_PACKAGE = "com.tailscale.ipn";

  /**
   * True while a settings tool was opened from DirectRigActivity's result. closeSettings then
   * reopens the direct screen instead of the saved panel, and applyPanelConnection does not
   * overwrite the saved panel addresses.
   */
  private boolean fromDirectSettings;
  /**
   * The vpn flag returned by DirectRigActivity. It is passed back whenever the direct screen is
   * reopened, so the user returns to the same LAN or VPN mode.
   */
  private boolean settingsVpn;
  /**
   * Most recent settings dialog. canStartLanRoute and isDashboardReady refuse to reroute while it
   * is showing, and openSettingsTool builds its sections into it.
   */
  private PanelViews.PanelDialog settingsDialog;
  /**
   * True when the fleet settings script ran on the very page saved as settingsReturnUrl. In that
   * case closeSettings can return to the previous menu without reloading anything.
   */
  private boolean settingsOpened;
  /**
   * Origin on which a settings action still has to be injected once a page finishes there. It is
   * cleared when the action reports success, when the firmware error shows, or when settings
   * close.
   */
  private String pendingHost;
  /**
   * True while a panel settings tool is active. It suppresses endpoint syncing, LAN auto-routing
   * and dashboard probes, and it turns several main-frame failures on the active target into
   * resetToCloud.
   */
  private boolean inSettings;
  /**
   * Last network seen by connectivityReceiver, so that repeated broadcasts for the same network do
   * nothing.
   */
  private Network activeNetwork;
  // Long-running work belongs to this Activity, never to an individual WebView.
  private Thread discoveryThread;
  /**
   * Panel found by discovery or by ConnectionResolver. Certificate errors for it are passed to its
   * trustsCertificate check, and its origin is accepted next to the cloud and the current panel
   * for app links and page scripts.
   */
  private LanClient.PanelConnection activeTarget;
  /**
   * Fallback URL that onReceivedError loads once when a main-frame load of the primary fails.
   */
  private String secondaryPanelUrl;
  /**
   * Set once the secondary URL has been tried, so that a second failure shows the offline panel.
   * While it is set, currentPanelUrl returns the secondary address.
   */
  private boolean fallbackUsed;
  /**
   * Allows only one authFlow start per connection. applyPanelConnection and retryLoad reset it,
   * and abandonRoute sets it so that a challenge arriving late does not open a prompt.
   */
  private boolean authAttempted;
  /**
   * Tunnel state when the account page was last drawn. tailscalePoller redraws the page when the
   * live state differs from it.
   */
  private boolean tailscaleConnected;
  private WebView webView;
  /**
   * Keeps fullLogoutReset from running twice before its cookie-removal callback has finished the
   * wipe.
   */
  private boolean logoutInProgress;
  /**
   * Popup window created by onCreateWindow. At most one exists at a time, and its close callback
   * sets this field back to null.
   */
  private ConnectionDialog childWindow;
  /**
   * Connection state for the panel in use. Reset, logout and settings close replace it with a
   * fresh default store; discovery replaces it with a store named after the found panel.
   */
  private ConnectionStateStore panelStore;
  /**
   * True between onResume and onPause. The poller, LAN routing and the dashboard probe only run
   * while it is set.
   */
  private boolean resumed;
  private CredentialStore credentials;
  /**
   * Set while a LAN reachability thread or a dashboard probe thread runs, so the poller and the
   * connectivity receiver cannot start a second one.
   */
  private boolean probeRunning;
  private HttpAuthFlow authFlow;
  private NavigationHandler navHandler;
  private ProgressBar progressBar;
  /**
   * Full-screen overlay that hides the WebView while a route loads. Because it is clickable,
   * touches do not reach the page; routeTimeout checks its visibility to see if the route is still
   * pending.
   */
  private LinearLayout loadingOverlay;
  private TextView loadingText;
  /**
   * Origin whose dashboard must render before the overlay is removed. It is null when the overlay
   * has no host or has already been cleared.
   */
  private String routeKey;
  /**
   * Page generation, bumped on each page start, each auth reload and each abandoned route. Async
   * checks compare it with the value they captured.
   */
  private long navGeneration;
  private LinearLayout offlinePanel;
  private TextView offlineMessage;
  private FrameLayout rootLayout;
  /**
   * Scroll view holding the current native account page. Non-null means an account page covers the
   * WebView, and while it does, routing, LAN takeover and probes stay idle.
   */
  private ScrollView menuScroll;
  private Button menuButton;
  /**
   * True from a cloud logout request until its page finishes, fails or times out. startRouting
   * refuses to start a route while it is set.
   */
  private boolean cloudLoggingOut;
  /**
   * When true, the end of the cloud logout continues into the full local wipe instead of returning
   * to the Cloud page.
   */
  private boolean fullLogoutPending;
  /**
   * Route generation. Every route start, abandonment, account page draw, LAN takeover and tailnet
   * connect bumps it, and thread results that carry an older value are dropped.
   */
  private int sessionId;
  /**
   * Set when Tailscale was unreachable. The poller then calls startRouting again while the window
   * has focus and no account page is shown, and startRouting leaves the offline panel up instead
   * of the search overlay.
   */
  private boolean routeFailed;
  /**
   * Asks the poller and the connectivity receiver to check whether the LAN panel has become
   * reachable. showConnecting and clearRouteState clear it, so callers set it after those calls.
   */
  private boolean autoRouteNeeded;
  /**
   * Set after a manual tailnet connect, so that the first auth challenge for a tailnet HTTPS
   * origin reaches authFlow as a warm start. It is consumed by that challenge.
   */
  private boolean skipNextLoad;
  private Button signInButton;
  private SharedPreferences prefs;
  private String panelUrl;
  /**
   * Held in a field so the same listener instance can be unregistered in onPause.
   */
  private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener =
      (p, key) -> onPrefChanged(p, key);
  /**
   * Menu to return to on Back or after settings close: "direct", "app", "dashboard" or empty.
   */
  private String parentMenu = "";
  /**
   * Menu to reopen once the next real page finishes, as after a settings reload or an activity
   * recreation. It is consumed on first use.
   */
  private String restoreMenu = "";
  /**
   * Menu owning the settings dialog that is showing. onSaveInstanceState stores it as restore_menu
   * when that dialog is open at save time.
   */
  private String dialogMenu = "";
  /**
   * Section requested by DirectRigActivity. Empty sends the tool through primary-panel discovery,
   * and "account" makes closeSettings return to the account overview.
   */
  private String farmSection = "";
  // Page to return to after the settings tool closes.
  private String settingsReturnUrl = "";
  /**
   * Watches the panel page while settings are open and calls exitSettings or showOpenFailure. Its
   * port is closed on every page start, so a watch never outlives its page.
   */
  private final WebMessageBridge webViewGuard = new WebMessageBridge();
  /**
   * One of "rename", "coin", "firmware", "firmware-notes", "pools" or "coins", or empty. It
   * chooses the script injected after load and the element id the watcher looks for.
   */
  private String panelTool = "";
  /**
   * Rig key of the form rig: followed by 32 hex digits, set only for rig-level tools. When it is
   * non-empty, onPageFinished injects the rig action instead of the list or fleet action.
   */
  private String firmwareRig = "";

  /**
   * On a real network change it checks LAN reachability, redraws an open account page and, if
   * settings are open on a page with no discovery running, restarts discovery unless the page
   * reports unsaved edits.
   */
  private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    // value is the JSON result of the check: "true" only when settingsDirty exists and is truthy.
    // "false" or "null" both restart discovery.
    private void onSettingsDirtyChecked(String value) {
      if (inSettings && !"true".equals(value)) startDiscovery();
    }

    @Override public void onReceive(Context context, Intent intent) {
      Network current =
          ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetwork();
      // A null network (connection lost) is recorded like any other value but starts no LAN check.
      if (Objects.equals(current, activeNetwork)) return;
      activeNetwork = current;
      if (current != null) startLanDiscovery();
      if (resumed && menuScroll != null) showAccountPage(accountPage);
      // startDiscovery would return early anyway while discoveryThread is set, so the script is
      // not evaluated in that case.
      if (current != null && inSettings && farmSection.isEmpty()
          && discoveryThread == null && webView != null) {
        webView.evaluateJavascript("typeof settingsDirty!=='undefined' && settingsDirty",
            value -> onSettingsDirtyChecked(value));
      }
    }
  };

  /**
   * Identity passed to openFleetSettings. Discovery sets it, and it is cleared when the settings
   * return page is reloaded.
   */
  private String fleetId = "";
  /**
   * "google" or "telegram" to run once the next /cloud page finishes; empty means nothing is
   * pending.
   */
  private String pendingCloudAction = "";

  // Gives up on a route that is still loading after its timeout.
  private final Runnable routeTimeout = new Runnable() {
    @Override public void run() {
      if (loadingOverlay.getVisibility() != View.VISIBLE || isFinishing() || isDestroyed()) {
        return;
      }
      if (authFlow.isLoginShowing()) {
        mainHandler.postDelayed(this, RETRY_DELAY_MS);
        return;
      }
      abandonRoute();
    }
  };

  /**
   * Account page last drawn. It is redrawn on resume and on network changes, and saved across
   * recreation.
   */
  private AccountPage accountPage = AccountPage.OVERVIEW;

  /**
   * Posted 12 seconds after a cloud logout request, so a logout page that never loads still
   * completes the logout.
   */
  private final Runnable cloudLogoutTimeout = () -> onCloudLogoutTimeout();

  /**
   * Main-looper handler for the route timeout, the logout timeout and the poller. onPause removes
   * the poller and onDestroy removes both timeouts.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Runs every 2 seconds while the overview or Tailscale page is shown, to redraw on tunnel
   * changes. Otherwise it runs every 15 seconds to retry a failed route, check LAN reachability or
   * re-run the dashboard probe. It stops while paused, and onResume posts it again.
   */
  private final Runnable tailscalePoller = new Runnable() {
    @Override public void run() {
      if (!resumed) return;
      if (menuScroll != null
          && (accountPage == AccountPage.OVERVIEW || accountPage == AccountPage.TAILSCALE)) {
        boolean connected = new LanClient(MainActivity.this, true).isTailscaleActive(TAILSCALE_PACKAGE);
        if (connected != tailscaleConnected) showAccountPage(accountPage);
        mainHandler.postDelayed(this, 2000L);
        return;
      }
      // Only one action per tick: a failed route is retried before LAN auto-routing, and the
      // dashboard probe runs only when neither of those is pending.
      if (routeFailed && menuScroll == null && hasWindowFocus()) {
        startRouting();
      } else if (autoRouteNeeded) {
        startLanDiscovery();
      } else if (!probeRunning && isDashboardReady()) {
        runDashboardProbe();
      }
      mainHandler.postDelayed(this, RETRY_DELAY_MS);
    }
  };

  /**
   * If logout is still marked as running when the timer fires, the logout continues as if the page
   * had loaded.
   */
  private void onCloudLogoutTimeout() {
    if (cloudLoggingOut) onLogoutPageLoaded();
  }

  /**
   * The saved language is applied both as the JVM default locale and to the base context before
   * super is called, so resources load in that language from the start. A recreate passes through
   * here again and picks up a changed choice.
   */
  @Override protected void attachBaseContext(Context base) {
    Locale.setDefault(Locale.forLanguageTag(LocaleHelper.getSavedLanguage(base)));
    super.attachBaseContext(LocaleHelper.applyLocale(base));
  }

  /**
   * DirectRigActivity's result picks one of three continuations: automatic_route restarts routing,
   * panel_settings opens a panel tool for farm_section, and anything else shows the account
   * overview on OK or finishes the activity on cancel.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQ_DIRECT) {
      // The vpn flag and the parent menu are taken even when the result is not OK, so any later
      // reopen of the direct screen uses the same mode.
      settingsVpn = data != null && data.getBooleanExtra("vpn", false);
      parentMenu = data != null && data.getBooleanExtra("settings_menu", false) ? "direct" : "";
      if (resultCode == RESULT_OK && data != null
          && data.getBooleanExtra("automatic_route", false)) {
        startRouting();
      } else if (resultCode == RESULT_OK && data != null
          && data.getBooleanExtra("panel_settings", false)) {
        fromDirectSettings = true;
        farmSection = data.getStringExtra("farm_section");
        // A missing farm_section extra becomes empty, which sends openPanelTool down the discovery
        // path.
        if (farmSection == null) farmSection = "";
        openPanelTool(
            data.getStringExtra("panel_tool"), data.getStringExtra("firmware_rig"));
      } else {
        if (resultCode == RESULT_OK) showOverviewAccount();
        else finish();
      }
    }
  }

  /**
   * Back is handled from the topmost layer down: popup window, loading overlay, settings tool,
   * account page, offline panel, and finally WebView history.
   */
  @Override public void onBackPressed() {
    // Views are not created when onCreate returned early.
    if (rootLayout == null) {
      finish();
      return;
    }
    ConnectionDialog dialog = childWindow;
    if (dialog != null) {
      dialog.close();
    } else if (loadingOverlay.isShown()) {
      // Back on the loading overlay abandons the route and turns auto-routing off, so the poller
      // does not pick the route up again.
      autoRouteNeeded = false;
      abandonRoute();
      if (inSettings || fromDirectSettings) closeSettings();
    } else if (inSettings || fromDirectSettings) {
      WebMessageBridge.runIfBackFails(webView, this::closeSettingsTool);
    } else if (menuScroll != null) {
      handleBack();
    } else if (offlinePanel != null && offlinePanel.getVisibility() == View.VISIBLE) {
      // On the offline panel Back moves the task to the background instead of finishing, so the
      // activity and its state stay alive.
      moveTaskToBack(true);
    } else if (webView != null) {
      WebMessageBridge.runIfBackFails(webView, this::goBackOrExit);
    } else {
      goBackOrExit();
    }
  }

  /**
   * Views are stacked in this order: WebView, progress bar, menu button, offline panel, loading
   * overlay. Later children draw above earlier ones, so the overlay covers everything while a
   * route loads. Endpoints are resolved before any routing decision is made.
   */
  @SuppressLint("SetJavaScriptEnabled")
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When the licence screen is shown, onCreate returns before any view exists. rootLayout stays
    // null, and the other lifecycle methods check it before touching views.
    if (LicenceAgreement.showLicenceAgreement(this)) return;
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (savedInstanceState != null) {
      parentMenu = savedInstanceState.getString("parent_menu", "");
      restoreMenu = savedInstanceState.getString("restore_menu", "");
      settingsVpn = savedInstanceState.getBoolean("settings_vpn");
    }
    fromDirectSettings = savedInstanceState != null
        && savedInstanceState.getBoolean("fromDirectSettings", false);
    if (savedInstanceState != null) {
      settingsReturnUrl = savedInstanceState.getString("settingsReturnPage", "");
    }
    panelStore = new ConnectionStateStore(this);
    credentials = new CredentialStore(this);
    authFlow = new HttpAuthFlow(this, credentials);
    navHandler = new NavigationHandler(this);
    registerReceiver(connectivityReceiver,
        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    // One-time migration: stored WebView HTTP auth and the old user and pass preferences are
    // dropped, with a toast only if a password had been stored. commit writes synchronously, so
    // the flag is on disk before routing starts.
    if (!prefs.getBoolean("origin_auth_migrated", false)) {
      boolean hadLegacyCredentials = prefs.contains(PREF_PANEL_PASS);
      WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
      prefs.edit().remove(PREF_PANEL_USER).remove(PREF_PANEL_PASS)
          .putBoolean("origin_auth_migrated", true).commit();
      if (hadLegacyCredentials) {
        Toast.makeText(this, R.string.auth_migrated, Toast.LENGTH_LONG).show();
      }
    }

    // Remote debugging of web contents is enabled only in debuggable builds.
    if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
      WebView.setWebContentsDebuggingEnabled(true);
    rootLayout = new FrameLayout(this);
    rootLayout.setBackgroundColor(C_BG);
    setContentView(rootLayout);
    webView = new WebView(this);
    webView.setBackgroundColor(C_BG);
    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setUseWideViewPort(true);
    s.setLoadWithOverviewMode(true);
    s.setSupportZoom(false);
    s.setBuiltInZoomControls(false);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    // Multiple windows must be supported for onCreateWindow to be called for popups.
    s.setSupportMultipleWindows(true);
    // The user agent suffix carries the installed app version and mode markers that pages can read
    // from each request.
    s.setUserAgentString(s.getUserAgentString() + " TelmevioApp/"
        + AppUpdater.getInstalledVersion(this) + " TelmevioMode/1 TelmevioAutoSettings/1");
    // A failure to enable third-party cookies is ignored and setup carries on.
    try { CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true); } catch (Throwable ignored) { }
    rootLayout.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    progressBar = new ProgressBar(this, null,
        android.R.attr.progressBarStyleHorizontal);
    progressBar.setMax(100);
    progressBar.setVisibility(View.GONE);
    // Thin bar of 3 dp, but never below 2 px: density 2.0 gives 6 px, while density 0.5 gives 1 px
    // and is raised to 2.
    int h = Math.max(2, (int) (getResources().getDisplayMetrics().density * 3.0F));
    FrameLayout.LayoutParams pLp =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
    pLp.gravity = Gravity.TOP;
    rootLayout.addView(progressBar, pLp);

    menuButton = new Button(this);
    menuButton.setText("\u22EF");
    menuButton.setContentDescription(getString(R.string.settings));
    menuButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    menuButton.setGravity(Gravity.CENTER);
    PanelViews.styleActionButton(this, menuButton, false);
    menuButton.setPadding(0, 0, 0, 0);
    FrameLayout.LayoutParams mLp =
        new FrameLayout.LayoutParams(dpToPx(44), dpToPx(44));
    mLp.gravity = Gravity.TOP | Gravity.END;
    mLp.topMargin = dpToPx(4);
    mLp.rightMargin = dpToPx(4);
    menuButton.setOnClickListener(v -> showSettingsMenu());
    rootLayout.addView(menuButton, mLp);

    offlinePanel = buildOfflineLayout();
    rootLayout.addView(offlinePanel, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    offlinePanel.setVisibility(View.GONE);
    loadingOverlay = PanelViews.createPaddedLayout(this);
    loadingOverlay.setGravity(Gravity.CENTER);
    loadingOverlay.setBackground(PanelViews.createBackgroundGradient(this));

    // Clickable, so taps on the overlay do not reach the WebView below.
    loadingOverlay.setClickable(true);
    LinearLayout loadingBrand = new LinearLayout(this);
    PanelViews.addBrandHeader(this, loadingBrand);
    loadingOverlay.addView(loadingBrand,
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout loadingStatus = new LinearLayout(this);
    loadingStatus.setGravity(Gravity.CENTER);
    ProgressBar spinner = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
    spinner.setIndeterminateTintList(ColorStateList.valueOf(PanelViews.colorAccent));
    loadingStatus.addView(spinner, new LinearLayout.LayoutParams(dpToPx(18), dpToPx(18)));
    loadingText = PanelViews.createLabel(this, "", 16, PanelViews.colorText);
    loadingText.setPadding(dpToPx(10), 0, 0, 0);
    // A polite live region, so screen readers announce the status text whenever it changes.
    loadingText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    loadingStatus.addView(loadingText);
    LinearLayout.LayoutParams loadingStatusLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    loadingStatusLp.topMargin = dpToPx(20);
    loadingOverlay.addView(loadingStatus, loadingStatusLp);
    loadingOverlay.setVisibility(View.GONE);
    rootLayout.addView(loadingOverlay, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    webView.setWebViewClient(new WebViewClient() {
      // Main-frame navigation policy. App-scheme settings links are always consumed, and they act
      // only for a user gesture on the cloud, current panel or active target origin. Then
      // NavigationHandler may claim the URL. http and https load in place. Any other scheme goes
      // to the system and is consumed even when no app accepts it.
      private boolean handleOverride(WebView view, String url, boolean userGesture) {
        if ("telmevio-app://panel-settings".equals(url)
            || "telmevio-app://app-settings".equals(url)
            || "telmevio-app://dashboard-settings".equals(url)) {
          // Only a user gesture on a known origin may open Settings.
          if (userGesture && ((activeTarget != null
                  && UrlChecks.originOf(activeTarget.endpoint).equals(
                      UrlChecks.originOf(view.getUrl())))
              || (cloudBaseUrl().equals(UrlChecks.originOf(view.getUrl())))
              || UrlChecks.originOf(currentPanelUrl()).equals(
                  UrlChecks.originOf(view.getUrl())))) {
            if ("telmevio-app://dashboard-settings".equals(url)) {
              openDashboardSettings(view);
            } else if ("telmevio-app://app-settings".equals(url)) {
              showSettingsMenu();
            } else {
              showSettingsTool();
            }
          }
          return true;
        }
        if (navHandler.handleUrl(view, url, userGesture)) return true;
        if (url == null) return false;
        // Returning false lets the WebView load http and https URLs itself.
        if (url.startsWith("http://") || url.startsWith("https://")) return false;
        try {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) { }
        return true;
      }

      @Override public boolean shouldOverrideUrlLoading(
          WebView view, WebResourceRequest request) {
        // Subframe navigations are never intercepted.
        if (!request.isForMainFrame()) return false;
        return handleOverride(view, request.getUrl().toString(), request.hasGesture());
      }

      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This older overload carries no gesture information, so a gesture is assumed.
        return handleOverride(view, url, true);
      }

      // Each page start bumps navGeneration, which invalidates pending async checks, and closes
      // the message ports tied to the previous page before the saved endpoint is synced.
      @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        navGeneration++;
        webViewGuard.closePort();
        navHandler.resetForPage(view);
        panelStore.closePort();
        syncEndpointFromConfig(url);
      }

      @Override public void onPageFinished(WebView view, String url) {
        // The rest of this method depends on url.equals(view.getUrl()) in several places, which
        // skips finish events for pages already replaced by a redirect or a later load.
        checkDashboardReady(view, url);
        panelStore.attachPort(view, url);
        String origin = UrlChecks.originOf(url);
        // Tailnet pages get the tailnet helper script for their own origin.
        if (url.equals(view.getUrl()) && UrlChecks.isTailnetUrl(origin)) {
          view.evaluateJavascript(
              PanelScripts.loadPanelScript(view.getContext(), "tailnet", origin), null);
        }
        // The deferred menu reopens once, and only on a real page with no account page or settings
        // open.
        if (!restoreMenu.isEmpty() && !inSettings && menuScroll == null
            && url.equals(view.getUrl()) && !"about:blank".equals(url)) {
          String menu = restoreMenu;
          restoreMenu = "";
          openSection(menu);
        }
        // The native gear is hidden when the page shows its own settings button.
        view.evaluateJavascript(
            "Boolean(document.getElementById('dashboard-app-settings') && "
                + "matchMedia('(max-width: 820px)').matches)",
            value -> {
              // The script returns "true" only when the page has its own settings button and the
              // viewport is at most 820 CSS px wide. The native gear hides in that case and while
              // settings are open.
              if (menuScroll == null && url.equals(view.getUrl())) {
                menuButton.setVisibility(
                    !inSettings && !"true".equals(value) ? View.VISIBLE : View.GONE);
              }
            });
        // Page functions and scripts are pushed only to the cloud, the current tailnet panel, or
        // the active target's origin.
        if (cloudBaseUrl().equals(origin)
            || (url.equals(view.getUrl()) && isCurrentPanel(url))
            || (activeTarget != null
                && UrlChecks.originOf(activeTarget.endpoint).equals(origin))) {
          pushInAppDeliveryState(view);
          view.evaluateJavascript(
              "typeof enableNativeDashboardSettings==='function' && "
              + "enableNativeDashboardSettings();"
              + "typeof setGpuVoltageDisplay==='function' && "
              + "setGpuVoltageDisplay("
              + JSONObject.quote(PanelViews.getVoltageDisplayMode(MainActivity.this)) + ")",
              null);
          view.evaluateJavascript(
              PanelScripts.loadPanelScript(
                  view.getContext(), "dashboardLabels"), null);
          if (inSettings) {
            // The element id follows panelTool, with rename and coin checked first, then any rig
            // key, then pools and coins. For example "firmware-notes" with a rig key gives
            // "m-firmware", and "pools" with no rig gives "m-pools".
            String target = "rename".equals(panelTool) ? "m-rig-rename"
                : "coin".equals(panelTool) ? "m-rig-coin"
                : !firmwareRig.isEmpty() ? "m-firmware"
                : "pools".equals(panelTool) ? "m-pools"
                : "coins".equals(panelTool) ? "m-coins" : "m-settings";
            webViewGuard.watchPanel(view, url, target,
                () -> exitSettings(), () -> showOpenFailure());
          }
        }
        // A pending rig action on this origin is injected with a 12 second deadline. Otherwise a
        // pending pools, coins or fleet settings script runs, and pendingHost clears only when
        // that script returns true for the same host.
        if (pendingHost != null && pendingHost.equals(UrlChecks.originOf(url))
            && !firmwareRig.isEmpty()) {
          injectFirmwareAction(view, url, SystemClock.elapsedRealtime() + 12000L);
        } else if (pendingHost != null && pendingHost.equals(UrlChecks.originOf(url))) {
          String host = pendingHost;
          String action = panelTool.equals("pools") ? "typeof openPools==='function' && (openPools(),true)"
              : panelTool.equals("coins") ? "typeof openCoins==='function' && (openCoins(),true)"
              : buildFleetSettingsScript();
          view.evaluateJavascript(action, value -> {
            if ("true".equals(value) && host.equals(pendingHost)) pendingHost = null;
          });
        }
        progressBar.setVisibility(View.GONE);
        // During logout, reaching /cloud on the cloud origin means the server finished; nothing
        // else runs for that page.
        if (cloudLoggingOut && url.equals(view.getUrl())
            && cloudBaseUrl().equals(UrlChecks.originOf(url))
            && "/cloud".equals(Uri.parse(url).getPath())) {
          onLogoutPageLoaded();
          return;
        }
        handlePendingCloudAction(view, url);
        // Each finished cloud page refreshes the monitoring scope.
        if (cloudBaseUrl().equals(UrlChecks.originOf(url))) FleetMonitorJob.refreshScope(MainActivity.this);
        // URLs that contain the cloud host never set the app language; only other pages do.
        if (url.toLowerCase().contains(Uri.parse(cloudBaseUrl()).getHost())) return;
        view.evaluateJavascript(
            "(document.documentElement.lang||'').slice(0,2)",
            new ValueCallback<String>() {
              @Override public void onReceiveValue(String value) {
                applyPageLanguage(value);
              }
            });
      }

      // Only main-frame errors count. They are handled in order: settings on the active target
      // fall back to cloud, a logout page finishes the logout, a TLS handshake failure goes
      // offline with a TLS message, and anything else tries the secondary URL once, then goes
      // offline.
      @Override public void onReceivedError(
          WebView view, WebResourceRequest request, WebResourceError error) {
        if (request == null || !request.isForMainFrame()) return;
        if (inSettings && activeTarget != null
            && UrlChecks.originOf(activeTarget.endpoint).equals(
                UrlChecks.originOf(request.getUrl().toString()))) {
          resetToCloud();
          return;
        }
        if (cloudLoggingOut && isLogoutUri(request.getUrl())) {
          onLogoutPageLoaded();
          return;
        }
        if (error.getErrorCode() == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE) {
          showOfflinePanel();
          offlineMessage.setText(R.string.connection_tls_failed);
          return;
        }
        // The secondary is tried once per connection, and only when it is non-empty and differs
        // from the primary.
        if (!fallbackUsed && secondaryPanelUrl != null
            && !secondaryPanelUrl.isEmpty() && !secondaryPanelUrl.equals(panelUrl)) {
          fallbackUsed = true;
          if (UrlChecks.isTailnetUrl(secondaryPanelUrl)) {
            showConnecting(UrlChecks.originOf(secondaryPanelUrl),
                R.string.connecting_tailnet_panel);
          } else clearRouteState();
          // With a configured store the secondary is loaded through a management URL carrying a
          // selection payload; with an unconfigured store the plain secondary loads. A JSON error
          // shows the offline panel.
          try {
            if (!"unconfigured"
                .equals(panelStore.getState().getString("mode"))) {
              Toast.makeText(MainActivity.this, R.string.fallback_check,
                  Toast.LENGTH_LONG).show();
              webView.loadUrl(buildPanelUrl(secondaryPanelUrl, "local",
                  secondaryPanelUrl));
              return;
            }
          } catch (Exception ignored) {
            showOfflinePanel();
            return;
          }
          Toast.makeText(MainActivity.this, R.string.fallback_switched,
              Toast.LENGTH_SHORT).show();
          webView.loadUrl(secondaryPanelUrl);
        } else {
          showOfflinePanel();
        }
      }

      @Override public void onReceivedHttpAuthRequest(WebView view,
          HttpAuthHandler handler, String host, String realm) {
        // The WebView's own credential prompt is always declined. Authentication goes through
        // authFlow, and only for a challenge from the current panel's origin and host.
        handler.cancel();
        // Challenges are ignored unless the shown page has the same normalized origin as the
        // current panel and the challenged host matches that origin's host.
        String origin = CredentialStore.normalizeOrigin(currentPanelUrl());
        if (origin == null || !origin.equals(CredentialStore.normalizeOrigin(
            view.getUrl()))
            || !host.equalsIgnoreCase(Uri.parse(origin).getHost())) return;
        // A second challenge means the credentials were already tried. With a route overlay
        // pending, the offline panel shows unless authFlow is still running.
        if (authAttempted) {
          if (routeKey != null && !authFlow.isStarted()) showOfflinePanel();
          return;
        }
        authAttempted = true;
        // Fallback for a declined login: resetToCloud in settings on a target, the offline panel
        // while a route is pending, otherwise nothing. Outside settings, a tailnet HTTPS origin
        // instead offers the Tailscale sign-in button.
        Runnable offline = inSettings && activeTarget != null
            ? () -> resetToCloud()
            : routeKey != null ? () -> showOfflinePanel() : null;
        boolean tailnetHttps = UrlChecks.isTailnetHttpsUrl(origin);
        boolean isWarmStart = !tailnetHttps || skipNextLoad;
        skipNextLoad = false;
        if (!inSettings && tailnetHttps) {
          offline = () -> showTailscaleSignIn(origin + "/");
        }
        // On success navGeneration is bumped, so checks from the failed load are discarded, and
        // the page reloads with the credentials.
        authFlow.start(origin, activeTarget, isWarmStart,
            () -> { navGeneration++; offlinePanel.setVisibility(View.GONE);
              webView.reload(); }, offline);
      }

      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
          SslError error) {
        // Certificate errors pass only for the active target, and only when it accepts the error.
        // All others are cancelled, and only an error for the page now shown changes the UI.
        if (activeTarget != null && activeTarget.trustsCertificate(error)) {
          handler.proceed();
          return;
        }
        handler.cancel();
        if (error.getUrl() == null || !error.getUrl().equals(view.getUrl())) return;
        if (inSettings && activeTarget != null
            && UrlChecks.originOf(activeTarget.endpoint).equals(
                UrlChecks.originOf(error.getUrl()))) {
          resetToCloud();
        } else {
          showOfflinePanel();
          offlineMessage.setText(R.string.connection_tls_failed);
        }
      }

      @Override public void onReceivedHttpError(
          WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only the main frame matters here. A logout page finishes the logout, and a 5xx from the
        // active target during settings falls back to cloud.
        if (cloudLoggingOut && request.isForMainFrame() && isLogoutUri(request.getUrl())) {
          onLogoutPageLoaded();
          return;
        }
        if (inSettings && activeTarget != null && request.isForMainFrame()
            && errorResponse.getStatusCode() >= 500
            && UrlChecks.originOf(activeTarget.endpoint).equals(
                UrlChecks.originOf(request.getUrl().toString()))) {
          resetToCloud();
        }
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int progress) {
        // The bar shows while progress is below 100 and hides at 100.
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        progressBar.setProgress(progress);
      }

      @Override public boolean onCreateWindow(WebView view, boolean dialog,
          boolean gesture, Message msg) {
        // One popup at a time, only from a user gesture, and only when the message carries a
        // WebViewTransport. Returning false tells the WebView that no window was created.
        if (!gesture || childWindow != null || isFinishing()
            || !(msg.obj instanceof WebView.WebViewTransport)) return false;
        childWindow = new ConnectionDialog(MainActivity.this, webView, navHandler,
            () -> childWindow = null);
        childWindow.attachPopup(msg);
        return true;
      }
    });

    // Saved URLs go through panelStore, which may replace either one. A non-empty primary with an
    // unconfigured store is staged as backup. Any exception shows the offline panel and ends
    // onCreate before routing.
    panelUrl = prefs.getString(PREF_PANEL_URL, "");
    secondaryPanelUrl = prefs.getString(PREF_PANEL_URL2, "");
    try {
      String[] endpoints = panelStore.resolveEndpoints(panelUrl, secondaryPanelUrl);
      panelUrl = endpoints[0];
      secondaryPanelUrl = endpoints[1];
      if (!panelUrl.isEmpty()
          && "unconfigured".equals(panelStore.getState().getString("mode"))) {
        panelStore.stageBackup(panelUrl, secondaryPanelUrl);
      }
    } catch (Exception ignored) { showOfflinePanel(); return; }

    // Start-up order: an unfinished full logout, then an interrupted cloud logout, then an open
    // account page, then a launch intent (top-up, widget or share), then saved state or fresh
    // routing.
    if (prefs.getBoolean("finish_full_logout", false)) {
      fullLogoutPending = true;
      fullLogoutReset();
    } else if (savedInstanceState != null && savedInstanceState.getBoolean("cloudLogoutPending")) {
      fullLogoutPending = savedInstanceState.getBoolean("fullLogoutPending");
      logoutCloud();
    } else if (savedInstanceState != null && savedInstanceState.getBoolean("accessScreen")) {
      showAccountPage(AccountPage.valueOf(savedInstanceState.getString("account_page", "OVERVIEW")));
    } else {
      if (handleTopUpIntent(getIntent())) return;
      if (isWidgetOpenIntent(getIntent())) {
        startRouting();
      } else if (!handleSendIntent(getIntent(), () -> onShareDeclined(savedInstanceState))) {
        restoreState(savedInstanceState);
      }
    }
  }

  private void onShareDeclined(Bundle savedInstanceState) {
    restoreState(savedInstanceState);
  }

  private boolean handleTopUpIntent(Intent intent) {
    // The shop extra is used only when CloudRegion recognises it; otherwise the current cloud base
    // is used. The action is cleared on the intent object, so later checks of that same object no
    // longer match it.
    if (intent == null || !"net.telmevio.panel.TOP_UP".equals(intent.getAction())) return false;
    String rawShop = intent.getStringExtra("shop");
    String shop = CloudRegion.isKnownRegionUrl(rawShop) ? rawShop : cloudBaseUrl();
    intent.setAction(null);
    offlinePanel.setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);
    webView.loadUrl(shop + "/pay?lang=" + Uri.encode(appLanguage()));
    return true;
  }

  /**
   * All three widget actions simply restart routing; which one was used makes no difference here.
   */
  private boolean isWidgetOpenIntent(Intent intent) {
    String action = intent.getAction();
    return "net.telmevio.panel.OPEN_CLOUD".equals(action)
        || "net.telmevio.panel.OPEN_LAN".equals(action)
        || "net.telmevio.panel.OPEN_TAILNET".equals(action);
  }

  /**
   * Accepts only plain-text shares of at most 310 characters that UrlChecks treats as tailnet
   * URLs. It returns true once the dialog is shown, and resumeIntentFlow runs when the user
   * cancels or declines.
   */
  private boolean handleSendIntent(Intent intent, Runnable resumeIntentFlow) {
    if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())
        || !"text/plain".equals(intent.getType())) return false;
    CharSequence shared = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
    if (shared == null || shared.length() > 310) return false;
    String url = shared.toString().trim();
    if (!UrlChecks.isTailnetUrl(url)) return false;
    new AlertDialog.Builder(this)
        .setTitle(LocaleHelper.translate(
            "Connect panel over Tailscale?",
            "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043f\u0430\u043d\u0435\u043b\u044c \u0447\u0435\u0440\u0435\u0437 Tailscale?"))
        .setMessage(url)
        .setPositiveButton(LocaleHelper.translate("Connect",
            "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c"),
            (dialog, which) -> connectSharedUrl(url, dialog, which))
        .setNegativeButton(android.R.string.cancel,
            (dialog, which) -> runOnNegative(resumeIntentFlow, dialog, which))
        .setOnCancelListener(dialog -> runOnCancel(resumeIntentFlow, dialog)).show();
    return true;
  }

  private void connectSharedUrl(String url, DialogInterface dialog, int which) {
    removeMenuView();
    prefs.edit().remove(PREF_DIRECT_MODE).apply();
    connectPanel("local", normalizeUrl(url), "");
  }

  /**
   * A saved settings session reopens the settings menu or the same panel tool. With direct mode
   * saved, a recreated activity starts no route here. Every other case routes afresh.
   */
  private void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null
        && (fromDirectSettings || savedInstanceState.getBoolean("autoSettings"))) {
      farmSection = savedInstanceState.getString("farmSection", "");
      if ("sections".equals(savedInstanceState.getString("restore_menu", ""))) {
        restoreMenu = "";
        showSettingsMenu();
        return;
      }
      openPanelTool(savedInstanceState.getString("panelTool", ""),
          savedInstanceState.getString("firmwareRig", ""));
      return;
    }
    if (savedInstanceState != null
        && !prefs.getString(PREF_DIRECT_MODE, "").isEmpty()) {
      return;
    }
    startRouting();
  }

  private String buildPanelUrl(String baseUrl, String mode, String endpoint) throws Exception {
    // A fragment is not sent to the panel origin.
    JSONObject payload = new JSONObject()
        .put("mode", mode).put("endpoint", endpoint);
    return Uri.parse(baseUrl).buildUpon()
        .appendQueryParameter("management", "settings")
        .appendQueryParameter("management-request", UUID.randomUUID().toString())
        .encodedFragment("telmevio-select=" + Uri.encode(payload.toString()))
        .build().toString();
  }

  private void startRouting() {
    // No new route while Cloud logout is still in progress.
    if (cloudLoggingOut) return;
    // Bumping sessionId drops the results of any older route probe. If the previous route had
    // failed, the offline panel stays up instead of the search overlay.
    int session = ++sessionId;
    autoRouteNeeded = false;
    boolean wasOffline = routeFailed;
    routeFailed = false;
    removeMenuView();
    if (!wasOffline) {
      offlinePanel.setVisibility(View.GONE);
      showConnecting(null, R.string.finding_farm_panel);
    }
    new Thread(() -> startRoutingProbe(session), "TELMEVIO-dashboard-route").start();
  }

  private void startRoutingProbe(int session) {
    ConnectionResolver decision = ConnectionResolver.resolve(this);
    runOnUiThread(() -> onStartupProbe(session, decision));
  }

  private void onStartupProbe(int session, ConnectionResolver decision) {
    // The result is discarded if another route started, the activity is ending, or a logout began
    // while the probe ran.
    if (session != sessionId || isDestroyed() || isFinishing() || cloudLoggingOut) return;
    progressBar.setVisibility(View.GONE);
    routeByNetworkState(decision);
  }

  private void routeByNetworkState(ConnectionResolver decision) {
    // activeTarget is cleared first and set again only for TAIL_PANEL. In the default case the
    // order is: a cloud session cookie opens cloud; a saved panel URL with no direct mode (or no
    // owner credentials) loads that panel; any stored credentials open the direct screen;
    // otherwise the account overview.
    activeTarget = null;
    switch (decision.mode) {
      case LAN:
        showDirectSettings();
        return;
      case VPN_RIGS:
        openDirectMode(false, true);
        return;
      case TAIL_UNAVAILABLE:
        showTailscaleUnreachable();
        return;
      case TAIL_LOGIN:
        showTailscaleSignIn(decision.panelUrl);
        return;
      case TAIL_PANEL: {
        activeTarget = decision.candidate;
        prefs.edit().remove(PREF_DIRECT_MODE).apply();
        String url = decision.panelUrl;
        applyPanelConnection(url, "", url, true);
        // Set after applyPanelConnection, because its showConnecting call clears the flag. This
        // keeps a LAN takeover possible while the tailnet panel loads.
        autoRouteNeeded = true;
        startLanDiscovery();
        return;
      }
      default:
        if (!PanelSync.readSessionCookie(cloudBaseUrl()).isEmpty()) {
          startCloudSetup();
        } else if (UrlChecks.isPanelUrl(panelUrl)
            && (prefs.getString(PREF_DIRECT_MODE, "").isEmpty()
                || !ConnectionResolver.hasOwnerCredentials(this))) {
          prefs.edit().remove(PREF_DIRECT_MODE).apply();
          loadPanel(panelUrl, secondaryPanelUrl);
        } else if (ConnectionResolver.hasAnyCredentials(this)) {
          showDirectSettings();
        } else {
          showOverviewAccount();
        }
        return;
    }
  }

  private void startLanDiscovery() {
    // Captures the current sessionId, so a result that arrives after a newer route started is
    // ignored.
    if (probeRunning || !canStartLanRoute()) return;
    probeRunning = true;
    int session = sessionId;
    new Thread(() -> probeLanThread(session), "TELMEVIO-startup-lan")
        .start();
  }

  private void probeLanThread(int session) {
    boolean found = ConnectionResolver.isLanReachable(this);
    runOnUiThread(() -> onLanRetry(session, found));
  }

  private void onLanRetry(int session, boolean found) {
    onLanDiscoveryDone(session, found);
  }

  private boolean canStartLanRoute() {
    // LAN takeover needs a request and a free screen: resumed, not finishing, and no settings,
    // logout, account page, popup, login prompt or visible settings dialog.
    if (autoRouteNeeded
        && resumed && !isFinishing() && !isDestroyed() && !inSettings
        && !cloudLoggingOut && menuScroll == null && childWindow == null
        && !authFlow.isLoginShowing()) {
      Dialog dialog = settingsDialog;
      return dialog == null || !dialog.isShowing();
    }
    return false;
  }

  private void onLanDiscoveryDone(int session, boolean found) {
    // probeRunning clears even for stale results. A hit bumps both counters, so the current load
    // and its checks are dropped, resets auth, then opens the direct screen.
    probeRunning = false;
    if (found && session == sessionId && canStartLanRoute()) {
      sessionId++;
      navGeneration++;
      authFlow.reset();
      showDirectSettings();
    }
  }

  private void onTailscaleSignInClick(String url, View view) {
    connectTailnetPanel(url);
  }

  private void showTailscaleSignIn(String url) {
    // Reuses the offline panel: the message shows the panel URL and the button connects to it.
    // routeFailed is cleared so the poller does not restart routing underneath the button.
    routeFailed = false;
    showOfflinePanel();
    offlineMessage.setText(url);
    signInButton.setText(LocaleHelper.translate("Sign in to the panel over Tailscale",
        "\u0412\u043e\u0439\u0442\u0438 \u0432 \u043f\u0430\u043d\u0435\u043b\u044c \u0447\u0435\u0440\u0435\u0437 Tailscale"));
    signInButton.setOnClickListener(v -> onTailscaleSignInClick(url, v));
    signInButton.setVisibility(View.VISIBLE);
  }

  private void showTailscaleUnreachable() {
    prefs.edit().remove(PREF_DIRECT_MODE).apply();
    showOfflinePanel();
    // Set after showOfflinePanel so the poller retries routing every 15 seconds while the window
    // has focus.
    routeFailed = true;
    offlineMessage.setText("ru".equals(appLanguage())
        ? "\u041d\u0435\u0442 \u0441\u0432\u044f\u0437\u0438 \u0441 \u043f\u0430\u043d\u0435\u043b\u044c\u044e \u0447\u0435\u0440\u0435\u0437 Tailscale"
        : "Cannot reach the panel over Tailscale");
  }

  private void showSetupDialog() {
    // Auto-routing is turned off first, so a LAN takeover cannot replace the screen while the
    // dialog is open.
    autoRouteNeeded = false;
    LinearLayout wrap = new LinearLayout(this);
    wrap.setOrientation(LinearLayout.VERTICAL);
    int pad = dpToPx(20);
    wrap.setPadding(pad, dpToPx(8), pad, 0);
    EditText input = new EditText(this);
    input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
    input.setHint(R.string.setup_hint);
    input.setText(panelUrl == null ? "" : panelUrl);
    input.setSelectAllOnFocus(true);
    input.setSingleLine(true);
    input.setTextColor(0xFFFFFFFF);
    wrap.addView(input);
    EditText secondary = new EditText(this);
    secondary.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
    secondary.setHint(R.string.setup_hint2);
    secondary.setText(secondaryPanelUrl != null ? secondaryPanelUrl : "");
    secondary.setSelectAllOnFocus(true);
    secondary.setSingleLine(true);
    secondary.setTextColor(0xFFFFFFFF);
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dpToPx(8);
    wrap.addView(secondary, params);
    TextView hint = new TextView(this);
    hint.setText(R.string.setup_note);
    hint.setTextColor(C_MUTED);
    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    hp.topMargin = dpToPx(8);
    wrap.addView(hint, hp);

    AlertDialog dialog =
        new AlertDialog.Builder(this)
        .setTitle(R.string.setup_title)
        .setView(wrap)
        .setPositiveButton(R.string.setup_ok, null)
        .setNegativeButton(R.string.setup_cancel, (d, whichButton) -> onSetupNegative(d, whichButton))
        .setOnCancelListener(d -> onSetupCancel(d)).show();

    // The listener is attached after show(), replacing the default one, so an empty primary URL
    // keeps the dialog open instead of dismissing it.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(v -> onSetupConfirm(input, secondary, dialog, v));
  }

  private String normalizeUrl(String value) {
    String s = value == null ? "" : value.trim();
    if (s.isEmpty()) return "";
    if (!s.startsWith("http://") && !s.startsWith("https://"))
      s = "http://" + s;
    if (!s.endsWith("/")) s += "/";
    return s;
  }

  private void connectPanel(String mode, String primaryUrl, String secondaryUrl) {
    // Non-web and about:blank URLs throw, and the message appears as a toast. With an unconfigured
    // store the URL loads directly. Otherwise the configured endpoint loads directly when it is
    // the target, or is asked to switch through a management URL.
    try {
      if (!UrlChecks.isWebUrl(primaryUrl) || "about:blank".equals(primaryUrl)) {
        throw new IllegalArgumentException(getString(R.string.connection_blocked));
      }
      panelStore.rememberOrigin(primaryUrl);
      JSONObject current = panelStore.getState();
      panelStore.stageBackup(primaryUrl, secondaryUrl);
      // current was read before stageBackup, so this decision uses the state from before this
      // connect.
      if ("unconfigured".equals(current.getString("mode"))) {
        // Cloud destinations get the app language as a lang query parameter; local ones load
        // unchanged.
        String destination = "cloud".equals(mode)
            ? Uri.parse(primaryUrl).buildUpon()
                .appendQueryParameter("lang", appLanguage()).build().toString()
            : primaryUrl;
        loadPanelPage(primaryUrl, secondaryUrl, destination);
        return;
      }

      String currentEndpoint = current.getString("endpoint");
      if ("cloud".equals(mode)) {
        if (currentEndpoint.equals(primaryUrl)) {
          loadPanel(primaryUrl, "");
        } else if (currentEndpoint.equals(webView.getUrl())
            && offlinePanel.getVisibility() != View.VISIBLE) {
          // For cloud, the configured endpoint relays the switch only while it is the page shown
          // and the offline panel is hidden. Otherwise the management URL is built on the cloud
          // URL itself.
          String backup = secondaryPanelUrl != null ? secondaryPanelUrl : "";
          loadPanelPage(currentEndpoint, backup, buildPanelUrl(currentEndpoint, mode, primaryUrl));
        } else {
          loadPanelPage(primaryUrl, "", buildPanelUrl(primaryUrl, mode, primaryUrl));
        }
      } else if (currentEndpoint.equals(primaryUrl)) {
        loadPanel(primaryUrl, secondaryUrl);
      } else if (!UrlChecks.isTailnetUrl(primaryUrl) && pendingHost == null) {
        // A LAN target with no pending settings action is switched through the configured
        // endpoint. A tailnet target or a pending action goes straight to the new URL.
        String backup = secondaryPanelUrl != null ? secondaryPanelUrl : "";
        loadPanelPage(currentEndpoint, backup,
            buildPanelUrl(currentEndpoint, mode, primaryUrl));
      } else {
        loadPanelPage(primaryUrl, secondaryUrl, buildPanelUrl(primaryUrl, mode, primaryUrl));
      }
    } catch (Exception e) {
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * True only for tailnet origins equal to the current panel's origin, so a LAN panel never
   * matches.
   */
  private boolean isCurrentPanel(String url) {
    String origin = UrlChecks.originOf(url);
    return UrlChecks.isTailnetUrl(origin)
        && origin.equals(UrlChecks.originOf(currentPanelUrl()));
  }

  private String cloudBaseUrl() {
    return CloudRegion.getCloudBaseUrl(this);
  }

  private String cloudOriginUrl() {
    return CloudRegion.cloudDirectUrl(cloudBaseUrl());
  }

  boolean isOnCloudHost() {
    // Any exception while reading or parsing the current URL gives false.
    try {
      String url = webView.getUrl();
      return cloudBaseUrl().equals(UrlChecks.originOf(url));
    } catch (Exception ignored) {
      return false;
    }
  }

  boolean isOnPanelPage() {
    return isCurrentPanel(webView.getUrl());
  }

  /**
   * On the cloud origin, both /cloud/logout and /cloud count as logout pages.
   */
  private boolean isLogoutUri(Uri uri) {
    return cloudBaseUrl().equals(UrlChecks.originOf(uri.toString()))
        && ("/cloud/logout".equals(uri.getPath())
            || "/cloud".equals(uri.getPath()));
  }

  /**
   * The script prefers openFleetSettings(fleetId, section). Otherwise, outside direct cloud pages,
   * it calls openSettings(false, section). It evaluates to true only when one of them was called.
   * An empty farmSection becomes "general", and both values are JSON-quoted string literals.
   */
  private String buildFleetSettingsScript() {
    String section = JSONObject.quote(
        farmSection.isEmpty() ? "general" : farmSection);
    return "typeof openFleetSettings==='function' ? "
        + "(openFleetSettings(" + JSONObject.quote(fleetId)
        + "," + section + "),true) : "
        + "(!window.TELMEVIO_CLOUD?.direct && "
        + "typeof openSettings==='function' && "
        + "(openSettings(false," + section + "),true))";
  }

  private void startCloudSetup() {
    startCloudLogin("");
  }

  private void loadPanel(String primaryUrl, String secondaryUrl) {
    loadPanelPage(primaryUrl, secondaryUrl, primaryUrl);
  }

  private void loadPanelPage(String primaryUrl, String secondaryUrl, String pageUrl) {
    // A tailnet primary is what raises the connecting overlay in applyPanelConnection.
    boolean tailnetPanel = UrlChecks.isTailnetUrl(primaryUrl);
    applyPanelConnection(primaryUrl, secondaryUrl, pageUrl, tailnetPanel);
  }

  private void applyPanelConnection(
      String primaryUrl, String secondaryUrl, String pageUrl, boolean tailnetPanel) {
    // Central load path. It resets auth and fallback state, records both origins with panelStore,
    // saves the addresses unless settings are open, hides the offline panel, raises the overlay
    // for a tailnet panel (unless a farm section is being opened) and loads pageUrl.
    skipNextLoad = false;
    authFlow.reset();
    panelStore.rememberOrigin(primaryUrl);
    panelStore.rememberOrigin(secondaryUrl);
    panelUrl = primaryUrl;
    secondaryPanelUrl = secondaryUrl;
    fallbackUsed = false;
    authAttempted = false;
    // Settings sessions do not replace the saved panel addresses.
    if (!inSettings && !fromDirectSettings) {
      SharedPreferences.Editor edit = prefs.edit();
      String deviceTailnet = ConnectionResolver.getPanelUrl(this);
      // tailnet_panel order: a tailnet HTTPS primary first, then an already saved tailnet HTTPS
      // address, then any tailnet primary. A plain LAN primary with nothing saved leaves the key
      // untouched.
      if (UrlChecks.isTailnetHttpsUrl(primaryUrl)) {
        edit.putString("tailnet_panel", primaryUrl);
      } else if (UrlChecks.isTailnetHttpsUrl(deviceTailnet)) {
        // A manual LAN endpoint must not throw away a previously learned
        // Tailscale address.
        edit.putString("tailnet_panel", deviceTailnet);
      } else if (UrlChecks.isTailnetUrl(primaryUrl)) {
        edit.putString("tailnet_panel", primaryUrl);
      }
      edit.putString(PREF_PANEL_URL, primaryUrl)
          .putString(PREF_PANEL_URL2, secondaryUrl).apply();
    }
    offlinePanel.setVisibility(View.GONE);
    webView.setVisibility(View.VISIBLE);
    if (tailnetPanel && farmSection.isEmpty()) {
      showConnecting(UrlChecks.originOf(primaryUrl), R.string.connecting_tailnet_panel);
    } else {
      clearRouteState();
    }
    webView.loadUrl(pageUrl);
  }

  private void onDiscoveryCancel(DialogInterface dialog, int which) {
    closeSettings();
  }

  private void onCookiesRemovedForLogout(Boolean value) {
    // Clears every stored credential and route once the cookies are gone.
    CookieManager.getInstance().flush();
    // Each listed store is cleared with apply. The main preferences use commit, so
    // finish_full_logout is gone from disk before the UI returns.
    String[] authoritativeStores = {
        "telmevio-owner-credentials", "telmevio-credentials", "telmevio-direct-credentials",
        "telmevio-lan-rigs", "telmevio-vpn-rigs", "telmevio-primary-hints",
        "telmevio-mode", "telmevio-lan-dashboard", "telmevio-panel-chart-cache"};
    for (String name : authoritativeStores)
      getSharedPreferences(name, MODE_PRIVATE).edit().clear().apply();
    prefs.edit().remove(PREF_DIRECT_MODE).remove(PREF_PANEL_URL)
        .remove(PREF_PANEL_URL2).remove("manual_lan_panel")
        .remove("tailnet_panel")
        .remove("finish_full_logout")
        .putBoolean("reconnect_on_lan", true).commit();
    WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
    WebStorage.getInstance().deleteAllData();
    secondaryPanelUrl = "";
    panelUrl = "";
    panelStore = new ConnectionStateStore(this);
    FleetMonitorJob.bumpAccountGeneration(this);
    // Stored data is wiped even when the activity is ending; only the WebView and UI steps are
    // skipped.
    if (isDestroyed() || isFinishing()) return;
    webView.clearHistory();
    webView.clearCache(true);
    fullLogoutPending = false;
    // The logout flags clear only at this point, so no route can start until the wipe has
    // finished.
    cloudLoggingOut = false;
    logoutInProgress = false;
    showOverviewAccount();
  }

  private void signInToLan() {
    removeMenuView();
    showDirectSettings();
  }

  private void createLocalAccount() {
    removeMenuView();
    openDirectMode(false, false, true);
  }

  private void resetToCloud() {
    // A rig tool has no cloud fallback, so it shows the firmware error in its offline wording
    // instead.
    if (!firmwareRig.isEmpty()) {
      showFirmwareError(true);
      return;
    }
    activeTarget = null;
    panelStore.closePort();
    panelStore = new ConnectionStateStore(this);
    // pendingHost is set to the cloud base, so the fleet settings script runs when the cloud
    // direct page finishes.
    pendingHost = cloudBaseUrl();
    removeMenuView();
    loadPanelPage(cloudOriginUrl(), "", cloudOriginUrl());
  }

  private void checkDashboardReady(WebView view, String url) {
    String key = routeKey;
    // Runs only when the routed origin's current page finishes. The captured navGeneration lets
    // checkDashboardLoaded drop the answer if another page has started since.
    if (key != null && key.equals(UrlChecks.originOf(url)) && url.equals(view.getUrl())) {
      long generation = navGeneration;
      view.evaluateJavascript("!!document.querySelector('#grid,#fleet-settings-button')",
          value -> checkDashboardLoaded(generation, url, view, value));
    }
  }

  private void fullLogout() {
    // The flag is committed first, so a restart during logout resumes the wipe in onCreate. With a
    // cloud session, the server logout runs first and onLogoutPageLoaded continues into
    // fullLogoutReset.
    prefs.edit().putBoolean("finish_full_logout", true).commit();
    fullLogoutPending = true;
    if (!PanelSync.readSessionCookie(cloudBaseUrl()).isEmpty()) logoutCloud();
    else fullLogoutReset();
  }

  private void logoutCloud() {
    // Cancels pending navigations and cloud actions, replaces any earlier fallback timer with a
    // new 12 second one, then loads the logout URL.
    navHandler.cancelPending();
    pendingCloudAction = "";
    cloudLoggingOut = true;
    removeMenuView();
    mainHandler.removeCallbacks(cloudLogoutTimeout);
    mainHandler.postDelayed(cloudLogoutTimeout, 12000L);
    webView.loadUrl(cloudBaseUrl() + "/cloud/logout");
  }

  private void signInGoogle() {
    removeMenuView();
    startCloudLogin("google");
  }

  private void signInTelegram() {
    removeMenuView();
    startCloudLogin("telegram");
  }

  private void startCloudLogin(String action) {
    // An empty action only opens the login page. "google" or "telegram" is applied when the /cloud
    // page finishes.
    activeTarget = null;
    parentMenu = "";
    restoreMenu = "";
    prefs.edit().remove(PREF_DIRECT_MODE).apply();
    pendingCloudAction = action;
    String loginUrl = Uri.parse(cloudOriginUrl()).buildUpon()
        .appendQueryParameter("lang", appLanguage()).build().toString();
    loadPanelPage(cloudOriginUrl(), "", loginUrl);
  }

  private void handlePendingCloudAction(WebView view, String url) {
    // The action is consumed on the first matching /cloud finish, even when the page lacks the
    // button it looks for.
    if (pendingCloudAction.isEmpty() || url == null || !url.equals(view.getUrl())
        || !cloudBaseUrl().equals(UrlChecks.originOf(url))
        || !"/cloud".equals(Uri.parse(url).getPath())) return;
    String action = pendingCloudAction;
    pendingCloudAction = "";
    if ("google".equals(action)) {
      view.evaluateJavascript(
          "Boolean(document.querySelector('a.google-btn'))",
          value -> onGoogleButtonCheck(url, view, value));
    } else {
      view.evaluateJavascript(
          "document.querySelector('.telegram-widget')?.scrollIntoView({block:"
              + "'center'})", null);
    }
  }

  private void onGoogleButtonCheck(String url, WebView view, String value) {
    // The Google sign-in URL goes through NavigationHandler as a gesture, and only while the page
    // is still the one that was checked.
    if ("true".equals(value) && url.equals(view.getUrl())) {
      String authUrl = cloudBaseUrl() + "/cloud/auth/google?"
          + "mode=direct&lang=" + appLanguage();
      navHandler.handleUrl(view, authUrl, true);
    }
  }

  private void onSetupConfirm(
      EditText input, EditText secondary,
      AlertDialog dialog, View view) {
    String url = normalizeUrl(input.getText().toString());
    String secondaryUrl = normalizeUrl(secondary.getText().toString());
    // An empty primary keeps the dialog open and focuses the field; the secondary may be empty.
    if (url.isEmpty()) {
      input.requestFocus();
      return;
    }
    dialog.dismiss();
    connectPanel("local", url, secondaryUrl);
  }

  private void showOfflinePanel() {
    // clearRouteState clears autoRouteNeeded. It is restored afterwards so a LAN takeover can
    // still happen from the offline screen.
    boolean keepAutoRoute = autoRouteNeeded;
    clearRouteState();
    autoRouteNeeded = keepAutoRoute;
    signInButton.setVisibility(View.GONE);
    offlineMessage.setText(currentPanelUrl());
    // In settings the scan and change buttons hide, and retry reruns discovery instead of routing.
    for (String tag : new String[]{"scan", "change"}) {
      View v = offlinePanel.findViewWithTag(tag);
      if (v != null) v.setVisibility(inSettings ? View.GONE : View.VISIBLE);
    }
    offlinePanel.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
  }

  private String currentPanelUrl() {
    // After fallback the secondary is the current address. A null panelUrl gives "".
    return fallbackUsed && secondaryPanelUrl != null
        && !secondaryPanelUrl.isEmpty() ? secondaryPanelUrl
        : (panelUrl == null ? "" : panelUrl);
  }

  private LinearLayout buildOfflineLayout() {
    LinearLayout p = new LinearLayout(this);
    p.setOrientation(LinearLayout.VERTICAL);
    p.setGravity(Gravity.CENTER);
    p.setBackgroundColor(C_BG);
    int pad = dpToPx(24);
    p.setPadding(pad, pad, pad, pad);
    TextView t = new TextView(this);
    LinearLayout languageRow = new LinearLayout(this);
    languageRow.setGravity(Gravity.END);
    languageRow.addView(
        PanelViews.createLanguageButton(this),
        new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44)));
    p.addView(languageRow);
    t.setText(R.string.offline_title);
    t.setTextColor(0xFFFF6B6B);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
    t.setGravity(Gravity.CENTER);
    p.addView(t);
    offlineMessage = new TextView(this);
    offlineMessage.setTextColor(C_MUTED);
    offlineMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    offlineMessage.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    ap.topMargin = dpToPx(8);
    p.addView(offlineMessage, ap);
    signInButton = new Button(this);
    signInButton.setVisibility(View.GONE);
    p.addView(signInButton);
    TextView hint = new TextView(this);
    hint.setText(R.string.offline_hint);
    hint.setTextColor(C_MUTED);
    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    hint.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    hp.topMargin = dpToPx(10);
    p.addView(hint, hp);
    Button retry = new Button(this);
    retry.setText(R.string.offline_retry);
    retry.setOnClickListener(v -> {
      if (inSettings) retryLoad();
      else startRouting();
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dpToPx(20);
    p.addView(retry, lp);
    Button scan = new Button(this);
    // The tags let showOfflinePanel find these two buttons and hide them while settings are open.
    scan.setTag("scan");
    scan.setText(R.string.mode_choice_title);
    scan.setOnClickListener(v -> showOverviewAccount());
    LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    slp.topMargin = dpToPx(20);
    p.addView(scan, slp);
    Button changePanel = new Button(this);
    changePanel.setTag("change");
    changePanel.setText(R.string.offline_change);
    changePanel.setOnClickListener(v -> showSetupDialog());
    p.addView(changePanel);
    return p;
  }

  private void retryLoad() {
    if (inSettings) {
      startDiscovery();
      return;
    }
    if (panelUrl != null && !panelUrl.isEmpty()) {
      fallbackUsed = false;
      authAttempted = false;
      offlinePanel.setVisibility(View.GONE);
      webView.setVisibility(View.VISIBLE);
      webView.loadUrl(panelUrl);
      return;
    }
    showSetupDialog();
  }

  private void showLocalAccount() {
    showAccountPage(AccountPage.LOCAL);
  }

  private void showCloudAccount() {
    showAccountPage(AccountPage.CLOUD);
  }

  private void showTailscaleAccount() {
    showAccountPage(AccountPage.TAILSCALE);
  }

  private void openTailscaleApp(Intent launchIntent) {
    // Without a Tailscale launch intent the store page opens. A missing handler for either one
    // shows a toast.
    try {
      startActivity(launchIntent == null
          ? new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=com.tailscale.ipn"))
          : launchIntent);
    } catch (ActivityNotFoundException ignored) {
      Toast.makeText(this, LocaleHelper.translate(
          "Could not open Tailscale or the app store.",
          "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c Tailscale \u0438\u043b\u0438 \u043c\u0430\u0433\u0430\u0437\u0438\u043d \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0439."),
          Toast.LENGTH_LONG).show();
    }
  }

  private void promptTailnetAddress() {
    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    input.setHint("https://computer.tailnet.ts.net");
    String saved = ConnectionResolver.getPanelUrl(this);
    // Only a saved tailnet HTTPS address prefills the field.
    if (UrlChecks.isTailnetHttpsUrl(saved)) input.setText(saved);

    AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle(LocaleHelper.translate("Panel HTTPS address in Tailscale",
            "HTTPS-\u0430\u0434\u0440\u0435\u0441 \u043f\u0430\u043d\u0435\u043b\u0438 \u0432 Tailscale"))
        .setView(input)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(LocaleHelper.translate("Connect",
            "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u044c\u0441\u044f"), null)
        .create();
    dialog.show();
    // The listener is attached after show(), so invalid input keeps the dialog open with an error.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(v -> onTailnetAddressConfirm(input, dialog, v));
  }

  private void onTailnetAddressConfirm(EditText input, AlertDialog dialog, View view) {
    String url = input.getText().toString().trim();
    if (!url.contains("://")) url = "https://" + url;
    if (!url.endsWith("/")) url += "/";
    if (!UrlChecks.isTailnetHttpsUrl(url)) {
      input.setError(LocaleHelper.translate(
          "Enter the panel\u2019s HTTPS address ending in .ts.net",
          "\u0412\u0432\u0435\u0434\u0438\u0442\u0435 HTTPS-\u0430\u0434\u0440\u0435\u0441 \u043f\u0430\u043d\u0435\u043b\u0438 \u0441 \u043e\u043a\u043e\u043d\u0447\u0430\u043d\u0438\u0435\u043c .ts.net"));
      return;
    }
    dialog.dismiss();
    connectTailnetPanel(url);
  }

  private void connectTailnetPanel(String url) {
    sessionId++;
    routeFailed = false;
    activeTarget = null;
    removeMenuView();
    prefs.edit().remove(PREF_DIRECT_MODE).apply();
    applyPanelConnection(url, "", url, true);
    // Set after applyPanelConnection, which resets the flag on entry.
    skipNextLoad = true;
  }

  LanClient.PanelConnection getActiveTarget() {
    // Returns the target only while the shown page is on its origin, so callers do not act on a
    // target from an earlier page.
    return activeTarget != null
        && UrlChecks.originOf(activeTarget.endpoint).equals(
            UrlChecks.originOf(webView.getUrl())) ? activeTarget : null;
  }

  private void handleBack() {
    // From a sub-page Back goes to the overview. From the overview it goes to the remembered
    // parent menu. Otherwise it finishes when signed out everywhere, or routes again.
    if (accountPage != AccountPage.OVERVIEW) {
      showOverviewAccount();
      return;
    }
    if (!parentMenu.isEmpty()) {
      String menu = parentMenu;
      parentMenu = "";
      removeMenuView();
      if ("direct".equals(menu)) openDirectMode(true, settingsVpn);
      else openSection(menu);
      return;
    }
    if (!ConnectionResolver.hasAnyCredentials(this)
        && PanelSync.readSessionCookie(cloudBaseUrl()).isEmpty()) finish();
    else startRouting();
  }

  private void fullLogoutReset() {
    // Resets every in-memory route and settings flag, blanks the page, then removes all cookies.
    // cloudLoggingOut stays true until the wipe completes, so no route can start in between.
    if (logoutInProgress) return;
    logoutInProgress = true;
    cloudLoggingOut = true;
    sessionId++;
    stopDiscovery();
    navHandler.cancelPending();
    pendingCloudAction = "";
    authFlow.reset();
    activeTarget = null;
    panelStore.closePort();
    settingsReturnUrl = "";
    restoreMenu = "";
    parentMenu = "";
    settingsVpn = false;
    fromDirectSettings = false;
    inSettings = false;
    webView.stopLoading();
    removeMenuView();
    webView.loadUrl("about:blank");
    // The wipe continues in onCookiesRemovedForLogout only after the cookie removal completes.
    CookieManager.getInstance().removeAllCookies(value -> onCookiesRemovedForLogout(value));
  }

  private void openSection(String section) {
    // "dashboard" opens dashboard settings on the current page; "app" and "sections" both open the
    // settings menu; any other value does nothing.
    if ("dashboard".equals(section)) {
      openDashboardSettings(webView);
    } else if ("app".equals(section)) {
      showSettingsMenu();
    } else if ("sections".equals(section)) {
      showSettingsMenu();
    }
  }

  private void openDashboardSettings(WebView view) {
    // The page's fleetView dataset chooses between the basic and advanced dialog. The dialog is
    // built only if the same page is still shown when the answer arrives.
    String url = view.getUrl();
    view.evaluateJavascript("document.body.dataset.fleetView==='advanced'",
        advanced -> onFleetViewResult(url, view, advanced));
  }

  private void onFleetViewResult(String url, WebView view, String advanced) {
    if (!isFinishing() && !isDestroyed() && url != null && url.equals(view.getUrl())) {
      boolean ru = "ru".equals(appLanguage());
      dialogMenu = "dashboard";
      settingsDialog = PanelViews.createSettingsDialog(this, ru,
          "true".equals(advanced),
          new FleetViewListener(this, url, view), type -> openSettingsTool(type),
          () -> showDashboardAccount());
    }
  }

  /**
   * Empty callback for dialogs and intents that need no follow-up.
   */
  private static void doNothing() { }

  private void injectFirmwareAction(WebView view, String url, long deadline) {
    String host = pendingHost;
    LanClient.PanelConnection target = activeTarget;
    // Runs only while a rig is set, the page is still the same, and the pending host is the active
    // target's origin.
    if (target == null || host == null || !host.equals(UrlChecks.originOf(target.endpoint))
        || !url.equals(view.getUrl()) || firmwareRig.isEmpty()) return;
    String rig = firmwareRig;
    String identity = JSONObject.quote(activeTarget.identity);
    // "firmware-notes" runs the firmware script in "notes" mode, and every other tool that reaches
    // the firmware branch runs it in "update" mode.
    String mode = "firmware-notes".equals(panelTool) ? "notes" : "update";
    String script;
    if ("coin".equals(panelTool)) {
      // A Scanner with the \A delimiter reads the whole raw resource as one token, which is then
      // called with (identity, rig, language). A read failure shows the error dialog in its
      // not-found wording.
      try (InputStream input =
               getResources().openRawResource(R.raw.lan_coin_picker);
           Scanner scanner =
               new Scanner(input, "UTF-8").useDelimiter("\\A")) {
        script = scanner.next() + "(" + identity + "," + JSONObject.quote(rig) + ","
            + JSONObject.quote(appLanguage()) + ")";
      } catch (RuntimeException | IOException ignored) {
        showFirmwareError(false);
        return;
      }
    } else if ("rename".equals(panelTool)) {
      script = PanelScripts.loadPanelScript(
          view.getContext(), "renameRig", activeTarget.identity, rig);
    } else {
      script = PanelScripts.loadPanelScript(
          view.getContext(), "firmware", activeTarget.identity, rig, mode);
    }
    view.evaluateJavascript(script,
        value -> onFirmwareScriptResult(host, rig, url, view, deadline, value));
  }

  private void onFirmwareScriptResult(String host, String rig, String url, WebView view,
      long deadline, String value) {
    // The callback is dropped if the pending host, the rig or the page changed while the script
    // ran.
    if (!host.equals(pendingHost) || !rig.equals(firmwareRig) || !url.equals(view.getUrl())) return;
    // Results arrive JSON-quoted. "opened" ends the action, and "unavailable" or a passed deadline
    // shows the error. Anything else retries after 250 ms, so a 12 second deadline allows at most
    // about 48 further attempts.
    if ("\"opened\"".equals(value)) {
      pendingHost = null;
    } else if (!"\"unavailable\"".equals(value)
        && SystemClock.elapsedRealtime() < deadline) {
      // Retry until the panel reports a result or the deadline passes.
      view.postDelayed(() -> retryFirmwareAction(view, url, deadline), 250L);
    } else {
      showFirmwareError(false);
    }
  }

  private void retryFirmwareAction(WebView view, String url, long deadline) {
    injectFirmwareAction(view, url, deadline);
  }

  private void showFirmwareError(boolean offline) {
    pendingHost = null;
    // The message depends on panelTool and on whether the panel was unreachable: rename has its
    // own pair, coin has one message either way, and other tools use the firmware pair. Dismissing
    // the dialog closes settings.
    String firmware = offline
        ? LocaleHelper.translate("Open the primary Telmevio LAN panel and connect your phone to the same network to update firmware.",
            "\u0414\u043b\u044f \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u044f \u043f\u0440\u043e\u0448\u0438\u0432\u043a\u0438 \u043e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u0433\u043b\u0430\u0432\u043d\u0443\u044e LAN-\u043f\u0430\u043d\u0435\u043b\u044c Telmevio \u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u043a \u0442\u043e\u0439 \u0436\u0435 \u0441\u0435\u0442\u0438.")
        : LocaleHelper.translate("The primary LAN panel could not find this rig or does not support firmware updates.",
            "\u0413\u043b\u0430\u0432\u043d\u0430\u044f LAN-\u043f\u0430\u043d\u0435\u043b\u044c \u043d\u0435 \u043d\u0430\u0448\u043b\u0430 \u044d\u0442\u043e\u0442 \u0440\u0438\u0433 \u0438\u043b\u0438 \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435 \u043f\u0440\u043e\u0448\u0438\u0432\u043a\u0438.");
    String coin = "coin".equals(panelTool)
        ? LocaleHelper.translate("No LAN panel with this rig and coin profiles was found.",
            "\u0412 \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0435\u0442\u0438 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u0430 \u043f\u0430\u043d\u0435\u043b\u044c, \u043d\u0430 \u043a\u043e\u0442\u043e\u0440\u043e\u0439 \u0435\u0441\u0442\u044c \u044d\u0442\u043e\u0442 \u0440\u0438\u0433 \u0438 \u043f\u0440\u043e\u0444\u0438\u043b\u0438 \u043c\u043e\u043d\u0435\u0442.")
        : firmware;
    String message = "rename".equals(panelTool)
        ? offline
            ? LocaleHelper.translate("Connect to the primary Telmevio LAN panel to rename this rig.",
                "\u0414\u043b\u044f \u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u044f \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u0441\u044c \u043a \u0433\u043b\u0430\u0432\u043d\u043e\u0439 LAN-\u043f\u0430\u043d\u0435\u043b\u0438 Telmevio.")
            : LocaleHelper.translate("Renaming this rig is unavailable on the primary LAN panel.",
                "\u041d\u0430 \u0433\u043b\u0430\u0432\u043d\u043e\u0439 LAN-\u043f\u0430\u043d\u0435\u043b\u0438 \u043f\u0435\u0440\u0435\u0438\u043c\u0435\u043d\u043e\u0432\u0430\u043d\u0438\u0435 \u044d\u0442\u043e\u0439 \u0444\u0435\u0440\u043c\u044b \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u043e.")
        : coin;
    Dialog dialog = new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .create();
    dialog.setOnDismissListener(d -> onDialogDismissed(d));
    dialog.show();
  }

  private void checkDashboardLoaded(long generation, String url, WebView view, String value) {
    // A page with neither #grid nor #fleet-settings-button counts as failed and shows the offline
    // panel.
    if (generation != navGeneration || routeKey == null || !url.equals(view.getUrl())
        || authFlow.isStarted()) return;
    if (!"true".equals(value)) {
      showOfflinePanel();
      return;
    }
    // The same guarded runnable is posted after 500 ms and also handed to a WebViewDrawCallback
    // registered as the visual state callback for this generation.
    Runnable show = () -> onDashboardStable(generation, url, view);
    view.postDelayed(show, 500L);
    view.postVisualStateCallback(generation, new WebViewDrawCallback(this, view, show));
  }

  private void onDashboardStable(long generation, String url, WebView view) {
    // Every captured value is checked again, because the runnable may run well after the check
    // that scheduled it.
    if (generation != navGeneration || routeKey == null || !url.equals(view.getUrl())
        || authFlow.isStarted() || isDestroyed()) return;
    clearRouteState();
  }

  private void closeSettingsTool() {
    // With a farm section open, the page's closeTool script handles closing instead of the native
    // path.
    if (farmSection.isEmpty()) closeSettings();
    else webView.evaluateJavascript(PanelScripts.loadPanelScript(webView.getContext(), "closeTool"), null);
  }

  private void exitSettings() {
    closeSettings();
  }

  private void showOpenFailure() {
    Toast.makeText(this, "ru".equals(appLanguage())
        ? "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u043e\u043a\u043d\u043e \u043f\u0430\u043d\u0435\u043b\u0438."
        : "Could not open the panel window.",
        Toast.LENGTH_LONG).show();
    closeSettings();
  }

  private void closeSettings() {
    // Three exits. The account section returns to the overview. Settings shown in place on the
    // return page reopen the parent menu with no reload. Otherwise tool state and the store are
    // reset and the app returns to the direct screen or the saved panel.
    if (!inSettings && !fromDirectSettings) return;
    boolean leaveAccount = "account".equals(farmSection);
    inSettings = false;
    farmSection = "";
    if (leaveAccount) {
      settingsOpened = false;
      pendingHost = null;
      settingsReturnUrl = "";
      webViewGuard.closePort();
      showOverviewAccount();
      return;
    }
    // Settings opened in place on the return page go back to the menu they came from.
    boolean restored = settingsOpened && !fromDirectSettings
        && settingsReturnUrl.equals(webView.getUrl());
    settingsOpened = false;
    if (restored) {
      settingsReturnUrl = "";
      pendingHost = null;
      webViewGuard.closePort();
      String menu = parentMenu;
      parentMenu = "";
      openSection(menu);
      return;
    }
    // activeTarget is kept only when the return page is the current tailnet panel on the target's
    // own origin.
    if (activeTarget != null && (!isCurrentPanel(settingsReturnUrl)
        || !UrlChecks.originOf(activeTarget.endpoint).equals(UrlChecks.originOf(settingsReturnUrl)))) {
      activeTarget = null;
    }
    stopDiscovery();
    webViewGuard.closePort();
    pendingHost = null;
    String returnPage = settingsReturnUrl;
    settingsReturnUrl = "";
    panelTool = "";
    firmwareRig = "";
    panelStore.closePort();
    panelStore = new ConnectionStateStore(this);
    if (fromDirectSettings) {
      fromDirectSettings = false;
      openDirectMode("direct".equals(parentMenu), settingsVpn);
      return;
    }
    // Stored in restoreMenu so the menu reopens when the reloaded page finishes.
    restoreMenu = parentMenu;
    parentMenu = "";
    panelUrl = prefs.getString(PREF_PANEL_URL, "");
    secondaryPanelUrl = prefs.getString(PREF_PANEL_URL2, "");
    // The return page is reloaded only when it is a web page on the saved panel's origin.
    // Otherwise restoreState(null) routes from scratch.
    if (UrlChecks.isWebUrl(returnPage) && !"about:blank".equals(returnPage)
        && UrlChecks.originOf(panelUrl).equals(UrlChecks.originOf(returnPage))) {
      loadPanelPage(panelUrl, secondaryPanelUrl, returnPage);
    } else {
      restoreState(null);
    }
  }

  private void stopDiscovery() {
    if (discoveryThread != null) {
      discoveryThread.interrupt();
      discoveryThread = null;
    }
  }

  private void clearRouteState() {
    // Cancels the timeout, drops routeKey, hides the overlay and makes the WebView visible to
    // accessibility services again.
    mainHandler.removeCallbacks(routeTimeout);
    autoRouteNeeded = false;
    routeKey = null;
    loadingOverlay.setVisibility(View.GONE);
    webView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
  }

  private void showConnecting(String host, int textResource) {
    // The timeout is 30 seconds with no host (the first search) and 15 seconds with a host. A host
    // also makes the overlay wait for that origin's dashboard to render. The covered WebView is
    // hidden from accessibility services.
    autoRouteNeeded = false;
    mainHandler.removeCallbacks(routeTimeout);
    mainHandler.postDelayed(routeTimeout,
        host == null ? ROUTE_TIMEOUT_MS : RETRY_DELAY_MS);
    routeKey = host;
    loadingText.setText(textResource);
    loadingOverlay.setVisibility(View.VISIBLE);
    webView.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    menuButton.setVisibility(View.GONE);
  }

  private static void runOnCancel(Runnable runnable, DialogInterface dialog) { runnable.run(); }

  private static void runOnNegative(Runnable runnable, DialogInterface dialog, int which) { runnable.run(); }

  private void onDialogDismissed(DialogInterface dialog) { closeSettings(); }

  private int dpToPx(int dp) {
    // Truncates toward zero: 44 dp at density 2.75 gives 121 px.
    return (int) (dp * getResources().getDisplayMetrics().density);
  }

  private void abandonRoute() {
    // Bumping both counters drops running probes and page checks. authAttempted blocks any further
    // prompt for this connection before loading stops and the offline panel shows.
    sessionId++;
    navGeneration++;
    authAttempted = true;
    authFlow.reset();
    webView.stopLoading();
    showOfflinePanel();
  }

  private void onSetupNegative(DialogInterface dialog, int which) {
    // With no saved panel, closing the setup dialog lands on the account overview instead of an
    // empty screen.
    if (panelUrl == null || panelUrl.isEmpty()) showOverviewAccount();
  }

  private void onSetupCancel(DialogInterface dialog) {
    if (panelUrl == null || panelUrl.isEmpty()) showOverviewAccount();
  }

  private void onPrefChanged(SharedPreferences p, String key) {
    // Only the alerts key is pushed to the page; other preference changes are ignored.
    if ("alerts".equals(key)) pushInAppDeliveryState(webView);
  }

  private void pushInAppDeliveryState(WebView view) {
    if (view == null) return;
    String url = view.getUrl();
    String origin = UrlChecks.originOf(url);
    // Only pages on the cloud, current tailnet panel or active target origin receive the delivery
    // flag.
    if (!cloudBaseUrl().equals(origin) && !isCurrentPanel(url)
        && (activeTarget == null || !UrlChecks.originOf(activeTarget.endpoint).equals(origin))) return;
    view.evaluateJavascript("typeof setInAppDeliveryState==='function' && "
        + "setInAppDeliveryState(" + PanelViews.isServiceEnabled(this) + ")", null);
  }

  private String appLanguage() {
    return LocaleHelper.getSavedLanguage(this);
  }

  private void showAppAccount() {
    parentMenu = "app";
    showOverviewAccount();
  }

  private void showDashboardAccount() {
    parentMenu = "dashboard";
    showOverviewAccount();
  }

  private void openSettingsTool(String type) {
    // "general" opens native general settings. Other sections are built into the current settings
    // dialog, and GPU voltage changes go back to the page the section was opened from.
    if ("general".equals(type)) {
      BaseActivity.showGeneralSettings(this, "ru".equals(appLanguage()));
      return;
    }
    String url = webView.getUrl();
    new FarmSettingsBridge(this, "ru".equals(appLanguage()), isOnCloudHost(),
        UrlChecks.isTailnetUrl(UrlChecks.originOf(url)), null)
        .buildSectionView(settingsDialog, type, null, mode -> pushGpuVoltage(url, mode));
  }

  private void openPanelTool(String type, String rigKey) {
    // With no tool and no farm section, the settings menu opens instead.
    if ((type == null || type.isEmpty()) && farmSection.isEmpty()) {
      showSettingsMenu();
      return;
    }
    // The return page is captured only on the first entry into settings, and only for a real web
    // page.
    if (!inSettings && !fromDirectSettings && settingsReturnUrl.isEmpty()) {
      String current = webView.getUrl();
      if (current != null && UrlChecks.isWebUrl(current) && !"about:blank".equals(current)) {
        settingsReturnUrl = current;
      }
    }
    // A rig key must be "rig:" followed by exactly 32 lowercase hex digits. A key with an
    // uppercase digit, or a key for any other tool type, leaves firmwareRig empty.
    if (("rename".equals(type) || "coin".equals(type)
            || "firmware".equals(type) || "firmware-notes".equals(type))
        && rigKey != null && rigKey.matches("rig:[0-9a-f]{32}")) {
      firmwareRig = rigKey;
    } else firmwareRig = "";
    // panelTool keeps only rig tools with a valid key, pools and coins. For example "rename"
    // without a rig key ends as "".
    panelTool = !firmwareRig.isEmpty() || "pools".equals(type)
        || "coins".equals(type) ? type : "";
    inSettings = true;
    menuButton.setVisibility(View.GONE);
    String page = webView.getUrl();
    String origin = UrlChecks.originOf(page);
    // Without a farm section, or with no page loaded, the tool always goes through primary-panel
    // discovery.
    if (farmSection.isEmpty() || page == null) { startDiscovery(); return; }
    // Opening in place needs the current tailnet panel, the active target's origin, or the cloud
    // /cloud page. Anything else goes through discovery.
    if (!isCurrentPanel(page)
        && (activeTarget == null
            || !origin.equals(UrlChecks.originOf(activeTarget.endpoint)))
        && (!cloudBaseUrl().equals(origin)
            || !"/cloud".equals(Uri.parse(page).getPath()))) {
      startDiscovery();
      return;
    }
    settingsOpened = page.equals(settingsReturnUrl);
    webViewGuard.watchPanel(webView, page, "m-settings",
        () -> exitSettings(), () -> showOpenFailure());
    webView.evaluateJavascript(buildFleetSettingsScript(), value -> onFleetSettingsResult(page, value));
  }

  private void onFleetSettingsResult(String page, String value) {
    // If the page had no settings function to call, the watch is dropped and discovery takes over.
    if (inSettings && page.equals(webView.getUrl()) && !"true".equals(value)) {
      webViewGuard.closePort();
      settingsOpened = false;
      startDiscovery();
    }
  }

  private void pushGpuVoltage(String url, String mode) {
    // The mode is applied only if the page that opened the section is still shown.
    if (url == null || !url.equals(webView.getUrl())) return;
    webView.evaluateJavascript("typeof setGpuVoltageDisplay==='function' && "
        + "setGpuVoltageDisplay(" + JSONObject.quote(mode) + ")", null);
  }

  private void applyPageLanguage(String value) {
    // The value arrives JSON-quoted, so "\"ru\"" becomes "ru". A new supported language is stored
    // as panel_lang. The activity recreates only when app_lang is "panel" (also the default) and
    // the language differs from the one in use.
    String code = value == null ? "" : value.replace("\"", "").trim();
    if (!LocaleHelper.isSupportedLanguage(code)) return;
    String saved = appLanguage();
    if (code.equals(prefs.getString("panel_lang", ""))) return;
    prefs.edit().putString("panel_lang", code).apply();
    if ("panel".equals(prefs.getString("app_lang", "panel"))
        && !code.equals(saved)) recreate();
  }

  private void setAppLanguage(String language) {
    prefs.edit().putString("app_lang", language).apply();
    recreate();
  }

  private void showSettingsMenu() {
    boolean ru = "ru".equals(appLanguage());
    LinearLayout wrap = PanelViews.createPaddedLayout(this);
    PanelViews.PanelDialog dialog = new PanelViews.PanelDialog(this, MainActivity::doNothing);
    PanelViews.addSettingsHeader(this, wrap, ru, dialog::dismiss);
    PanelViews.addAccountRow(this, wrap, ru, dialog::dismiss, this::showAppAccount);
    PanelViews.addSectionRows(this, wrap, ru, this::openSettingsTool);
    wrap.addView(PanelViews.createButton(this,
        LocaleHelper.translate("Close", "\u0417\u0430\u043a\u0440\u044b\u0442\u044c"), false, dialog::dismiss));
    // "app" is what onSaveInstanceState stores as restore_menu while this dialog is showing.
    dialogMenu = "app";
    settingsDialog = dialog;
    dialog.showContent(wrap);
  }

  private void showSettingsTool() {
    showSettingsMenu();
  }

  private void showOverviewAccount() {
    showAccountPage(AccountPage.OVERVIEW);
  }

  private void showDirectSettings() {
    openDirectMode(false, false);
  }

  private void openDirectMode(boolean settingsMenu, boolean vpn) {
    openDirectMode(settingsMenu, vpn, false);
  }

  private void openDirectMode(boolean settingsMenu, boolean vpn, boolean createLocalAccount) {
    // Clears the overlay and menus, records direct mode, blanks the WebView and closes the store
    // port, then starts DirectRigActivity; its answer arrives in onActivityResult.
    clearRouteState();
    parentMenu = "";
    restoreMenu = "";
    prefs.edit().putString(PREF_DIRECT_MODE, vpn ? "vpn" : "lan").apply();
    webView.stopLoading();
    panelStore.closePort();
    webView.loadUrl("about:blank");
    startActivityForResult(new Intent(this, DirectRigActivity.class)
        .putExtra("lang", appLanguage())
        .putExtra("settings_menu", settingsMenu)
        .putExtra("vpn", vpn)
        .putExtra("create_local_account", createLocalAccount), REQ_DIRECT);
  }

  private void addSectionLabel(LinearLayout layout, String text) {
    TextView label = PanelViews.createLabel(this, text, 14, PanelViews.colorTextMuted);
    label.setPadding(0, dpToPx(20), 0, dpToPx(8));
    layout.addView(label);
  }

  private void showAccountPage(AccountPage page) {
    // Each call rebuilds the whole page from the current sign-in, cookie and tunnel state and
    // replaces the previous scroll view. sessionId is bumped, so any route in flight is dropped.
    clearRouteState();
    routeFailed = false;
    accountPage = page;
    boolean ru = "ru".equals(appLanguage());
    boolean localSignedIn = ConnectionResolver.hasAnyCredentials(this);
    boolean cloudSignedIn = !PanelSync.readSessionCookie(cloudBaseUrl()).isEmpty();
    boolean tailscaleOn = new LanClient(this, true).isTailscaleActive(TAILSCALE_PACKAGE);
    tailscaleConnected = tailscaleOn;
    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(TAILSCALE_PACKAGE);
    String tailscaleState = tailscaleOn
        ? LocaleHelper.translate("Connected",
            "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u043e")
        : LocaleHelper.translate("Disconnected",
            "\u041e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u043e");
    String signedIn = LocaleHelper.translate("Signed in",
        "\u0412\u0445\u043e\u0434 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d");
    String signedOut = LocaleHelper.translate("Signed out",
        "\u0412\u0445\u043e\u0434 \u043d\u0435 \u0432\u044b\u043f\u043e\u043b\u043d\u0435\u043d");
    String localAccount = LocaleHelper.translate("Local account",
        "\u041b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0439 \u0430\u043a\u043a\u0430\u0443\u043d\u0442");
    LinearLayout layout = PanelViews.createPaddedLayout(this);
    PanelViews.addBrandBar(this, layout);
    sessionId++;
    switch (page) {
      case OVERVIEW: {
        layout.addView(PanelViews.createLabel(this,
            LocaleHelper.translate("Account and connections",
                "\u0410\u043a\u043a\u0430\u0443\u043d\u0442 \u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f"),
            26, PanelViews.colorText));
        addSectionLabel(layout,
            LocaleHelper.translate("Primary account",
                "\u041e\u0441\u043d\u043e\u0432\u043d\u043e\u0439 \u0430\u043a\u043a\u0430\u0443\u043d\u0442"));
        layout.addView(PanelViews.createMenuTile(this, R.drawable.ic_access_local, localAccount,
            localSignedIn ? signedIn : signedOut, localSignedIn, true, () -> showLocalAccount()));
        addSectionLabel(layout,
            LocaleHelper.translate("Optional connections",
                "\u0414\u043e\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c\u043d\u044b\u0435 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f"));
        ViewGroup row = new LinearLayout(this);
        ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        params.setMarginEnd(dpToPx(8));
        row.addView(PanelViews.createMenuTile(this, R.drawable.ic_access_tailscale, "Tailscale",
            tailscaleState, tailscaleOn, false, () -> showTailscaleAccount()), params);
        row.addView(PanelViews.createMenuTile(this, R.drawable.ic_access_cloud, "Cloud",
            cloudSignedIn ? signedIn : signedOut, cloudSignedIn, false, () -> showCloudAccount()),
            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
        layout.addView(row);
        break;
      }
      case LOCAL: {
        layout.addView(PanelViews.createLabel(this, localAccount, 26, PanelViews.colorText));
        layout.addView(PanelViews.createLabel(this,
            !localSignedIn
                ? LocaleHelper.translate("Connect to the farm\u2019s local network to sign in.",
                    "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u0441\u044c \u043a \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0435\u0442\u0438 \u0444\u0435\u0440\u043c\u044b \u0434\u043b\u044f \u0432\u0445\u043e\u0434\u0430.")
                : signedIn, 15, PanelViews.colorTextMuted));
        if (localSignedIn) {
          layout.addView(PanelViews.createButton(this,
              LocaleHelper.translate("Sign out on this phone",
                  "\u0412\u044b\u0439\u0442\u0438 \u043d\u0430 \u044d\u0442\u043e\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435"),
              false, () -> requestSignOut(ru, cloudSignedIn)));
          break;
        }
        layout.addView(PanelViews.createButton(this,
            LocaleHelper.translate("Sign in to LAN", "\u0412\u043e\u0439\u0442\u0438 \u0432 LAN"), true,
            () -> signInToLan()));
        layout.addView(PanelViews.createButton(this,
            LocaleHelper.translate("Create local account",
                "\u0421\u043e\u0437\u0434\u0430\u0442\u044c \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u044b\u0439 \u0430\u043a\u043a\u0430\u0443\u043d\u0442"),
            false, () -> createLocalAccount()));
        break;
      }
      case CLOUD: {
        layout.addView(PanelViews.createLabel(this, "TELMEVIO Cloud", 26, PanelViews.colorText));
        layout.addView(PanelViews.createLabel(this,
            !cloudSignedIn
                ? LocaleHelper.translate("Sign in to access your rigs through Cloud.",
                    "\u0412\u043e\u0439\u0434\u0438\u0442\u0435 \u0434\u043b\u044f \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0444\u0435\u0440\u043c\u0430\u043c \u0447\u0435\u0440\u0435\u0437 Cloud.")
                : signedIn, 15, PanelViews.colorTextMuted));
        boolean russia = CloudRegion.RU_BASE_URL.equals(cloudBaseUrl());
        String region = russia
            ? LocaleHelper.translate("Russia", "\u0420\u043e\u0441\u0441\u0438\u044f")
            : LocaleHelper.translate("United States", "\u0421\u0428\u0410");
        layout.addView(PanelViews.createButton(this,
            LocaleHelper.translate("Cloud region \u00b7 ",
                "\u0420\u0435\u0433\u0438\u043e\u043d Cloud \u00b7 ") + region,
            false, () -> showRegionDialog(russia)));
        if (cloudSignedIn) {
          layout.addView(PanelViews.createButton(this,
              LocaleHelper.translate("Sign out of Cloud", "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 Cloud"), false,
              () -> logoutCloud()));
          break;
        }
        layout.addView(PanelViews.createButton(this,
            LocaleHelper.translate("Continue with Google",
                "\u0412\u043e\u0439\u0442\u0438 \u0447\u0435\u0440\u0435\u0437 Google"), true,
            () -> signInGoogle()));
        layout.addView(PanelViews.createButton(this,
            LocaleHelper.translate("Continue with Telegram",
                "\u0412\u043e\u0439\u0442\u0438 \u0447\u0435\u0440\u0435\u0437 Telegram"), false,
            () -> signInTelegram()));
        break;
      }
      case TAILSCALE: {
        layout.addView(PanelViews.createLabel(this, "Tailscale", 26, PanelViews.colorText));
        String tunnel = tailscaleOn
            ? LocaleHelper.translate("Tunnel on",
                "\u0422\u0443\u043d\u043d\u0435\u043b\u044c \u0432\u043a\u043b\u044e\u0447\u0451\u043d")
            : LocaleHelper.translate("Tunnel off",
                "\u0422\u0443\u043d\u043d\u0435\u043b\u044c \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d");
        layout.addView(PanelViews.createLabel(this, tunnel, 15,
        tailscaleOn ? PanelViews.colorAccent : PanelViews.colorTextMuted));
        layout.addView(PanelViews.createLabel(this,
            LocaleHelper.translate("Sign in or out in the Tailscale app. Use the same Tailscale network on your phone and panel.",
                "\u0412\u0445\u043e\u0434 \u0438 \u0432\u044b\u0445\u043e\u0434 \u0438\u0437 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430 \u0432\u044b\u043f\u043e\u043b\u043d\u044f\u044e\u0442\u0441\u044f \u0432 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0438 Tailscale. \u0422\u0435\u043b\u0435\u0444\u043e\u043d \u0438 \u043f\u0430\u043d\u0435\u043b\u044c \u0434\u043e\u043b\u0436\u043d\u044b \u0431\u044b\u0442\u044c \u0432 \u043e\u0434\u043d\u043e\u0439 \u0441\u0435\u0442\u0438 Tailscale."),
            14, PanelViews.colorTextMuted));
        layout.addView(PanelViews.createButton(this,
            LocaleHelper.translate("Enter panel address",
                "\u0423\u043a\u0430\u0437\u0430\u0442\u044c \u0430\u0434\u0440\u0435\u0441 \u043f\u0430\u043d\u0435\u043b\u0438"),
            false, () -> promptTailnetAddress()));
        String openText = launchIntent == null
            ? LocaleHelper.translate("Install Tailscale",
                "\u0423\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c Tailscale")
            : LocaleHelper.translate("Open Tailscale",
                "\u041e\u0442\u043a\u0440\u044b\u0442\u044c Tailscale");
        layout.addView(PanelViews.createButton(this, openText, true, () -> openTailscaleApp(launchIntent)));
        break;
      }
      default:
        break;
    }
    // Back is shown everywhere except an overview with no sign-in and no parent menu.
    if (page != AccountPage.OVERVIEW || localSignedIn || cloudSignedIn || !parentMenu.isEmpty()) {
      layout.addView(PanelViews.createButton(this,
          LocaleHelper.translate("Back", "\u041d\u0430\u0437\u0430\u0434"), false, () -> handleBack()));
    }
    if (menuScroll != null) rootLayout.removeView(menuScroll);
    menuButton.setVisibility(View.GONE);
    menuScroll = new ScrollView(this);
    menuScroll.setFillViewport(true);
    menuScroll.setBackground(PanelViews.createBackgroundGradient(this));
    menuScroll.setClickable(true);
    menuScroll.addView(layout);
    rootLayout.addView(menuScroll, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private void removeMenuView() {
    // Once the account page is gone, the gear reappears unless settings are open.
    if (menuScroll != null) {
      rootLayout.removeView(menuScroll);
      menuScroll = null;
      menuButton.setVisibility(inSettings ? View.GONE : View.VISIBLE);
    }
  }

  private void showRegionDialog(boolean russia) {
    // Index 0 is the United States and index 1 is Russia; the current region is preselected.
    new AlertDialog.Builder(this)
        .setTitle(LocaleHelper.translate("Cloud region", "\u0420\u0435\u0433\u0438\u043e\u043d Cloud"))
        .setSingleChoiceItems(new String[]{
            LocaleHelper.translate("United States", "\u0421\u0428\u0410"),
            LocaleHelper.translate("Russia", "\u0420\u043e\u0441\u0441\u0438\u044f")},
            russia ? 1 : 0, (dialog, which) -> onRegionSelected(russia, dialog, which))
        .setNegativeButton(android.R.string.cancel, null).show();
  }

  private void onRegionSelected(boolean russia, DialogInterface dialog, int which) {
    dialog.dismiss();
    // Picking the current region does nothing. A change saves "ru" or "us", bumps the monitor's
    // account generation and redraws the Cloud page.
    if ((which == 1) == russia) return;
    navHandler.cancelPending();
    prefs.edit().putString("cloud_region", which == 1 ? "ru" : "us").apply();
    FleetMonitorJob.bumpAccountGeneration(this);
    showAccountPage(AccountPage.CLOUD);
  }

  private void requestSignOut(boolean ru, boolean cloud) {
    confirmSignOut(ru, cloud);
  }

  private void confirmSignOut(boolean ru, boolean cloud) {
    new AlertDialog.Builder(this)
        .setTitle(LocaleHelper.translate("Sign out?",
            "\u0412\u044b\u0439\u0442\u0438 \u0438\u0437 \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430?"))
        .setMessage((cloud ? LocaleHelper.translate(
            "This signs you out of LAN and Cloud on this phone. ",
            "\u0412\u044b \u0432\u044b\u0439\u0434\u0435\u0442\u0435 \u0438\u0437 LAN \u0438 Cloud \u043d\u0430 \u044d\u0442\u043e\u043c \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0435. ") : "")
            + LocaleHelper.translate(
                "To reconnect your local account, you\u2019ll need to be on the farm\u2019s local network.",
                "\u0414\u043b\u044f \u043f\u043e\u0432\u0442\u043e\u0440\u043d\u043e\u0433\u043e \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u044f \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0433\u043e \u0430\u043a\u043a\u0430\u0443\u043d\u0442\u0430 \u043f\u043e\u043d\u0430\u0434\u043e\u0431\u0438\u0442\u0441\u044f \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u0430\u044f \u0441\u0435\u0442\u044c \u0444\u0435\u0440\u043c\u044b."))
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(LocaleHelper.translate("Sign out", "\u0412\u044b\u0439\u0442\u0438"),
            (dialog, whichButton) -> onSignOutConfirmed(dialog, whichButton)).show();
  }

  private void onSignOutConfirmed(DialogInterface dialog, int which) {
    fullLogout();
  }

  private void onLogoutPageLoaded() {
    // Reached from page finish, error, HTTP error or the timeout. A pending full logout continues
    // into the wipe. Otherwise a session cookie that survived is expired locally with Max-Age=0
    // before finishing.
    mainHandler.removeCallbacks(cloudLogoutTimeout);
    if (fullLogoutPending) {
      fullLogoutReset();
      return;
    }
    if (!cloudLoggingOut) return;
    cloudLoggingOut = false;
    if (!PanelSync.readSessionCookie(cloudBaseUrl()).isEmpty()) {
      webView.stopLoading();
      // The server did not clear the session; expire the cookie locally.
      CookieManager.getInstance().setCookie(cloudOriginUrl(),
          "telmevio_sess=; Path=/; HttpOnly; Secure; Max-Age=0", value -> onSessionCookieCleared(value));
    } else {
      finishCloudLogout();
    }
  }

  private void onSessionCookieCleared(Boolean value) {
    if (!isDestroyed() && !isFinishing()) finishCloudLogout();
  }

  private void finishCloudLogout() {
    // A cookie that is still present gives a retry toast. Either way the Cloud page shows, and a
    // dashboard parent becomes "app" on success.
    if (PanelSync.readSessionCookie(cloudBaseUrl()).isEmpty()) {
      webView.clearHistory();
      CookieManager.getInstance().flush();
      FleetMonitorJob.refreshScope(this);
      if ("dashboard".equals(parentMenu)) parentMenu = "app";
    } else Toast.makeText(this, "ru".equals(appLanguage())
        ? "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435 \u0438 \u043f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u0432\u044b\u0445\u043e\u0434."
        : "Check your connection and try signing out again.",
        Toast.LENGTH_LONG).show();
    showAccountPage(AccountPage.CLOUD);
  }

  private void runDashboardProbe() {
    // Captures the session, page and cookie, so the result is applied only if none of them changed
    // while the thread ran.
    probeRunning = true;
    int session = sessionId;
    String url = webView.getUrl();
    String cookie = PanelSync.readSessionCookie(cloudBaseUrl());
    new Thread(() -> dashboardProbeThread(session, cookie, url), "TELMEVIO-dashboard-probe").start();
  }

  private void dashboardProbeThread(int session, String cookie, String url) {
    ConnectionResolver decision = ConnectionResolver.resolve(this);
    runOnUiThread(() -> onDashboardProbe(session, cookie, url, decision));
  }

  private void onDashboardProbe(int session, String cookie, String url, ConnectionResolver decision) {
    probeRunning = false;
    // Stale or unchanged results are dropped: a tailnet login need, no route unless a tailnet
    // panel is shown with a cloud cookie, or the same tailnet panel already loaded.
    if (session != sessionId || !isDashboardReady()
        || !cookie.equals(PanelSync.readSessionCookie(cloudBaseUrl())) || !url.equals(webView.getUrl())) return;
    ConnectionResolver.ConnectionMode mode = decision.mode;
    if (mode == ConnectionResolver.ConnectionMode.TAIL_LOGIN) return;
    if (mode == ConnectionResolver.ConnectionMode.NONE && (!UrlChecks.isTailnetUrl(panelUrl) || cookie.isEmpty())) return;
    if (decision.mode == ConnectionResolver.ConnectionMode.TAIL_PANEL
        && UrlChecks.originOf(decision.panelUrl).equals(UrlChecks.originOf(panelUrl))) return;
    // Reroute only while the user is not in the middle of editing something.
    webView.evaluateJavascript("!document.querySelector('dialog[open],.backdrop.show,.modal.show,input:focus,textarea:focus,select:focus') && !(typeof settingsDirty!=='undefined' && settingsDirty)",
        value -> onProbeIdleCheck(session, url, cookie, decision, value));
  }

  private void onProbeIdleCheck(int session, String url, String cookie, ConnectionResolver decision,
      String value) {
    // A visible offline panel counts as idle even when the page check failed.
    if (("true".equals(value) || offlinePanel.getVisibility() == View.VISIBLE)
        && session == sessionId && isDashboardReady() && url.equals(webView.getUrl())
        && cookie.equals(PanelSync.readSessionCookie(cloudBaseUrl()))) {
      routeByNetworkState(decision);
    }
  }

  private boolean isDashboardReady() {
    // Ready means nothing covers the page and it is either the saved tailnet panel or the
    // signed-in cloud /cloud page, with or without a trailing slash.
    if (resumed && hasWindowFocus() && !isFinishing() && !isDestroyed() && !inSettings
        && !loadingOverlay.isShown() && !cloudLoggingOut && !authFlow.isStarted()
        && menuScroll == null && childWindow == null && pendingCloudAction.isEmpty() && webView != null) {
      Dialog dialog = settingsDialog;
      if (dialog == null || !dialog.isShowing()) {
        String url = webView.getUrl();
        if (UrlChecks.isTailnetUrl(panelUrl)
            && UrlChecks.originOf(panelUrl).equals(UrlChecks.originOf(url))) {
          return true;
        }
        return url != null && cloudBaseUrl().equals(UrlChecks.originOf(url))
            && ("/cloud".equals(Uri.parse(url).getPath()) || "/cloud/".equals(Uri.parse(url).getPath()))
            && !PanelSync.readSessionCookie(cloudBaseUrl()).isEmpty();
      }
    }
    return false;
  }

  private void syncEndpointFromConfig(String url) {
    // When a starting page is the store's configured endpoint (same origin and path), the saved
    // URLs are updated to match the store and fallback resets. Settings sessions and unconfigured
    // stores are skipped, and errors are ignored.
    if (inSettings) return;
    try {
      JSONObject state = panelStore.getState();
      if ("unconfigured".equals(state.getString("mode"))) return;
      String endpoint = state.getString("endpoint");
      Uri page = Uri.parse(url);
      Uri saved = Uri.parse(endpoint);
      if (UrlChecks.originOf(url).equals(UrlChecks.originOf(endpoint))
          && page.getPath().equals(saved.getPath())) {
        String[] endpoints = panelStore.resolveEndpoints(panelUrl, secondaryPanelUrl);
        if (!endpoint.equals(panelUrl) || !endpoints[1].equals(secondaryPanelUrl)) {
          panelUrl = endpoint;
          secondaryPanelUrl = endpoints[1];
          fallbackUsed = false;
          prefs.edit().putString(PREF_PANEL_URL, panelUrl)
              .putString(PREF_PANEL_URL2, secondaryPanelUrl).apply();
        }
      }
    } catch (Exception ignored) { }
  }

  private void goBackOrExit() {
    // Walks back from the current entry to the nearest web page other than about:blank. History
    // [panel, about:blank, current] at index 2 jumps by -2. With no such page, the task goes to
    // the background.
    if (webView != null) {
      WebBackForwardList history = webView.copyBackForwardList();
      int current = history.getCurrentIndex();
      for (int index = current - 1; index >= 0; index--) {
        WebHistoryItem item = history.getItemAtIndex(index);
        String url = item == null ? null : item.getUrl();
        if (UrlChecks.isWebUrl(url) && !"about:blank".equals(url)) {
          webView.goBackOrForward(index - current);
          return;
        }
      }
    }
    moveTaskToBack(true);
  }

  private void startDiscovery() {
    // Settings opened on the current tailnet panel page with no tool reload the return page with
    // pendingHost set, so the fleet script runs there. Otherwise a cancellable dialog shows while
    // a thread looks for the primary panel.
    if (discoveryThread != null) return;
    if (!fromDirectSettings && panelTool.isEmpty() && isCurrentPanel(settingsReturnUrl)
        && isCurrentPanel(webView.getUrl())) {
      pendingHost = UrlChecks.originOf(settingsReturnUrl);
      fleetId = "";
      loadPanelPage(currentPanelUrl(), "", settingsReturnUrl);
      return;
    }
    String message = !farmSection.isEmpty()
        ? LocaleHelper.translate("Fetching farm settings\u2026",
            "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0435\u043a \u0444\u0435\u0440\u043c\u2026")
        : LocaleHelper.translate("Finding the primary panel on your network\u2026",
            "\u041f\u043e\u0438\u0441\u043a \u0433\u043b\u0430\u0432\u043d\u043e\u0439 \u043f\u0430\u043d\u0435\u043b\u0438 \u0432 \u043b\u043e\u043a\u0430\u043b\u044c\u043d\u043e\u0439 \u0441\u0435\u0442\u0438\u2026");
    AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message)
        .setNegativeButton(android.R.string.cancel, (d, which) -> onDiscoveryCancel(d, which))
        .setOnCancelListener(d -> onDialogDismissed(d)).show();
    String coinRig = "coin".equals(panelTool) ? firmwareRig : "";
    discoveryThread = new Thread(() -> discoverPrimaryPanel(coinRig, dialog), "telmevio-primary-discovery");
    discoveryThread.start();
  }

  private void discoverPrimaryPanel(String coinRig, AlertDialog dialog) {
    // Background thread. It needs the owner password, reads the saved identity from the owner-hash
    // store, tries LAN then Tailscale, and keeps the first candidate that verifies. If interrupted
    // between attempts it returns without posting a result.
    String fleetIdentity = "";
    LanClient.PanelConnection found = null;
    try {
      JSONObject owner = new CredentialStore(this, "telmevio-owner-credentials")
          .loadCredentials("https://owner.telmevio.invalid");
      if (owner != null && !owner.optString("pass").isEmpty()) {
        String pass = owner.getString("pass");
        String identity = new ConnectionStateStore(this,
            "telmevio-primary-" + LanClient.hashOwnerSecret(pass)).getState().optString("identity", "");
        // The identity is kept only when it is "panel:" followed by 32 lowercase hex digits.
        if (identity.matches("panel:[0-9a-f]{32}")) fleetIdentity = identity;
        // Try the local network first, then Tailscale.
        for (boolean tailnet : new boolean[]{false, true}) {
          if (Thread.currentThread().isInterrupted()) return;
          try {
            LanClient client = new LanClient(this, tailnet);
            LanClient.PanelConnection candidate = client.findPrimaryPanel(pass, coinRig);
            if (candidate != null && client.verify(candidate)) found = candidate;
            if (found != null) break;
          } catch (Exception ignored) { }
        }
      }
    } catch (Exception ignored) { }
    Thread thread = Thread.currentThread();
    String identity = fleetIdentity;
    LanClient.PanelConnection target = found;
    runOnUiThread(() -> onDiscoveryDone(thread, dialog, identity, target, coinRig));
  }

  private void onDiscoveryDone(Thread thread, AlertDialog dialog, String identity,
      LanClient.PanelConnection target, String coinRig) {
    // The result is stale when another discovery replaced this thread or stopDiscovery cleared it.
    // No target falls back to cloud.
    if (isFinishing() || isDestroyed() || discoveryThread != thread) return;
    discoveryThread = null;
    dialog.dismiss();
    fleetId = identity;
    if (target == null) {
      resetToCloud();
      return;
    }
    try {
      // Store names are derived from the target: "telmevio-primary-<ownerHash>" for panel settings
      // and "telmevio-coin-<ownerHash>-<identity>" for the coin tool.
      String storeName = coinRig.isEmpty()
          ? "telmevio-primary-" + target.ownerHash
          : "telmevio-coin-" + target.ownerHash + "-" + target.identity;
      ConnectionStateStore store = new ConnectionStateStore(this, storeName);
      JSONObject state = panelStore.getState();
      // Commands still pending on the old store pin the switch: only the same endpoint and
      // identity may continue, reusing the old store. Any other target throws, and settings close
      // with a toast.
      if (state.getJSONArray("pending").length() > 0) {
        if (!target.endpoint.equals(state.optString("endpoint"))
            || !target.identity.equals(state.optString("identity"))) {
          throw new IllegalStateException("Unresolved commands on the previous panel");
        }
        store = panelStore;
      }
      store.bindPanel(target);
      // The old store's port is closed before it is replaced. When it is kept for pending
      // commands, the same store is bound again and then its port is closed.
      panelStore.closePort();
      panelStore = store;
    } catch (Exception e) {
      Toast.makeText(this,
          LocaleHelper.translate("Could not switch panels. Check unresolved commands.",
              "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0435\u0440\u0435\u043a\u043b\u044e\u0447\u0438\u0442\u044c \u043f\u0430\u043d\u0435\u043b\u044c. \u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043d\u0435\u0437\u0430\u0432\u0435\u0440\u0448\u0451\u043d\u043d\u044b\u0435 \u043a\u043e\u043c\u0430\u043d\u0434\u044b."),
          Toast.LENGTH_LONG).show();
      closeSettings();
      return;
    }
    activeTarget = target;
    fleetId = target.identity;
    // pendingHost makes onPageFinished inject the settings action once the target's page loads.
    pendingHost = UrlChecks.originOf(target.endpoint);
    removeMenuView();
    loadPanelPage(target.endpoint, "", target.endpoint);
  }

  private void promptPanelToken() {
    if (!isOnCloudHost()) {
      Toast.makeText(this, R.string.token_need_cloud, Toast.LENGTH_LONG).show();
      startCloudSetup();
      return;
    }
    LinearLayout wrap = new LinearLayout(this);
    wrap.setOrientation(LinearLayout.VERTICAL);
    wrap.setPadding(dpToPx(20), dpToPx(8), dpToPx(20), 0);
    TextView hint = new TextView(this);
    hint.setText(R.string.token_hint);
    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    hint.setTextColor(C_MUTED);
    wrap.addView(hint);
    EditText tokenInput = new EditText(this);
    tokenInput.setHint(R.string.token_ph);
    tokenInput.setSingleLine(true);
    tokenInput.setInputType(InputType.TYPE_CLASS_TEXT);
    tokenInput.setTextColor(0xFFFFFFFF);
    wrap.addView(tokenInput);
    new AlertDialog.Builder(this).setTitle(R.string.token_title).setView(wrap)
        .setPositiveButton(R.string.token_bind, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            String token = tokenInput.getText().toString().trim();
            if (token.length() < 16) {
              Toast.makeText(MainActivity.this, R.string.token_short, Toast.LENGTH_LONG).show();
              return;
            }
            claimPanelToken(token);
          }
        }).setNegativeButton(android.R.string.cancel, null).show();
  }

  private void claimPanelToken(String token) {
    String script = "window.telmevioClaimPanelToken && window.telmevioClaimPanelToken("
        + JSONObject.quote(token) + ")";
    try {
      webView.evaluateJavascript(script, null);
      Toast.makeText(this, R.string.token_sent, Toast.LENGTH_LONG).show();
    } catch (Exception e) {
      Toast.makeText(this, R.string.token_need_cloud, Toast.LENGTH_LONG).show();
    }
  }

  private EditText addLabeledField(LinearLayout layout, int labelResource, String value) {
    TextView label = new TextView(this);
    label.setText(labelResource);
    label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5F);
    label.setTextColor(C_MUTED);
    label.setPadding(0, dpToPx(10), 0, dpToPx(2));
    layout.addView(label);
    EditText field = new EditText(this);
    field.setText(value == null ? "" : value);
    field.setSingleLine(true);
    field.setTextColor(0xFFFFFFFF);
    field.setInputType(InputType.TYPE_CLASS_TEXT);
    layout.addView(field);
    return field;
  }

  private void showBindDialog() {
    LinearLayout wrap = new LinearLayout(this);
    wrap.setOrientation(LinearLayout.VERTICAL);
    wrap.setPadding(dpToPx(20), dpToPx(8), dpToPx(20), 0);
    TextView hint = new TextView(this);
    hint.setText(R.string.bind_hint);
    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
    hint.setTextColor(C_MUTED);
    wrap.addView(hint);
    EditText urlInput = addLabeledField(wrap, R.string.bind_url,
        prefs.getString(PREF_PANEL_URL, panelUrl == null ? "" : panelUrl));
    EditText loginInput = addLabeledField(wrap, R.string.bind_login, "");
    EditText passwordInput = addLabeledField(wrap, R.string.bind_password, "");
    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    EditText tokenInput = addLabeledField(wrap, R.string.bind_token, "");
    new AlertDialog.Builder(this).setTitle(R.string.bind_title).setView(wrap)
        .setPositiveButton(R.string.bind_ok, new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            String token = tokenInput.getText().toString().trim();
            String url = urlInput.getText().toString().trim();
            if (token.length() >= 16) {
              if (!isOnCloudHost()) {
                Toast.makeText(MainActivity.this, R.string.token_need_cloud, Toast.LENGTH_LONG).show();
                startCloudSetup();
                return;
              }
              claimPanelToken(token);
              return;
            }
            if (url.isEmpty()) {
              Toast.makeText(MainActivity.this, R.string.bind_need, Toast.LENGTH_LONG).show();
              return;
            }
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
              url = "http://" + url;
            }
            if (!loginInput.getText().toString().trim().isEmpty()) {
              try {
                credentials.saveCredentials(CredentialStore.normalizeOrigin(url),
                    loginInput.getText().toString().trim(), passwordInput.getText().toString());
              } catch (Exception e) {
                Toast.makeText(MainActivity.this, R.string.auth_storage_failed, Toast.LENGTH_LONG).show();
                return;
              }
            }
            connectPanel("local", normalizeUrl(url), "");
          }
        }).setNegativeButton(android.R.string.cancel, null).show();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Before views exist the intent is only stored. Top-up and widget intents act immediately;
    // others go to NavigationHandler and the share check, whose decline does nothing.
    if (rootLayout == null) {
      setIntent(intent);
      return;
    }
    if (handleTopUpIntent(intent)) return;
    if (isWidgetOpenIntent(intent)) {
      startRouting();
      return;
    }
    if (navHandler != null) navHandler.handleIntent(intent);
    if (webView != null) handleSendIntent(intent, MainActivity::doNothing);
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // After the request with this code returns, the notification permission flag and the page's
    // delivery state are refreshed, and the delivery test is scheduled if notifications can arrive.
    if (requestCode == FleetMonitorJob.PERMISSION_REQUEST_CODE) {
      FleetMonitorJob.setNotificationPermission(this, true);
      FleetMonitorJob.scheduleDeliveryTest(this);
      pushInAppDeliveryState(webView);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Registers the alerts listener, redraws an open account page and posts the poller after 750
    // ms.
    if (rootLayout == null) return;
    PanelViews.getPrefs(this).registerOnSharedPreferenceChangeListener(
        prefsListener);
    resumed = true;
    if (menuScroll != null) showAccountPage(accountPage);
    mainHandler.postDelayed(tailscalePoller, 750L);
    if (webView != null) webView.onResume();
    pushInAppDeliveryState(webView);
    if (childWindow != null) childWindow.resumeWebView();
  }

  @Override protected void onPause() {
    // The listener and the poller are removed before the WebViews pause, matching the order used
    // in onResume.
    PanelViews.getPrefs(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
    resumed = false;
    mainHandler.removeCallbacks(tailscalePoller);
    if (webView != null) webView.onPause();
    if (childWindow != null) childWindow.pauseWebView();
    super.onPause();
  }

  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (rootLayout == null) return;
    outState.putString("parent_menu", parentMenu);
    // While a settings dialog shows, its menu is saved instead, so it reopens after recreation.
    outState.putString("restore_menu", settingsDialog != null && settingsDialog.isShowing()
        ? dialogMenu : restoreMenu);
    outState.putBoolean("settings_vpn", settingsVpn);
    outState.putBoolean("cloudLogoutPending", cloudLoggingOut);
    outState.putBoolean("accessScreen", menuScroll != null);
    outState.putString("account_page", accountPage.name());
    outState.putBoolean("fullLogoutPending", fullLogoutPending);
    outState.putBoolean("fromDirectSettings", fromDirectSettings);
    outState.putBoolean("autoSettings", inSettings);
    outState.putString("farmSection", farmSection);
    outState.putString("settingsReturnPage", settingsReturnUrl);
    outState.putString("panelTool", panelTool);
    outState.putString("firmwareRig", firmwareRig);
  }

  @Override protected void onDestroy() {
    // Without views nothing was registered, so only super runs. Otherwise timers, threads, ports
    // and popups close, and the WebView is destroyed last.
    if (rootLayout == null) { super.onDestroy(); return; }
    if (settingsDialog != null) settingsDialog.dismiss();
    mainHandler.removeCallbacks(routeTimeout);
    mainHandler.removeCallbacks(cloudLogoutTimeout);
    unregisterReceiver(connectivityReceiver);
    stopDiscovery();
    webViewGuard.closePort();
    if (navHandler != null) navHandler.cancelPending();
    if (authFlow != null) authFlow.reset();
    if (panelStore != null) panelStore.closePort();
    if (childWindow != null) childWindow.close();
    if (webView != null) webView.destroy();
    super.onDestroy();
  }

  /**
   * Native account pages; each one is drawn by showAccountPage and saved by name in
   * onSaveInstanceState.
   */
  private enum AccountPage {
    OVERVIEW,
    LOCAL,
    TAILSCALE,
    CLOUD
  }
}
