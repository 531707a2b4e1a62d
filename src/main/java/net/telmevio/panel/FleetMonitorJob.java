/*
 * Keeps a fleet widget's data current and turns rig incident events into notifications, running as
 * scheduled background jobs. onStartJob hands each job to one worker thread, runJob runs either
 * the delivery test or performSync, and finishJob is then posted back to the main thread, asking
 * for a retry when the sync reports failure. performSync tries a LAN snapshot first, then a remote
 * dashboard, then the cloud inventory or summary, and polls the LAN controller for alerts when no
 * cloud session exists. Shared preferences hold the account generation, the session scope hash,
 * the cursors and the alert flags, and the static helpers that change them also reschedule jobs.
 * After each network step the job compares the generation, cloud URL and session again and drops
 * its results if any of them changed.
 */
package net.telmevio.panel;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Job callbacks arrive on the main thread, and all work goes to a single-thread executor, so syncs
 * and delivery tests queued on one service instance run one after another and never overlap.
 */
public final class FleetMonitorJob extends JobService {
    private static final String CHANNEL_ID = "rig-incidents";
    /**
     * The periodic 15-minute sync, the immediate one-off sync and the delayed delivery test each
     * use their own ID; runJob treats only TEST_JOB_ID differently.
     */
    private static final int PERIODIC_JOB_ID = 148310;
    private static final int ONE_OFF_JOB_ID = 148311;
    private static final int TEST_JOB_ID = 148312;
    /**
     * Followed by the controller identity, this tags LAN alerts; cancelRigNotifications matches it
     * together with the plain "rig" tag used by cloud alerts and the delivery test.
     */
    private static final String LAN_TAG_PREFIX = "rig-lan:";
    /**
     * Passed to requestPermissions when enableAlerts asks for the notification permission.
     */
    static final int PERMISSION_REQUEST_CODE = 893;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by identity because finishJob must find the exact JobParameters instance given to
     * onStartJob; every read and write happens on the main thread, since the callbacks run there
     * and finishJob is posted there.
     */
    private final Map<JobParameters, Future<?>> pendingJobs = new IdentityHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Make sure the cookie manager is initialized before jobs read the session cookie.
        CookieManager.getInstance();
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Returning true tells the scheduler that the work goes on in the background and ends with
        // the jobFinished call in finishJob.
        pendingJobs.put(parameters, executor.submit(() -> runJob(parameters)));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Copying the keys lets entries be removed while looping; entries are matched by job ID,
        // not by instance.
        ArrayList<JobParameters> keys = new ArrayList<>(pendingJobs.keySet());
        Future<?> pending = null;
        for (JobParameters key : keys) if (key.getJobId() == parameters.getJobId()) pending = pendingJobs.remove(key);
        // Removing the entry makes a later finishJob do nothing, and cancel(true) interrupts the
        // worker, which runJob checks before it reports; returning true asks the system to run the
        // job again.
        if (pending != null) pending.cancel(true);
        return true;
    }

    @Override
    public void onDestroy() {
        // Interrupts a running job so its interruption checks make it return early.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void finishJob(JobParameters parameters, boolean reschedule) {
        // Removing first means jobFinished is called at most once per job and never after
        // onStopJob has already removed the entry.
        if (pendingJobs.remove(parameters) != null) jobFinished(parameters, reschedule);
    }

    /**
     * Any exception leaves success false, so the job finishes with reschedule=true and the
     * scheduler retries it.
     */
    private void runJob(final JobParameters parameters) {
        boolean test = parameters.getJobId() == TEST_JOB_ID;
        boolean success = false;
        try {
            if (test) {
                runDeliveryTest(parameters);
                success = true;
            } else {
                success = performSync();
            }
        } catch (Exception ignored) {}
        // An interrupted worker means onStopJob or onDestroy already handled this job, so nothing
        // is reported.
        if (Thread.currentThread().isInterrupted()) return;
        final boolean reschedule = !success;
        // Posted to the main looper because pendingJobs is only touched on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> finishJob(parameters, reschedule));
    }

    static SharedPreferences getPrefs(Context context) {
        // This file holds the alert flag, cursors, scope hash, account generation and permission
        // flag.
        return context.getSharedPreferences("cloud-monitor", MODE_PRIVATE);
    }

    static boolean isAlertsEnabled(Context context) {
        return getPrefs(context).getBoolean("alerts", false);
    }

    static boolean isAlertingEnabled(Context context) {
        // True only when the stored flag is on and canNotify also passes, which needs the
        // permission, an enabled channel and app notifications that are switched on.
        return isAlertsEnabled(context) && canNotify(context, context.getSystemService(NotificationManager.class));
    }

    /**
     * Returns true when nothing is left to retry; the only false result is a page of 100 or more
     * cloud events, and thrown exceptions reach runJob as failures.
     */
    private boolean performSync() throws Exception {
        SharedPreferences prefs = getPrefs(this);
        // Read once, so a bumpAccountGeneration during network calls can be detected by comparing
        // again later.
        long generation = prefs.getLong("accountGeneration", 0);
        String cloud = CloudRegion.getCloudBaseUrl(this);
        String session = PanelSync.readSessionCookie(cloud);
        String scope = hashScope(session);
        // A different session hash resets the cursor, cancels posted rig notifications and blanks
        // the widget before any new data is used.
        if (!scope.equals(prefs.getString("scope", null))) clearScope(this, scope);
        NotificationManager manager = getSystemService(NotificationManager.class);
        boolean canNotify = isAlertsEnabled(this) && canNotify(this, manager);
        boolean widget = FleetWidget.getAllWidgetIds(this).length > 0;
        // With neither notifications nor widgets in use there is nothing to fetch.
        if (!canNotify && !widget) return true;
        // Only widgets need a fleet snapshot; the LAN dashboard is tried first, and when it
        // returns null the remote dashboard is tried under a different source label.
        JSONObject snapshot = widget ? DashboardRigs.loadLanDashboard(this) : null;
        String source = widget ? "LAN" : "Tailscale";
        if (widget && snapshot == null) {
            snapshot = DashboardRigs.loadRemoteDashboard(this);
            source = "Tailscale";
        }
        // Stale-run check: if the job was stopped or the account, cloud URL or session changed
        // during the fetches, the results are dropped.
        if (Thread.currentThread().isInterrupted() || generation != getPrefs(this).getLong("accountGeneration", 0) ||
                !cloud.equals(CloudRegion.getCloudBaseUrl(this)) || !session.equals(PanelSync.readSessionCookie(cloud))) return true;
        if (snapshot != null) FleetWidget.saveData(this, source, snapshot, System.currentTimeMillis() / 1000);
        if (session.isEmpty()) {
            // Without a cloud session only the LAN controller is used.
            if (widget && snapshot == null) FleetWidget.saveData(this, "", null, 0);
            if (canNotify) syncLanNotifications(manager, generation);
            return true;
        }
        // The cloud is asked for fleet data only when a widget exists and both local sources
        // returned null.
        boolean needFleet = widget && snapshot == null;
        if (!canNotify && !needFleet) return true;
        // -1 means no cloud event has been taken yet; clearScope and setAlerts reset it to this.
        long cursor = prefs.getLong("cursor", -1);
        if (needFleet) {
            try {
                // The inventory summary is tried first; if it throws, needFleet stays true and the
                // fleet and cells parts of the summary request stand in for it.
                JSONObject cloudFleet = DashboardRigs.buildInventorySummary(this, cloud, session);
                if (Thread.currentThread().isInterrupted()) return true;
                if (generation != getPrefs(this).getLong("accountGeneration", 0) ||
                        !cloud.equals(CloudRegion.getCloudBaseUrl(this)) || !session.equals(PanelSync.readSessionCookie(cloud))) return true;
                FleetWidget.saveData(this, "Cloud", cloudFleet, System.currentTimeMillis() / 1000);
                needFleet = false;
            } catch (Exception ignored) {
                // Fall through to /summary below.
            }
        }
        if (!canNotify && !needFleet) return true;
        // Alerts are requested only when notifications can be shown, and fleet and cells only when
        // no fleet data has been saved yet.
        JSONObject summary = fetchSummary(cloud, session, canNotify, cursor, needFleet, needFleet);
        if (Thread.currentThread().isInterrupted() || generation != getPrefs(this).getLong("accountGeneration", 0) ||
                !cloud.equals(CloudRegion.getCloudBaseUrl(this)) || !session.equals(PanelSync.readSessionCookie(cloud))) return true;
        // fetchSummary returns null only for HTTP 401, which is treated as signed out.
        if (summary == null) {
            clearScope(this, scope);
            // A signed-out response clears the scope but keeps the local snapshot.
            if (snapshot != null) FleetWidget.saveData(this, source, snapshot, System.currentTimeMillis() / 1000);
            return true;
        }
        if (needFleet) {
            JSONObject fleet = summary.getJSONObject("fleet");
            FleetWidget.saveData(this, "Cloud", fleet, summary.getLong("stamp"));
        }
        // The alert flag is read again because the user may have turned alerts off during the
        // network call.
        if (!canNotify || !isAlertsEnabled(this)) return true;
        JSONArray events = summary.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            String detail = event.getString("detail");
            // The server detail only serves as a gate here; a non-empty value is replaced by a
            // localized string below.
            if (detail.isEmpty()) continue;
            String kind = event.getString("kind");
            // Unknown kinds fall back to the low-hashrate text; for example, kind "temp" with
            // active 0 shows the temperature text followed by " · " and the recovered text.
            int detailRes = R.string.rig_lowhash;
            if (kind.equals("offline")) detailRes = R.string.rig_offline;
            else if (kind.equals("miner")) detailRes = R.string.rig_miner;
            else if (kind.equals("temp")) detailRes = R.string.rig_temp;
            detail = LocaleHelper.applyLocale(this).getString(detailRes);
            if (event.getInt("active") == 0) detail += " · " + LocaleHelper.applyLocale(this).getString(R.string.fleet_recovered);
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    BuilderFactory.createBuilder(this, CHANNEL_ID) : new Notification.Builder(this);
            // The "rig" tag plus the event id means a later event with the same id replaces the
            // posted notification, and setOnlyAlertOnce keeps that update silent.
            manager.notify("rig", event.getInt("id"),
                    builder.setContentTitle(event.getString("title")).setContentText(detail)
                            .setWhen(event.getLong("stamp") * 1000).setSmallIcon(R.drawable.ic_notification_telmevio)
                            .setAutoCancel(true).setOnlyAlertOnce(true)
                            .setContentIntent(FleetWidget.cloudPendingIntent(this)).build());
        }
        // commit writes the cursor before the job reports back, so the next run asks only for
        // events after this page.
        prefs.edit().putLong("cursor", summary.getLong("cursor")).commit();
        // A full page of 100 events returns false, so the job finishes with reschedule=true and
        // the next page is fetched soon instead of at the next period.
        return events.length() < 100;
    }

    private static void cancelRigNotifications(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Covers cloud alerts and the delivery test (tag "rig") and LAN alerts from any controller
        // (prefixed tag).
        for (StatusBarNotification status : manager.getActiveNotifications()) {
            String tag = status.getTag();
            if (tag != null && (tag.equals("rig") || tag.startsWith(LAN_TAG_PREFIX))) manager.cancel(tag, status.getId());
        }
    }

    /**
     * Polls the LAN controller that the stored owner credentials unlock and posts its new events;
     * it returns quietly when there are no credentials, no connection or a different controller
     * identity.
     */
    private void syncLanNotifications(NotificationManager manager, long generation) throws Exception {
        CredentialStore credentials = new CredentialStore(this, "telmevio-owner-credentials");
        JSONObject stored = credentials.loadCredentials("https://owner.telmevio.invalid");
        if (stored == null) return;
        String expected = stored.getString("pass");
        LanClient client = new LanClient(this, false);
        LanClient.PanelConnection connection = client.connect(expected);
        if (connection == null) return;
        JSONObject state = client.sendJson(connection, "/api/state", null, 4 * 1024 * 1024, 4000);
        // The connection's identity must match the one reported in the state, or the run stops
        // before any cursor is touched.
        if (!connection.identity.equals(state.getJSONObject("management_identity").getString("id"))) return;
        JSONArray events = state.getJSONArray("events");
        // The state carries a short event list; with 30 or more entries the full list is fetched
        // again, up to 500 events with a 1 MiB limit and a 5 s timeout.
        if (events.length() >= 30) events = client.sendJson(connection, "/api/events?limit=500", null, 1024 * 1024, 5000).getJSONArray("events");
        SharedPreferences prefs = getPrefs(this);
        // The cursor is stored per host and identity, so each controller keeps its own place.
        String cursorKey = "lanCursor:" + connection.host + ":" + connection.identity;
        long oldCursor = prefs.getLong(cursorKey, -1);
        long enabledAt = prefs.getLong("lanEnabledAt", 0);
        // Loaded a second time so that credentials changed or removed during the network calls
        // stop delivery.
        JSONObject latestStored = credentials.loadCredentials("https://owner.telmevio.invalid");
        // Re-check the account, the alert setting and the stored credentials before delivering.
        // LAN alerts are only delivered while no cloud session exists.
        if (Thread.currentThread().isInterrupted() || generation != prefs.getLong("accountGeneration", 0) || !isAlertsEnabled(this) ||
                latestStored == null || !expected.equals(latestStored.optString("pass")) ||
                !PanelSync.readSessionCookie(CloudRegion.getCloudBaseUrl(this)).isEmpty()) return;
        JSONObject policy = state.getJSONObject("notify_policy");
        JSONObject eventPolicy = policy.getJSONObject("events");
        JSONArray rigs = state.getJSONArray("rigs");
        Map<String, JSONObject> rigsByName = new HashMap<>();
        SharedPreferences displayNames = getSharedPreferences("telmevio-lan-dashboard", MODE_PRIVATE);
        Map<String, String> controllerNames = PanelSync.loadRigNames(this, client, connection, state);
        // Builds a name-to-rig map for the event filter and caches display names by identity,
        // skipping invalid identities, empty or QTC-style names, and names that are unchanged.
        for (int i = 0; i < rigs.length(); i++) {
            JSONObject rig = rigs.getJSONObject(i);
            String name = rig.getString("name"), identity = PanelSync.rigIdentity(rig);
            rigsByName.put(name, rig);
            if (!LanClient.isRigIdentity(identity) || name.isEmpty() || PanelSync.isQtcRigId(name) ||
                    name.equals(displayNames.getString("name:" + identity, ""))) continue;
            // Cache the rig's display name by its identity.
            displayNames.edit().putString("name:" + identity, name).apply();
        }
        // Starts from the old cursor and is raised by every event, delivered or not, so filtered
        // events are also used up.
        long latest = oldCursor;
        Set<String> offlineBaselines = new HashSet<>();
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            long cursor = event.optLong("order_id"); latest = Math.max(latest, cursor);
            // Events at or below the old cursor, with no positive order_id, or arriving while the
            // policy is off are skipped, though they still raise the cursor.
            if (cursor <= 0 || cursor <= oldCursor || !policy.optBoolean("enabled")) continue;
            String kind = event.optString("kind"), rig = event.optString("rig"),
                    body = event.optString("text");
            JSONObject configured = eventPolicy.optJSONObject(kind);
            JSONObject currentRig = rigsByName.get(rig);
            // Check the delivery policy for the event kind and the rig.
            if (configured == null || !configured.optBoolean("enabled") || body.trim().isEmpty() ||
                    (currentRig == null ? !rig.isEmpty() || !kind.equals("info") :
                    currentRig.optBoolean("notify_off"))) continue;
            // ts is in seconds and may be fractional; for example 12.5 becomes 12500 ms, and a
            // missing ts gives 0.
            long when = (long) (event.optDouble("ts", 0.0) * 1000.0);
            // Without a stored cursor only one alert per currently offline rig is delivered;
            // otherwise only events since alerts were enabled.
            boolean deliver = oldCursor < 0 ?
                    kind.equals("offline") && currentRig != null && !currentRig.optBoolean("online", true) &&
                    offlineBaselines.add(rig) && !"info".equals(event.optString("level")) :
                    when >= enabledAt;
            if (!deliver) continue;
            String displayRig = rig;
            // The whole-token replacement swaps the old rig name in the body for the controller's
            // current name when the two differ.
            if (currentRig != null) {
                // Render the controller's current name for the rig.
                String identity = PanelSync.rigIdentity(currentRig);
                String liveName = controllerNames.get(identity);
                if (liveName != null && !liveName.equals(rig)) {
                    body = PanelSync.replaceWholeToken(body, rig, liveName);
                    displayRig = liveName;
                }
            }
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    BuilderFactory.createBuilder(this, CHANNEL_ID) : new Notification.Builder(this);
            String tag = LAN_TAG_PREFIX + connection.identity;
            // The notification id folds the 64-bit order_id into an int by XOR-ing its halves; an
            // order_id of 5 gives id 5.
            manager.notify(tag, (int) (cursor ^ (cursor >>> 32)),
                    builder.setContentTitle(displayRig.isEmpty() ? getString(R.string.app_name) : displayRig)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setWhen(when)
                    .setSmallIcon(R.drawable.ic_notification_telmevio).setAutoCancel(true).setOnlyAlertOnce(true)
                    .setContentIntent(FleetWidget.cloudPendingIntent(this)).build());
        }
        // Clamped to 0 so that a first run with no events still stores 0 and leaves first-run
        // baseline mode; later runs then filter on lanEnabledAt.
        prefs.edit().putLong(cursorKey, Math.max(0, latest)).commit();
    }

    /**
     * Posts the cursor and flags as JSON with the session cookie and returns the parsed body; a
     * 401 gives null, and any other non-200 status throws, including redirects, because redirects
     * are not followed.
     */
    private static JSONObject fetchSummary(String cloud, String session, boolean events, long cursor, boolean fleet, boolean cells) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(cloud + "/cloud/mobile/summary").openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Cookie", session);
            connection.setRequestProperty("Origin", cloud);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Telmevio-Mobile", "1");
            byte[] body = new JSONObject().put("after", cursor).put("alerts", events)
                    .put("fleet", fleet).put("cells", cells).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            int status = connection.getResponseCode();
            if (status == 401) return null;
            if (status != 200) throw new IOException("HTTP " + status);
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Bound the response size.
                    if (bytes.size() + read > 512 * 1024) throw new IOException("Oversize feed");
                    bytes.write(buffer, 0, read);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * An empty session gives an empty scope, which compares unequal to any real hash and to a
     * missing stored value.
     */
    private static String hashScope(String session) {
        if (session.isEmpty()) return "";
        try {
            // Only the hash of the session is persisted.
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(session.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
    }

    /**
     * Saves the session hash and cloud origin so the test reports only for the account that asked
     * for it; it returns false when alerting is not possible yet or the scheduler refuses the job.
     */
    static boolean scheduleDeliveryTest(Context context) {
        if (!isAlertingEnabled(context)) return false;
        PersistableBundle extras = new PersistableBundle();
        String cloud = CloudRegion.getCloudBaseUrl(context);
        extras.putString("session", hashScope(PanelSync.readSessionCookie(cloud)));
        extras.putString("origin", cloud);
        JobInfo job = new JobInfo.Builder(TEST_JOB_ID, new ComponentName(context, FleetMonitorJob.class))
                .setMinimumLatency(8000).setExtras(extras).build();
        return context.getSystemService(JobScheduler.class).schedule(job) == JobScheduler.RESULT_SUCCESS;
    }

    private void runDeliveryTest(JobParameters parameters) {
        // Stays "failed" unless the fetch gives a 401 (login text) or a body with a cursor and an
        // events array (ok); exceptions leave it at failed.
        int text = R.string.delivery_test_failed;
        String cloud = CloudRegion.getCloudBaseUrl(this);
        String session = PanelSync.readSessionCookie(cloud);
        // Only report for the same cloud and session that requested the test.
        if (!session.isEmpty() && cloud.equals(parameters.getExtras().getString("origin")) &&
                hashScope(session).equals(parameters.getExtras().getString("session")) && isAlertingEnabled(this)) {
            try {
                JSONObject summary = fetchSummary(cloud, session, true, -1, false, false);
                if (summary == null) text = R.string.delivery_test_login;
                else if (summary.has("cursor") && summary.optJSONArray("events") != null) text = R.string.delivery_test_ok;
            } catch (Exception ignored) {}
            // If the settings changed during the fetch, no result is posted.
            if (Thread.currentThread().isInterrupted() || !isAlertingEnabled(this) ||
                    !cloud.equals(CloudRegion.getCloudBaseUrl(this)) || !session.equals(PanelSync.readSessionCookie(cloud))) return;
            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                    BuilderFactory.createBuilder(this, CHANNEL_ID) : new Notification.Builder(this);
            // Tag "rig" with id -1 means a new test replaces the last one, and
            // cancelRigNotifications also removes it.
            getSystemService(NotificationManager.class).notify("rig", -1,
                    builder.setContentTitle(LocaleHelper.applyLocale(this).getString(R.string.delivery_test))
                            .setContentText(LocaleHelper.applyLocale(this).getString(text))
                            .setStyle(new Notification.BigTextStyle().bigText(LocaleHelper.applyLocale(this).getString(text)))
                            .setSmallIcon(R.drawable.ic_notification_telmevio).setAutoCancel(true)
                            .setContentIntent(FleetWidget.cloudPendingIntent(this)).build());
        }
    }

    /**
     * On Android 13 and later the runtime permission is needed; on Android 8 and later the channel
     * is created, or refreshed with the localized name, and a channel the user set to no
     * importance blocks alerts; on Android 7 and later the app-wide switch is also checked.
     */
    private static boolean canNotify(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Startup.prepare();
            manager.createNotificationChannel(ChannelFactory.createChannel(CHANNEL_ID,
                    LocaleHelper.applyLocale(context).getString(R.string.fleet_alerts), NotificationManager.IMPORTANCE_DEFAULT));
            if (manager.getNotificationChannel(CHANNEL_ID).getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager.areNotificationsEnabled();
    }

    private static void clearScope(Context context, String scope) {
        // The new scope is stored with the cursor reset, so the next sync does not start after
        // events from the previous session.
        getPrefs(context).edit().putString("scope", scope).putLong("cursor", -1).apply();
        cancelRigNotifications(context);
        FleetWidget.saveData(context, "", null, 0);
    }

    static void toggleAlerts(Activity activity) {
        enableAlerts(activity, !isAlertsEnabled(activity));
    }

    static void refreshScope(Context context) {
        // Skipped when neither alerts nor widgets use the data; otherwise a changed session clears
        // old state and starts a sync now.
        if (!isAlertsEnabled(context) && FleetWidget.getAllWidgetIds(context).length == 0) return;
        String scope = hashScope(PanelSync.readSessionCookie(CloudRegion.getCloudBaseUrl(context)));
        if (!scope.equals(getPrefs(context).getString("scope", null))) {
            clearScope(context, scope);
            scheduleJobs(context, true);
        }
    }

    /**
     * Raising the generation makes running jobs drop their results, and the empty scope forces the
     * next sync to reset again for whatever session it finds.
     */
    static void bumpAccountGeneration(Context context) {
        // Running jobs compare this generation to detect an account change.
        getPrefs(context).edit().putLong("accountGeneration",
                getPrefs(context).getLong("accountGeneration", 0) + 1).apply();
        clearScope(context, "");
        scheduleJobs(context, true);
    }

    static void setAlerts(Context context, boolean enabled) {
        // Called with the current value, this does nothing, so the timestamp and cursor keep their
        // values.
        if (enabled == isAlertsEnabled(context)) return;
        // Reset the cloud cursor and record when alerts changed, so no history is backfilled.
        getPrefs(context).edit().putBoolean("alerts", enabled).putLong("cursor", -1)
                .putLong("lanEnabledAt", System.currentTimeMillis()).apply();
        if (!enabled) {
            context.getSystemService(JobScheduler.class).cancel(TEST_JOB_ID);
            // Clear already posted rig notifications immediately.
            cancelRigNotifications(context);
        }
        scheduleJobs(context, true);
    }

    static void scheduleJobs(Context context, boolean runNow) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // With nothing to update, both sync jobs are cancelled and none is scheduled.
        if (!isAlertsEnabled(context) && FleetWidget.getAllWidgetIds(context).length == 0) {
            scheduler.cancel(PERIODIC_JOB_ID);
            scheduler.cancel(ONE_OFF_JOB_ID);
            return;
        }
        ComponentName service = new ComponentName(context, FleetMonitorJob.class);
        boolean scheduled = false;
        // The periodic job is scheduled only if it is not pending, so an existing period is kept;
        // the one-off job is scheduled again each time runNow is set.
        for (JobInfo job : scheduler.getAllPendingJobs()) if (job.getId() == PERIODIC_JOB_ID) scheduled = true;
        if (!scheduled) scheduler.schedule(new JobInfo.Builder(PERIODIC_JOB_ID, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000).setPersisted(true).build());
        if (runNow) scheduler.schedule(new JobInfo.Builder(ONE_OFF_JOB_ID, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(0).build());
    }

    static void enableAlerts(Activity activity, boolean enabled) {
        setAlerts(activity, enabled);
        // The permission is requested at most once, guarded by the askedPermission flag, and only
        // on Android 13 and later.
        if (enabled && !isAlertingEnabled(activity)) {
            SharedPreferences prefs = getPrefs(activity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED &&
                    !prefs.getBoolean("askedPermission", false)) {
                prefs.edit().putBoolean("askedPermission", true).apply();
                activity.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, PERMISSION_REQUEST_CODE);
            }
        }
        // Turning alerts on sends a test notification once notifications can arrive.
        if (enabled) scheduleDeliveryTest(activity);
    }

    static void setNotificationPermission(Context context, boolean asked) {
        getPrefs(context).edit().putBoolean("askedPermission", asked).apply();
        // Whatever the caller passes is saved, and a sync runs right away to pick up the
        // permission's new state.
        scheduleJobs(context, true);
    }

    /**
     * Example: with no stored keys, enabled=true applies setAlerts(true); if "alerts" exists but
     * "masterAlerts" does not, the stored alerts value wins unless write is true; if
     * "masterAlerts" is stored as true, a call with true changes nothing unless write is true.
     */
    static void setMasterAlerts(Context context, boolean enabled, boolean write) {
        SharedPreferences prefs = getPrefs(context);
        boolean hadMaster = prefs.contains("masterAlerts");
        boolean hadLegacy = prefs.contains("alerts");
        // Apply only when the master switch changes, or when it is first set
        // without a stored alerts setting.
        boolean keepCurrent = hadMaster ?
                prefs.getBoolean("masterAlerts", false) == enabled : hadLegacy;
        prefs.edit().putBoolean("masterAlerts", enabled).apply();
        if (write || !keepCurrent) setAlerts(context, enabled);
    }
}
