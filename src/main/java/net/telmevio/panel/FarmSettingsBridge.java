/*
 * Connects a web-based farm settings page, hosted in a DashboardView, to either a LAN panel
 * connection or a cloud relay. buildSectionView builds the sheet, and loadSection opens a control
 * channel whose messages reach onBridgeMessage. Request messages run on a three-thread executor
 * through handleRequest and dispatch, which checks the path against the section's allowlist and
 * then calls the LAN transport or routeRequest's cloud relay. Results return to the UI thread in
 * deliverResponse. Connection, identities and license source are shared across workers through
 * synchronized methods, and disposeView shuts the executor down, so one bridge serves one view.
 */
package net.telmevio.panel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.webkit.WebMessagePort;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FarmSettingsBridge {
    /**
     * Size cap passed to every LAN and cloud exchange: 8 × 1024 × 1024 = 8,388,608 bytes.
     */
    private static final int MAX_BODY_BYTES = 8 * 1024 * 1024;

    private final Activity activity;
    /**
     * cloudMode skips LAN discovery in ensureReady and handleLicense. ru only picks the header
     * title language.
     */
    private final boolean ru, cloudMode;
    /**
     * Both values are captured once at construction. cloudRequest refuses to run if the current
     * region URL or stored cookie differs from them.
     */
    private final String cloudBaseUrl, cloudCookie;
    private final LanClient transport;
    /**
     * Runs handleRequest off the UI thread. disposeView calls shutdownNow, after which this bridge
     * accepts no more requests.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * A null value sends dispatch to the cloud relay. It is filled lazily by ensureReady or
     * handleLicense and cleared when a LAN license load fails.
     */
    private LanClient.PanelConnection panelConnection;
    /**
     * Set by the last license GET. License writes go to the same source, and without one they are
     * refused.
     */
    private LicenseSource licenseSource;
    /**
     * Once true, ensureReady returns at once; nothing resets it.
     */
    private boolean validated;
    /**
     * elapsedRealtime millisecond value before which LAN discovery is not retried.
     */
    private long nextDiscoveryAt;
    /**
     * deviceId is cached from settings-target, with "" meaning no device. panelIdentity is pinned
     * to the first valid value seen. cloudIdentity is fetched once before the first cloud write.
     */
    private String deviceId, panelIdentity, cloudIdentity;

    private enum LicenseSource {
        PANEL,
        CLOUD
    }

    FarmSettingsBridge(Activity activity, boolean ru, boolean cloudMode, boolean secure,
            LanClient.PanelConnection panelConnection) {
        // Builds its own LanClient from the secure flag.
        this(activity, ru, cloudMode, new LanClient(activity, secure), panelConnection);
    }

    FarmSettingsBridge(Activity activity, boolean ru, boolean cloudMode,
            LanClient transport, LanClient.PanelConnection panelConnection) {
        this.activity = activity;
        this.ru = ru;
        this.cloudMode = cloudMode;
        this.panelConnection = panelConnection;
        this.transport = transport;
        this.cloudBaseUrl = CloudRegion.getCloudBaseUrl(activity);
        this.cloudCookie = PanelSync.readSessionCookie(cloudBaseUrl);
    }

    /**
     * Language choice is left to LocaleHelper; the ru field is not consulted here.
     */
    private String localize(String en, String ru) {
        return LocaleHelper.translate(en, ru);
    }

    // Paths each section may read, or write when mutation is set.
    private static boolean isPathAllowed(String section, String path, boolean mutation) {
        String profile;
        // Sections coins and pools share one profile, and any other section is rejected.
        switch (section) {
            case "coins":
            case "pools": profile = mutation ?
                "/api/coins/save /api/coins/delete /api/coins/connect /api/rig/action" :
                "/api/state /api/coins /api/pools /api/miners /api/kryptex/coins /api/kryptex/coin"; break;
            case "prices": profile = mutation ?
                "/api/settings /api/prices/refresh" : "/api/settings /api/profit"; break;
            case "notify": profile = mutation ?
                "/api/notify" : "/api/settings /api/notify"; break;
            case "protection": profile = mutation ?
                "/api/limits/apply /api/asics/temperature" : "/api/settings /api/state /api/limits/status"; break;
            case "gpu-clocks": profile = mutation ?
                "/api/gpu-clocks /api/gpu-efficiency/clear" : "/api/settings /api/state /api/gpu-clocks /api/gpu-efficiency /api/gpu-efficiency/inventory"; break;
            case "license": profile = mutation ?
                "/api/license" : "/api/license /api/pay"; break;
            case "firmware": profile = mutation ?
                "/api/firmware/update /api/kernel-activation" : "/api/state /api/firmware/catalog /api/component-rollout /api/kernel-rollout /api/kernel-activation"; break;
            // The empty write profile splits to a single "", and the non-empty check below means
            // evidence never allows a write.
            case "evidence": profile = mutation ? "" : "/api/evidence /api/gpu-results"; break;
            default: return false;
        }
        // Only whole-path matches count, with no prefix matching. For example, /api/coins/save
        // passes as a coins write, but /api/coins/save/1 does not.
        return !path.isEmpty() && Arrays.asList(profile.split(" ")).contains(path);
    }

    /**
     * Synchronized so concurrent workers do not run discovery in parallel.
     */
    private synchronized void ensureReady() throws Exception {
        if (validated) return;
        if (!cloudMode) {
            // Discovery is rate-limited. If an attempt at time t fails, requests before t + 3500
            // ms fail fast with the message below instead of trying again.
            if (panelConnection == null && SystemClock.elapsedRealtime() >= nextDiscoveryAt) {
                try {
                    panelConnection = PanelSync.connectSavedOwner(activity, transport);
                } catch (Exception e) {
                    // Discovery is retried after the delay below.
                }
                // Set after success as well as failure.
                nextDiscoveryAt = SystemClock.elapsedRealtime() + 3500;
            }
            // In LAN mode there is no cloud fallback.
            if (panelConnection == null)
                throw new IllegalStateException(localize(
                    "LAN panel unavailable. Open Rigdeck on a computer on this network using the same local account.",
                    "LAN-панель недоступна. Откройте Rigdeck на компьютере в этой сети под тем же локальным аккаунтом."));
        }
        // Reached with a null connection only in cloud mode, which then requires a session cookie.
        if (panelConnection == null && cloudCookie.isEmpty())
            throw new IllegalStateException(localize(
                "Farm settings are unavailable. Connect to your local network or sign in to Rigdeck Cloud.",
                "Настройки ферм недоступны. Подключитесь к локальной сети или войдите в Rigdeck Cloud."));
        validated = true;
    }

    /**
     * Accepts "panel:" followed by 32 lowercase hex characters. A missing value read with
     * optString ("") fails the pattern. A valid value that differs from the pinned one also
     * throws, so the user must reopen the section.
     */
    private synchronized void rememberPanelIdentity(String value) {
        if (!value.matches("panel:[a-f0-9]{32}")
                || (panelIdentity != null && !panelIdentity.equals(value)))
            throw new IllegalStateException(localize("Farm settings changed. Reopen this section.",
                "Источник настроек изменился. Откройте раздел заново."));
        panelIdentity = value;
    }

    private JSONObject cloudRequest(String path, JSONObject body) throws Exception {
        if (cloudCookie.isEmpty()
                || !cloudBaseUrl.equals(CloudRegion.getCloudBaseUrl(activity))
                || !cloudCookie.equals(PanelSync.readSessionCookie(cloudBaseUrl)))
            throw new IllegalStateException(localize(
                "Sign in to Rigdeck Cloud to load these settings.",
                "Для загрузки настроек войдите в Rigdeck Cloud."));
        // Writes need the cloud identity first. fetchCloudIdentity calls back in with a null body,
        // so this does not recurse further.
        if (body != null) fetchCloudIdentity();
        // The path is appended raw to the base URL, and callers encode any query values they add.
        HttpsURLConnection c = (HttpsURLConnection) new URL(cloudBaseUrl + path).openConnection();
        c.setRequestProperty("Cookie", cloudCookie);
        c.setRequestProperty("Accept", "application/json");
        if (body != null) {
            c.setRequestProperty("Origin", cloudBaseUrl);
            c.setRequestProperty("X-Telmevio-Management-Identity", cloudIdentity);
        }
        try {
            return LanClient.exchangeJson(c, null, body, MAX_BODY_BYTES, 8000);
        } finally { c.disconnect(); }
    }

    private synchronized String fetchDeviceId() throws Exception {
        if (deviceId == null) {
            JSONObject target = cloudRequest("/cloud/panel/settings-target", null);
            // A JSON null device is cached as "", which routeRequest treats as having no target
            // device.
            deviceId = target.isNull("device") ? "" : target.getString("device");
        }
        return deviceId;
    }

    /**
     * Cloud routing used when there is no LAN connection. Order matters: direct endpoints come
     * first, then the no-device fallback, then the cached data endpoint, and last a relayed
     * request that is polled until it finishes.
     */
    private JSONObject routeRequest(String section, String path, String pathOnly, JSONObject body)
            throws Exception {
        if ("/api/gpu-results".equals(pathOnly)) return cloudRequest("/cloud/panel/gpu-results", null);
        if ("/api/evidence".equals(pathOnly))
            return cloudRequest("/evidence" + path.substring(pathOnly.length()), null);
        if ("firmware".equals(section) && "/api/state".equals(pathOnly)) {
            JSONObject inventory = cloudRequest("/cloud/panel/inventory", null);
            // Firmware state is built from the cloud inventory's rigs, with an empty capabilities
            // object.
            return new JSONObject().put("rigs", inventory.getJSONArray("rigs"))
                .put("capabilities", new JSONObject());
        }
        String device = fetchDeviceId();
        // Without a device, only the prices section's /api/settings is served, through account
        // preferences. Reads return its settings object, and writes are wrapped as a settings
        // action.
        if (device.isEmpty()) {
            if (body == null && "/api/settings".equals(pathOnly) && "prices".equals(section))
                return cloudRequest("/cloud/panel/preferences", null).getJSONObject("settings");
            if (body == null || !"/api/settings".equals(pathOnly) || !"prices".equals(section))
                throw new IllegalStateException(localize(
                    "Farm settings are unavailable for this connection.",
                    "Настройки ферм недоступны для этого подключения."));
            return cloudRequest("/cloud/panel/preferences",
                new JSONObject().put("action", "settings").put("data", body));
        }
        boolean notifyPath = "/api/notify".equals(pathOnly);
        boolean cached = "/api/settings".equals(pathOnly) || notifyPath;
        // Reads of settings, notify, coins and state try the cached data endpoint first.
        if (body == null && (cached || "/api/coins".equals(pathOnly) || "/api/state".equals(pathOnly))) try {
            JSONObject data = cloudRequest("/cloud/panel/data?device=" + Uri.encode(device) + "&path="
                + Uri.encode(pathOnly), null);
            // A settings_panel_identity missing from a settings or notify reply makes getString
            // throw, which is not caught below.
            if (cached) rememberPanelIdentity(data.getString("settings_panel_identity"));
            if ("/api/state".equals(pathOnly) && data.optJSONObject("management_identity") != null)
                rememberPanelIdentity(data.getJSONObject("management_identity").optString("id"));
            return data;
        } catch (IllegalStateException e) {
            String message = e.getMessage();
            // Falls through to the relay only on "HTTP 409" for settings or notify, or "HTTP 400"
            // for notify. For example, a 409 on /api/coins is rethrown. Identity mismatch messages
            // are localized, so they are rethrown too.
            if ((!cached || !"HTTP 409".equals(message))
                    && (!notifyPath || !"HTTP 400".equals(message))) throw e;
        }
        if (body != null)
            body.put("settings_panel_identity", fetchPanelIdentity(device));
        String requestId = cloudRequest("/cloud/panel/request", new JSONObject()
            .put("device", device).put("path", "/api/settings".equals(pathOnly) ? pathOnly : path)
            .put("method", body == null ? "GET" : "POST").put("data", body)
            .put("request_id", UUID.randomUUID().toString())).getString("id");
        // Only a 32-hex receipt is accepted, so it can be put into the ids query unencoded.
        if (!requestId.matches("[a-f0-9]{32}")) throw new IllegalStateException("Invalid request receipt");
        // Polls for up to 120 s and sleeps before each poll. Delays run 1200, 1500 … 3000 ms and
        // then stay at 3000.
        long deadline = SystemClock.elapsedRealtime() + 120_000, delay = 1200;
        while (SystemClock.elapsedRealtime() < deadline) {
            Thread.sleep(delay);
            JSONArray results = cloudRequest("/cloud/panel/results?device=" + Uri.encode(device)
                + "&ids=" + requestId, null).getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject item = results.getJSONObject(i);
                // Entries for other ids and statuses other than done or expired are skipped, and
                // polling continues.
                if (!requestId.equals(item.optString("id"))) continue;
                if ("expired".equals(item.optString("status")))
                    throw new IllegalStateException(localize("Request expired", "Время ожидания истекло"));
                if (!"done".equals(item.optString("status"))) continue;
                JSONObject response = item.getJSONObject("result");
                int status = response.getInt("status");
                // The relayed body is Base64 of UTF-8 JSON. A non-2xx status raises that JSON's
                // error field, or "HTTP <status>" when the field is absent.
                byte[] bytes = Base64.decode(response.getString("body"), Base64.DEFAULT);
                JSONObject parsed = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
                if (status < 200 || status >= 300)
                    throw new IllegalStateException(parsed.optString("error", "HTTP " + status));
                // Only relayed settings reads pin the identity here.
                if ("/api/settings".equals(pathOnly) && body == null)
                    rememberPanelIdentity(parsed.optString("settings_panel_identity"));
                return parsed;
            }
            delay = Math.min(delay + 300, 3000);
        }
        throw new IllegalStateException(localize("Settings request timed out", "Истекло время ожидания настроек"));
    }

    private synchronized String fetchPanelIdentity(String device) throws Exception {
        if (panelIdentity == null) {
            JSONObject state = cloudRequest("/cloud/panel/data?device=" + Uri.encode(device)
                + "&path=%2Fapi%2Fstate", null);
            // The identity comes from the device's cached /api/state, with the path already
            // percent-encoded.
            rememberPanelIdentity(state.getJSONObject("management_identity").getString("id"));
        }
        return panelIdentity;
    }

    private synchronized void fetchCloudIdentity() throws Exception {
        if (cloudIdentity != null) return;
        JSONObject state = cloudRequest("/cloud/panel/identity", null);
        String identity = state.getJSONObject("management_identity").getString("id");
        // Must be "cloud:" followed by 32 lowercase hex characters before it is cached and sent as
        // a header.
        if (!identity.matches("cloud:[a-f0-9]{32}"))
            throw new IllegalStateException("Cloud account identity unavailable");
        cloudIdentity = identity;
    }

    private static void reportProgress(int done, String file) {
    }

    private static void showError(String error) {
    }

    /**
     * Runs on the UI thread. A notify read or a successful notify write syncs the master alert
     * flag. A read updates it only while the view is attached, and in-app alerts are toggled only
     * for writes to a visible view.
     */
    private void deliverResponse(String error, String section, String path, JSONObject body,
            JSONObject response, DashboardView[] holder, WebMessagePort port, int seq) {
        if (error == null && "notify".equals(section) && "/api/notify".equals(path)
                && (body == null || response.optBoolean("ok", false))) {
            Object enabled = body == null ? response.opt("enabled") : body.opt("enabled");
            if (enabled instanceof Boolean) {
                boolean visible = holder[0].isAttachedToWindow();
                if (body != null || visible) {
                    FleetMonitorJob.setMasterAlerts(activity, (Boolean) enabled, body != null);
                }
                if (body != null && visible) FleetMonitorJob.enableAlerts(activity, (Boolean) enabled);
                if (visible) holder[0].evaluateJavascript(
                    "setInAppDeliveryState(" + PanelViews.isServiceEnabled(activity) + ")", null);
            }
        }
        // A detached view gets no reply, so results that arrive after close are dropped.
        if (holder[0].isAttachedToWindow()) holder[0].replyOnPort(port, seq, response, error);
    }

    /**
     * Runs on an executor thread. A response of the form {"ok":false,"error":…} becomes an error,
     * and errors with a null or empty message get a generic localized text. response stays null
     * whenever error is set.
     */
    private void handleRequest(String section, String path, JSONObject body, DashboardView[] holder,
            WebMessagePort port, int seq) {
        JSONObject response = null;
        String error = null;
        try {
            response = dispatch(section, path, body);
            if (Boolean.FALSE.equals(response.opt("ok")) && response.has("error"))
                throw new IllegalStateException(response.getString("error"));
        } catch (Exception e) {
            String message = e.getMessage();
            error = message == null || message.isEmpty()
                ? localize("Settings unavailable", "Настройки недоступны") : message;
        }
        String finalError = error;
        JSONObject finalResponse = response;
        activity.runOnUiThread(() -> deliverResponse(finalError, section, path, body,
            finalResponse, holder, port, seq));
    }

    /**
     * Only three operations act. gpu-voltage-display works for gpu-clocks only, top-up works for
     * license only, and request needs a seq of 0 or more. Everything else is ignored.
     */
    private void onBridgeMessage(String section, Consumer<String> onVoltageMode, PanelViews.PanelDialog sheet,
            DashboardView[] holder, WebMessagePort port, JSONObject message) {
        String operation = message.optString("op");
        if ("gpu-voltage-display".equals(operation) && "gpu-clocks".equals(section)) {
            String mode = message.optString("mode");
            // Only "volts" or "offset" is stored. The stored mode is then passed to
            // onVoltageMode.
            if ("volts".equals(mode) || "offset".equals(mode)) {
                activity.getSharedPreferences("telmevio", Context.MODE_PRIVATE).edit()
                    .putString("gpu_voltage_display", mode).apply();
                onVoltageMode.accept(mode);
            }
            return;
        }
        if ("top-up".equals(operation) && "license".equals(section)) {
            // The shop is the RU or US base URL when the message names that region, and the
            // current region's URL otherwise.
            String shop = "ru".equals(message.optString("region")) ? CloudRegion.RU_BASE_URL
                : "us".equals(message.optString("region")) ? CloudRegion.US_BASE_URL : cloudBaseUrl;
            // The sheet is dismissed before MainActivity is brought forward with CLEAR_TOP and
            // SINGLE_TOP and the TOP_UP action.
            sheet.dismiss();
            activity.startActivity(new Intent(activity, MainActivity.class)
                .setAction("net.telmevio.panel.TOP_UP").putExtra("shop", shop)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return;
        }
        // A missing seq defaults to -1 and is ignored. A valid seq is echoed in the reply so the
        // page can match it.
        int seq = message.optInt("seq", -1);
        if (seq < 0 || !"request".equals(operation)) return;
        String path = message.optString("path");
        JSONObject body = message.optJSONObject("body");
        executor.execute(() -> handleRequest(section, path, body, holder, port, seq));
    }

    /**
     * Called by DashboardView when the page is ready. It sends the section context and routes
     * channel messages to onBridgeMessage. A JSON failure closes the sheet as if back were
     * pressed.
     */
    private void loadSection(DashboardView[] holder, String section, Integer lanSlots,
            PanelViews.PanelDialog sheet, Consumer<String> onVoltageMode) {
        if (!holder[0].isAttachedToWindow()) return;
        try {
            JSONObject context = new JSONObject().put("farmSection", section)
                .put("lang", LocaleHelper.getSavedLanguage(activity)).put("cloud", cloudMode)
                .put("lanLicenseLimit", lanSlots);
            if ("gpu-clocks".equals(section))
                context.put("gpuVoltageDisplay", PanelViews.getVoltageDisplayMode(activity));
            if ("notify".equals(section))
                context.put("inAppNotifications", PanelViews.isServiceEnabled(activity));
            holder[0].openControlChannel(context, sheet::onBackPressed, (port, message) ->
                onBridgeMessage(section, onVoltageMode, sheet, holder, port, message));
        } catch (JSONException e) { sheet.onBackPressed(); }
    }

    private void onWindowFocus(DashboardView dashboard, boolean focused) {
        // Refreshes the page's in-app delivery flag when the window regains focus, but only once a
        // control port exists.
        if (focused && dashboard.hasControlPort()) dashboard.evaluateJavascript(
            "setInAppDeliveryState(" + PanelViews.isServiceEnabled(activity) + ")", null);
    }

    /**
     * shutdownNow interrupts workers, for example one sleeping in routeRequest's poll. Their error
     * then reaches deliverResponse after the view is detached and is dropped.
     */
    private void disposeView(String section, DashboardView dashboard,
            ViewTreeObserver.OnWindowFocusChangeListener focusListener, LinearLayout container) {
        if ("notify".equals(section))
            dashboard.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        executor.shutdownNow();
        dashboard.closeControlPort();
        container.removeView(dashboard);
        dashboard.destroy();
    }

    /**
     * Synchronized so loads and writes see a consistent licenseSource and panelConnection.
     */
    private synchronized JSONObject handleLicense(JSONObject body) throws Exception {
        if (body != null) {
            if (licenseSource == LicenseSource.PANEL)
                return transport.sendJson(panelConnection, "/api/license", body, MAX_BODY_BYTES, 12000);
            if (licenseSource == LicenseSource.CLOUD) return cloudRequest("/license/link", body);
            throw new IllegalStateException(localize(
                "Load the license before changing it.", "Загрузите лицензию перед изменением."));
        }
        // Cleared before loading, so a failed load also blocks later writes.
        licenseSource = null;
        // Any LAN failure clears the connection and falls through to the cloud. A panel reply
        // counts only with a non-empty plan or a wallet.
        if (!cloudMode) try {
            if (panelConnection == null)
                panelConnection = PanelSync.connectSavedOwner(activity, transport);
            if (panelConnection != null) {
                JSONObject produced = transport.sendJson(panelConnection, "/api/license", null,
                    MAX_BODY_BYTES, 5000);
                if (!produced.optString("plan").isEmpty() || produced.optJSONObject("wallet") != null) {
                    licenseSource = LicenseSource.PANEL;
                    return produced.put("license_source", "panel");
                }
            }
        } catch (Exception ignored) {
            panelConnection = null;
        }
        // The cloud answer counts only when it contains a wallet object.
        if (!cloudCookie.isEmpty()) {
            JSONObject produced = cloudRequest("/cloud/api/license", null);
            if (produced.optJSONObject("wallet") != null) {
                licenseSource = LicenseSource.CLOUD;
                return produced.put("license_source", "cloud");
            }
        }
        throw new IllegalStateException(localize("Balance unavailable", "Баланс недоступен"));
    }

    /**
     * Validates and normalizes a page request, then picks the LAN transport or cloud routing. It
     * is the one entry point for page requests.
     */
    private JSONObject dispatch(String section, String path, JSONObject body) throws Exception {
        // The query is stripped for allowlist checks, so "/api/settings?view=revision" is checked
        // as "/api/settings".
        String pathOnly = path.split("\\?", 2)[0];
        if (!isPathAllowed(section, pathOnly, body != null) || path.length() > 1200
                || path.contains("#")) throw new IllegalArgumentException(localize(
                    "Action unavailable", "Действие недоступно"));
        if ("/api/keys".equals(pathOnly)) return new JSONObject().put("enabled", false);
        // License pages may read /api/pay, which is answered locally with an empty object.
        if ("/api/pay".equals(pathOnly)) return new JSONObject();
        // Settings writes keep only these five fields.
        if (body != null && "/api/settings".equals(pathOnly))
            body = DashboardView.pickFields(body,
                "settings_revision tariff tariff_cur gpu_power_offset_w system_power_offset_w");
        // Only the "coin" rig action is allowed. It is stamped with a fresh command id and an
        // expiry 120 seconds ahead in epoch seconds, so now + 120.
        if (body != null && "/api/rig/action".equals(pathOnly)) {
            if (!"coin".equals(body.optString("action"))) throw new IllegalArgumentException(localize(
                "Action unavailable", "Действие недоступно"));
            body.put("command_id", UUID.randomUUID().toString());
            body.put("expires_at", System.currentTimeMillis() / 1000 + 120);
        }
        // License requests bypass ensureReady, because handleLicense picks its own source.
        if ("/api/license".equals(pathOnly)) return handleLicense(body);
        // In cloud mode these reads skip ensureReady and go straight to the cloud.
        if (cloudMode && "/api/gpu-results".equals(pathOnly))
            return cloudRequest("/cloud/panel/gpu-results", null);
        if (cloudMode && "/api/evidence".equals(pathOnly))
            return cloudRequest("/evidence" + path.substring(pathOnly.length()), null);
        ensureReady();
        // The LAN limit is 12000 for writes, 1500 for the revision probe and 5000 for other reads.
        JSONObject response = panelConnection != null
            ? transport.sendJson(panelConnection, path, body, MAX_BODY_BYTES,
                body != null ? 12000 : "/api/settings?view=revision".equals(path) ? 1500 : 5000)
            : routeRequest(section, path, pathOnly, body);
        // Settings reads are trimmed to these fields whichever route served them.
        return "/api/settings".equals(pathOnly) && body == null
            ? DashboardView.pickFields(response,
                "settings_revision settings_panel_identity desktop_lan_enabled lang limits tariff tariff_configured tariff_cur gpu_power_offset_w system_power_offset_w prices_ts expected_rigs cloud_sync_enabled cmc_key_set cmc_key_mask")
            : response;
    }

    DashboardView createSection(String section, Runnable onClosed, Integer lanSlots) {
        // showError, which has an empty body, stands in as the voltage-mode callback, so mode
        // changes are only stored.
        return buildSectionView(new PanelViews.PanelDialog(activity, onClosed), section,
            lanSlots, FarmSettingsBridge::showError);
    }

    DashboardView buildSectionView(PanelViews.PanelDialog sheet, String section, Integer lanSlots,
            Consumer<String> onVoltageMode) {
        // The one-slot array lets lambdas created before the dashboard exists reach it later.
        DashboardView[] holder = new DashboardView[1];
        DashboardView dashboard = new DashboardView(activity,
            () -> loadSection(holder, section, lanSlots, sheet, onVoltageMode),
            FarmSettingsBridge::reportProgress, FarmSettingsBridge::showError);
        holder[0] = dashboard;
        if ("firmware".equals(section)) dashboard.setTag("firmware-releases");
        boolean farm = "coins".equals(section) || "pools".equals(section);
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        // Only sections other than coins, pools and firmware get a native header with a back
        // button and title.
        if (!farm && !"firmware".equals(section)) {
            LinearLayout header = new LinearLayout(activity);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(PanelViews.dp(activity, 14), PanelViews.dp(activity, 12),
                PanelViews.dp(activity, 14), PanelViews.dp(activity, 8));
            Button back = PanelViews.createButton(activity, "‹", false, sheet::onBackPressed);
            back.setContentDescription(localize("Back", "Назад"));
            back.setPadding(0, 0, 0, 0); back.setTextSize(26);
            header.addView(back, new LinearLayout.LayoutParams(PanelViews.dp(activity, 44),
                PanelViews.dp(activity, 48)));
            TextView title = PanelViews.createLabel(activity,
                PanelViews.getSectionTitle(section, ru), 22, PanelViews.colorText);
            title.setPadding(PanelViews.dp(activity, 12), 0, 0, 0);
            // The accessibility heading flag exists only from API 28 (P).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
            header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            container.addView(header);
        }
        dashboard.setBackgroundColor(PanelViews.colorSurface);
        // Width MATCH_PARENT, and height 0 with weight 1, so the view fills the space below
        // the header.
        container.addView(dashboard, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The same listener instance must be kept so disposeView can remove it. It is registered
        // only for notify.
        ViewTreeObserver.OnWindowFocusChangeListener focus = focused ->
            onWindowFocus(dashboard, focused);
        if ("notify".equals(section))
            dashboard.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
        // The close callback of the sheet tears down this view and this bridge's executor.
        sheet.showPanel(container, () -> disposeView(section, dashboard, focus, container));
        return dashboard;
    }

    void openFirmwareSection(Runnable onClosed) {
        // The child shares the transport and current connection but has its own executor,
        // identities and validation state, so closing it leaves this bridge running.
        FarmSettingsBridge child = new FarmSettingsBridge(activity, ru, cloudMode,
            transport, panelConnection);
        child.createSection("firmware", onClosed, null);
    }

    JSONObject fetchFirmwareState() throws Exception {
        // In cloud mode, and when no LAN connection exists, this goes through routeRequest's
        // inventory branch.
        JSONObject state = dispatch("firmware", "/api/state", null);
        // Read after dispatch, because ensureReady may have just set the connection.
        LanClient.PanelConnection connection = panelConnection;
        if (connection != null) {
            Map<String, String> names = PanelSync.loadRigNames(
                activity, transport, connection, state);
            JSONArray rigs = state.getJSONArray("rigs");
            for (int i = 0; i < rigs.length(); i++) {
                JSONObject rig = rigs.getJSONObject(i);
                // Rigs with no saved name keep the name they already have.
                String name = names.get(PanelSync.rigIdentity(rig));
                if (name != null) rig.put("name", name);
            }
        }
        return state;
    }
}
