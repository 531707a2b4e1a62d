/*
 * Shows either the local account form or the packaged dashboard, chosen in onCreate by whether
 * owner credentials are saved or an account creation is asked. The form signs in on a worker
 * thread, records the owner's rigs into the LAN or tailnet index and returns to the caller. The
 * dashboard reloads the fleet every 15 seconds, caching the panel connection in volatile fields
 * shared by the worker and main threads. When the panel fails, it falls back to the indexed rigs
 * and sends commands either way.
 */
package net.telmevio.panel;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The direct screen on the LAN (or, with the extra vpn, the tailnet): the local account form
 * without a saved owner, else the packaged dashboard fed from the owner's panel or, when no panel
 * answers, from the owner rigs of the route's index themselves. Every result
 * echoes the extras vpn and settings_menu for MainActivity.onActivityResult.
 */
public final class DirectRigActivity extends Activity {
    /**
     * A host under the reserved .invalid domain, used only as the key for the owner's saved
     * password.
     */
    private static final String OWNER_ORIGIN = "https://owner.telmevio.invalid";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Two threads carry sign-in, fleet loads, chart requests and commands, so a slow chart fetch
     * does not hold up a fleet refresh.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * One Runnable instance, so removeCallbacks can cancel the pending poll.
     */
    private final Runnable poll = this::refreshFleet;
    private boolean vpn, settingsMenu;
    private String lang = "en";
    private LanClient lan;
    private DashboardView dashboard;
    private HistoryCache history;
    /**
     * The volatile fields are written on worker threads and read on the main thread.
     */
    private volatile LanClient.PanelConnection panel;
    private volatile String endpoint = "";
    private volatile JSONArray stateRigs = new JSONArray();

    /** Key under which a rig's direct credentials (user = rig identity) are saved. */
    static String credentialOrigin(String rigIdentity) {
        return "https://" + rigIdentity.replace(':', '-') + ".rig.telmevio.invalid";
    }

    /** An integrated GPU sits on the PCI root bus (0000:00:...), a card in a slot does not. */
    static boolean isIntegrated(JSONObject gpu) {
        // 0000:00:02.0 and 00:1f.3 match (bus 00), 0000:01:00.0 does not. A missing pci field
        // yields an empty string and so counts as not integrated.
        return gpu.optString("pci").matches("(?i)(?:0000:)?00:[0-9a-f]{2}\\.[0-7]");
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Intent in = getIntent();
        String asked = in.getStringExtra("lang");
        // An unsupported or absent language keeps English and leaves the default locale untouched.
        if (asked != null && LocaleHelper.isSupportedLanguage(asked)) {
            lang = asked;
            Locale.setDefault(Locale.forLanguageTag(lang));
        }
        vpn = in.getBooleanExtra("vpn", false);
        settingsMenu = in.getBooleanExtra("settings_menu", false);
        lan = new LanClient(this, vpn);
        getWindow().getDecorView().setBackgroundColor(0xFF0B0F14);
        // A missing or unreadable saved owner leaves this null, which sends the user to the form.
        JSONObject owner = null;
        try {
            owner = new CredentialStore(this, "telmevio-owner-credentials").loadCredentials(OWNER_ORIGIN);
        } catch (JSONException ignored) {}
        boolean create = in.getBooleanExtra("create_local_account", false);
        if (owner == null || create) showForm(create);
        else showDashboard();
    }

    @Override public void onBackPressed() {
        // Even a cancel carries the vpn and settings_menu extras back.
        setResult(RESULT_CANCELED, result());
        finish();
    }

    @Override protected void onDestroy() {
        // The poll is removed before the pool shuts down, so no further refresh is posted. Tasks
        // still running are interrupted, and their UI callbacks check isDestroyed.
        handler.removeCallbacks(poll);
        worker.shutdownNow();
        if (dashboard != null) {
            dashboard.closeChartPort();
            dashboard.destroy();
        }
        super.onDestroy();
    }

    private Intent result() {
        return new Intent().putExtra("vpn", vpn).putExtra("settings_menu", settingsMenu);
    }

    private void finishWith(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("telmevio", MODE_PRIVATE);
    }

    // ---- the local account form ----

    private void showForm(boolean create) {
        LinearLayout form = PanelViews.createPaddedLayout(this);
        PanelViews.addBrandHeader(this, form);
        form.addView(PanelViews.createLabel(this, create
                ? LocaleHelper.translate("Create local account", "Создать локальный аккаунт")
                : LocaleHelper.translate("Sign in to LAN", "Войти в LAN"), 22, PanelViews.colorText));
        form.addView(PanelViews.createLabel(this, LocaleHelper.translate(
                "Use the same local account as on your computer.",
                "Используйте тот же локальный аккаунт, что и на компьютере."), 14, 0xFF8B9BB0));
        // Prefills with the last manual panel address, else with the general panel URL when it is
        // on a private network.
        String saved = prefs().getString("manual_lan_panel", "");
        if (saved.isEmpty() && UrlChecks.isPrivateNetworkUrl(prefs().getString("panel_url", ""))) {
            saved = prefs().getString("panel_url", "");
        }
        // The tailnet route finds its panel from the saved tailnet address, so it asks no address.
        EditText address = vpn ? null : field(form, getString(R.string.setup_hint), false, saved);
        EditText secret = field(form, LocaleHelper.translate("Password", "Пароль"), true, "");
        EditText repeat = create
                ? field(form, LocaleHelper.translate("Confirm password", "Подтвердите пароль"), true, "") : null;
        TextView status = PanelViews.createLabel(this, "", 14, 0xFFFF8A80);
        Button submit = PanelViews.createButton(this, create
                ? LocaleHelper.translate("Create local account", "Создать локальный аккаунт")
                : LocaleHelper.translate("Sign in", "Войти"), true, () -> {});
        submit.setOnClickListener(v -> submit(create, address, secret, repeat, status, submit));
        form.addView(submit);
        form.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
    }

    private EditText field(LinearLayout form, String hint, boolean password, String value) {
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setText(value);
        edit.setSingleLine(true);
        edit.setTextColor(PanelViews.colorText);
        edit.setHintTextColor(0xFF8B9BB0);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | (password
                ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_URI));
        form.addView(edit);
        return edit;
    }

    private void submit(boolean create, EditText addressField, EditText secretField, EditText repeatField,
            TextView status, Button submit) {
        String secret = secretField.getText().toString();
        String typed = addressField == null ? "" : addressField.getText().toString().trim();
        String url = typed.contains("://") ? typed : "http://" + typed;
        // Address checks apply only when the field exists, that is, off the tailnet route.
        if (addressField != null && (typed.isEmpty() || !UrlChecks.isPrivateNetworkUrl(url))) {
            status.setText(LocaleHelper.translate("Enter the LAN address of the panel.",
                    "Введите адрес панели в локальной сети."));
        } else if (secret.isEmpty()) {
            status.setText(LocaleHelper.translate("Re-enter the owner key.", "Введите ключ владельца ещё раз."));
        } else if (repeatField != null && !secret.equals(repeatField.getText().toString())) {
            status.setText(LocaleHelper.translate("The passwords do not match.", "Пароли не совпадают."));
        } else {
            String address = addressField == null ? "" : CredentialStore.normalizeOrigin(url) + "/";
            // Disabled until signIn reports back on the UI thread, so a second tap cannot start a
            // parallel sign-in.
            submit.setEnabled(false);
            status.setText(create
                    ? LocaleHelper.translate("Creating your account\u2026", "Создаём аккаунт\u2026")
                    : LocaleHelper.translate("Opening your local account\u2026", "Открываем локальный аккаунт\u2026"));
            worker.execute(() -> signIn(create, address, secret, status, submit));
        }
    }

    /** Off the main thread: creates the owner when asked, signs in and records the owner's rigs. */
    private void signIn(boolean create, String address, String secret, TextView status, Button submit) {
        SharedPreferences prefs = prefs();
        // Kept so the catch block can restore the earlier address.
        String previous = prefs.getString("manual_lan_panel", null);
        String error = null;
        try {
            if (create) {
                // The tailnet route has no typed address and creates the account on the resolved
                // panel URL.
                String base = LanClient.toBaseUrl(address.isEmpty() ? ConnectionResolver.getPanelUrl(this) : address);
                HttpURLConnection c = (HttpURLConnection) new URL(base + "api/owner/setup").openConnection();
                try {
                    LanClient.exchangeJson(c, null, new JSONObject().put("secret", secret), 64 * 1024, 5000);
                } catch (Exception e) {
                    // Rethrown as IllegalArgumentException so the catch shows this message rather
                    // than the generic one.
                    throw new IllegalArgumentException(LocaleHelper.translate("Request failed", "Запрос не выполнен")
                            + ": " + e.getMessage(), e);
                } finally {
                    c.disconnect();
                }
            }
            // commit writes synchronously, so the new address is stored before the connection
            // attempt.
            if (!address.isEmpty()) prefs.edit().putString("manual_lan_panel", address).commit();
            LanClient.PanelConnection connection = lan.connect(secret);
            if (connection == null) throw new IllegalStateException("No panel");
            JSONArray rigs = PanelSync.fetchState(lan, connection).getJSONArray("rigs");
            // Saved only after the panel state was fetched, so a failed sign-in leaves the
            // dashboard unreachable next launch.
            new CredentialStore(this, "telmevio-owner-credentials").saveCredentials(OWNER_ORIGIN, "owner", secret);
            // Each rig goes to the index of its endpoint's route: tailnet or LAN.
            SharedPreferences.Editor lanIndex = getSharedPreferences("telmevio-lan-rigs", MODE_PRIVATE).edit(),
                    vpnIndex = getSharedPreferences("telmevio-vpn-rigs", MODE_PRIVATE).edit();
            CredentialStore direct = new CredentialStore(this, "telmevio-direct-credentials");
            for (int i = 0; i < rigs.length(); i++) {
                JSONObject rig = rigs.getJSONObject(i);
                String id = PanelSync.rigIdentity(rig), rigEndpoint = rig.optString("endpoint");
                // A rig is skipped unless its identity is valid, its endpoint is non-empty and its
                // pin is a string; a missing pin makes opt return null.
                if (!LanClient.isRigIdentity(id) || rigEndpoint.isEmpty() || !(rig.opt("pin") instanceof String)) continue;
                (UrlChecks.isTailnetUrl(rigEndpoint) ? vpnIndex : lanIndex).putString(id, new JSONObject()
                        .put("endpoint", rigEndpoint).put("pin", rig.getString("pin"))
                        .put("owner", true).put("name", shownName(rig)).toString());
                // Each rig gets its identity as user and the owner's password.
                direct.saveCredentials(credentialOrigin(id), id, secret);
            }
            // The index editors are committed only after the loop, so an exception inside it
            // leaves both indexes unchanged.
            lanIndex.commit();
            vpnIndex.commit();
        } catch (Exception e) {
            // Nothing of a failed sign-in stays: the typed address goes back to what it was.
            if (!address.isEmpty()) {
                SharedPreferences.Editor undo = prefs.edit();
                (previous == null ? undo.remove("manual_lan_panel") : undo.putString("manual_lan_panel", previous)).commit();
            }
            // Only messages from the account setup request are shown verbatim; every other failure
            // gets the generic hint.
            error = e instanceof IllegalArgumentException ? e.getMessage() : LocaleHelper.translate(
                    "Connect to the farm\u2019s local network and check your local account details.",
                    "Подключитесь к локальной сети фермы и проверьте данные локального аккаунта.");
        }
        String shown = error;
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            if (shown == null) {
                // automatic_route tells the caller the sign-in succeeded on this route.
                finishWith(result().putExtra("automatic_route", true));
                return;
            }
            status.setText(shown);
            submit.setEnabled(true);
        });
    }

    // ---- the dashboard ----

    private void showDashboard() {
        // The tailnet route reads the resolved panel URL; the LAN route reads the address saved by
        // the form.
        endpoint = vpn ? ConnectionResolver.getPanelUrl(this) : prefs().getString("manual_lan_panel", "");
        history = new HistoryCache(lan, getSharedPreferences("telmevio-panel-chart-cache", MODE_PRIVATE));
        dashboard = new DashboardView(this, this::onPageLoaded, this::runCommand, this::openAppRoute);
        setContentView(dashboard);
    }

    private void onPageLoaded() {
        // The chart channel opens before the first fleet load, once the page exists to receive it.
        dashboard.openChartChannel(this::requestChart);
        refreshFleet();
    }

    private void refreshFleet() {
        // Dropping the pending poll first keeps a single 15 000 ms timer even when sendAction
        // calls this early.
        handler.removeCallbacks(poll);
        worker.execute(this::loadFleet);
        handler.postDelayed(poll, 15_000L);
    }

    /** Off the main thread: the panel state as the fleet document desktop.html draws. */
    private void loadFleet() {
        JSONObject fleet = new JSONObject();
        try {
            fleet.put("lang", lang);
            try {
                // A cached connection is reused; otherwise the saved owner signs in again.
                LanClient.PanelConnection connection = panel;
                if (connection == null) connection = PanelSync.connectSavedOwner(this, lan);
                if (connection == null) throw new IllegalStateException("No panel");
                JSONArray rigs = PanelSync.fetchState(lan, connection).getJSONArray("rigs");
                // The connection is cached only after a state fetch succeeded with it.
                panel = connection;
                endpoint = connection.endpoint;
                history.applyState(connection, rigs);
                stateRigs = rigs;
                fleet.put("rigs", buildFleet(rigs));
            } catch (Exception e) {
                // The next poll signs in again; meanwhile the route's own rigs answer for themselves.
                panel = null;
                JSONArray rigs = loadIndexedRigs();
                stateRigs = rigs;
                // An empty fallback index turns the fleet into an error message for the page.
                if (rigs.length() > 0) fleet.put("rigs", buildFleet(rigs));
                else fleet.put("error", LocaleHelper.translate(
                        "Connect to the farm\u2019s local network and check your local account details.",
                        "Подключитесь к локальной сети фермы и проверьте данные локального аккаунта."));
            }
        } catch (JSONException ignored) {}
        runOnUiThread(() -> {
            // A JSONException above still sends whatever the fleet object holds by then.
            if (!isDestroyed()) dashboard.updateFleet(fleet, null);
        });
    }

    /**
     * Off the main thread: the owner rigs of this route's index as panel rigs, each with the status it
     * gives itself (checked by its identity) or offline, and numbered by its place in the index.
     */
    private JSONArray loadIndexedRigs() throws JSONException {
        JSONArray rigs = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : lan.indexedOwnerRigs().entrySet()) {
            JSONObject status = lan.fetchIndexedStatus(entry.getKey(), entry.getValue());
            // Ids count from 1 in index order, since length() is 0 before the first put. The index
            // entry itself is extended and kept as the rig. A null status marks the rig offline.
            rigs.put(entry.getValue().put("id", rigs.length() + 1).put("online", status != null).put("status", status)
                    .put("license_identity", entry.getKey()));
        }
        return rigs;
    }

    private static JSONArray buildFleet(JSONArray rigs) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject rig = rigs.getJSONObject(i);
            // Each fleet entry is the dashboard status plus the panel's id, online flag and chosen
            // name.
            out.put(DashboardView.buildStatus(rig.optJSONObject("status")).put("id", rig.optInt("id"))
                    .put("online", rig.optBoolean("online")).put("name", shownName(rig)));
        }
        return out;
    }

    /** The name the dashboard shows: a placeholder panel name gives way to the rig's own. */
    private static String shownName(JSONObject rig) {
        JSONObject status = rig.optJSONObject("status");
        JSONObject config = status == null ? null : status.optJSONObject("config");
        // The panel name is offered first and last, around the rig's own display name and worker
        // name.
        return PanelSync.firstUsableName(rig.optString("name"), status == null ? "" : status.optString("display_name"),
                config == null ? "" : config.optString("worker"), rig.optString("name"));
    }

    private void requestChart(String owner, int seconds, Consumer<JSONObject> reply) {
        // Read on the main thread when the request is made, so the worker uses the endpoint
        // current at that moment.
        String url = endpoint;
        worker.execute(() -> {
            JSONObject answer;
            try {
                answer = history.fetchHistory(url, owner, seconds);
            } catch (Exception e) {
                // A failed fetch answers with an empty object, so the page always gets a reply.
                answer = new JSONObject();
            }
            JSONObject shown = answer;
            runOnUiThread(() -> reply.accept(shown));
        });
    }

    private void runCommand(int rigId, String action) {
        // Start, stop and reboot run here. The three tool actions return to MainActivity with the
        // rig's identity; any other action is ignored.
        if ("start".equals(action) || "stop".equals(action) || "reboot".equals(action)) {
            worker.execute(() -> sendAction(rigId, action));
        } else if ("coin".equals(action) || "firmware".equals(action) || "firmware-notes".equals(action)) {
            JSONObject rig = shownRig(rigId);
            String identity = rig == null ? "" : PanelSync.rigIdentity(rig);
            // A rig without a valid identity leaves the tool action without effect.
            if (LanClient.isRigIdentity(identity)) finishWith(result().putExtra("panel_settings", true)
                    .putExtra("panel_tool", action).putExtra("firmware_rig", identity));
        }
    }

    /** The shown rig with this dashboard id, or null. */
    private JSONObject shownRig(int rigId) {
        JSONObject found = null;
        // Reads the shared list once. The loop does not break, so the last rig with a matching id
        // wins.
        JSONArray rigs = stateRigs;
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject rig = rigs.optJSONObject(i);
            if (rig != null && rig.optInt("id") == rigId) found = rig;
        }
        return found;
    }

    private void sendAction(int rigId, String action) {
        String message;
        try {
            LanClient.PanelConnection connection = panel;
            if (connection != null) {
                // With a panel connection, the panel relays the action to the rig identified by
                // its dashboard id.
                lan.sendJson(connection, "/api/rig/action", new JSONObject().put("id", rigId).put("action", action),
                        64 * 1024, 12_000);
            } else {
                // Without a panel, the shown rig takes the command itself at its own endpoint.
                JSONObject rig = shownRig(rigId);
                lan.requestIndexedRig(PanelSync.rigIdentity(rig), rig, action);
            }
            message = LocaleHelper.translate("Command accepted", "Команда принята");
        } catch (Exception e) {
            message = LocaleHelper.translate("Request failed", "Запрос не выполнен");
        }
        String shown = message;
        runOnUiThread(() -> {
            if (isDestroyed()) return;
            Toast.makeText(this, shown, Toast.LENGTH_SHORT).show();
            // Refreshes at once so the dashboard shows the command's effect without waiting for
            // the next poll.
            refreshFleet();
        });
    }

    private void openAppRoute(String route) {
        // settings: MainActivity opens its settings menu; account: the account overview.
        if ("settings".equals(route)) finishWith(result().putExtra("panel_settings", true));
        else if ("account".equals(route)) finishWith(result());
    }
}
