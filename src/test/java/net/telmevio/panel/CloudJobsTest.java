/*
 * Tests FleetMonitorJob's cloud work: rig alert notifications with a stored cursor, the delivery
 * test, widget fleet data taken from the cloud, market-priced gross for panel rigs, and routing by
 * cloud region. Each test starts CloudStandIn, and for the market tests PanelStandIn, from an
 * edited copy of the stub JSON, sets the session cookie as Cloud sign-in would, and runs the job
 * as the scheduler does, waiting until it calls jobFinished. Results are read from notifications
 * tagged "rig", the fleet-widget-data and cursor preferences, and the server's request log of
 * "host path" strings, which lets tests count calls per endpoint. Cookies are cleared and
 * notification permission granted before each test.
 */
package net.telmevio.panel;

import static net.telmevio.panel.AppStartTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;
import android.webkit.CookieManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.telmevio.stubs.CloudStandIn;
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
import org.robolectric.shadows.ShadowJobService;

/** The cloud jobs (alerts, delivery test, cloud fleet for widgets, market gross, region) against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {
    /**
     * Base address passed to both servers; recordOwnerRigs also reads the panel state from it.
     */
    private static final String LAN = "http://telmevio-panel.local:8080/";
    /**
     * App widget id bound to FleetWidget by bindWidget.
     */
    private static final int WIDGET = 11;
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    private CloudStandIn cloud;
    private PanelStandIn panel;

    /**
     * Lets a lambda edit stub data while still throwing the checked JSONException.
     */
    interface Edit { void apply(JSONObject data) throws Exception; }

    @Before
    public void grantNotifications() {
        // Clearing every cookie keeps a session from an earlier test out of this one; the granted
        // permission lets the job post notifications.
        CookieManager.getInstance().removeAllCookies(null);
        shadowOf((Application) context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopStandIns() {
        if (cloud != null) cloud.stop();
        if (panel != null) panel.stop();
    }

    /**
     * Reads the named file from stubs.dir, applies the edit and writes the result to a new temp
     * file whose name starts with the stub name.
     */
    private static Path copy(String name, Edit edit) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                Paths.get(System.getProperty("stubs.dir"), name)), StandardCharsets.UTF_8));
        edit.apply(data);
        Path file = Files.createTempFile(name, ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** (Re)starts the cloud stand-in from a copy of its data, changed by edit. */
    private void startCloud(Edit edit) throws Exception {
        if (cloud != null) cloud.stop();
        cloud = CloudStandIn.start(copy("cloud-data.json", edit), LAN);
    }

    /** The session cookie as the Cloud sign-in leaves it. */
    private static void signIn(String base, String session) {
        // The cookie goes on the base's /cloud path with the telmevio_sess name, which is where
        // the job looks for the session of that region.
        CookieManager.getInstance().setCookie(base + "/cloud", "telmevio_sess=" + session + "; Path=/");
    }

    private void bindWidget() {
        // Makes AppWidgetManager report id WIDGET as a FleetWidget instance.
        shadowOf(AppWidgetManager.getInstance(context)).bindAppWidgetId(WIDGET,
                new ComponentName(context, FleetWidget.class));
    }

    /** Runs FleetMonitorJob as the scheduler does; gives whether it asked to be run again. */
    static boolean runJob(int id, PersistableBundle extras) {
        FleetMonitorJob job = Robolectric.setupService(FleetMonitorJob.class);
        // Only the job id and extras matter here; the other parameters are null or false.
        job.onStartJob(new JobParameters(null, null, id, extras, null, null, 0,
                false, false, false, null, null, null));
        ShadowJobService shadow = Shadow.extract(job);
        settle(shadow::getIsJobFinished);
        // True when the job passed needsReschedule to jobFinished.
        return shadow.getIsRescheduleNeeded();
    }

    private boolean runJob() {
        // 148311 is the regular monitoring run; the delivery test runs under 148312.
        return runJob(148311, new PersistableBundle());
    }

    /** Posted "rig" notifications by id: their text. */
    private Map<Integer, String> rigAlerts() {
        // TreeMap keeps ids in ascending order, so key lists can be compared directly.
        Map<Integer, String> out = new TreeMap<>();
        for (StatusBarNotification n : notifications.getActiveNotifications()) {
            // Only "rig"-tagged notifications count; the delivery test's message is posted under
            // id -1.
            if ("rig".equals(n.getTag())) out.put(n.getId(), String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return out;
    }

    private SharedPreferences widgetData() {
        return context.getSharedPreferences("fleet-widget-data", 0);
    }

    private JSONObject fleet() throws Exception {
        // A missing fleet parses as an empty object, so cell then fails with the message below.
        return new JSONObject(widgetData().getString("fleet", "{}"));
    }

    private static JSONObject cell(JSONObject fleet, String name) throws Exception {
        JSONArray cells = fleet.getJSONArray("cells");
        for (int i = 0; i < cells.length(); i++) if (name.equals(cells.getJSONObject(i).getString("name"))) return cells.getJSONObject(i);
        throw new AssertionError("no cell " + name + " in " + fleet);
    }

    private long count(String prefix) {
        // Each logged request reads "host path", so a host or host-and-path prefix counts calls to
        // it.
        return cloud.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    // ---- 1. cloud alerts ----

    @Test
    public void alertsPostEachNewEventWithItsKindTextAndCommitTheCursor() throws Exception {
        startCloud(data -> {});
        signIn(CloudRegion.US_BASE_URL, "s1");
        FleetMonitorJob.setAlerts(context, true);
        // False means the job did not ask to run again.
        assertFalse(runJob());
        Map<Integer, String> alerts = rigAlerts();
        // Event 4 has no detail: not shown. The kind decides the text, not the server's detail.
        assertEquals(Arrays.asList(1, 2, 3), List.copyOf(alerts.keySet()));
        assertEquals("Rig is offline", alerts.get(1));
        assertEquals("Temperature too high · recovered", alerts.get(2));
        assertEquals("Low hashrate", alerts.get(3));
        StatusBarNotification first = notifications.getActiveNotifications()[0];
        assertEquals("rig-incidents", first.getNotification().getChannelId());
        // The cursor is the highest event id read, 4, even though event 4 was not shown.
        assertEquals(4, FleetMonitorJob.getPrefs(context).getLong("cursor", -1));

        // Seen events are not posted again: a dismissed one stays dismissed.
        notifications.cancelAll();
        // The second run reads from the cursor and finds nothing new; the summary was requested
        // once per run, twice in all.
        assertFalse(runJob());
        assertTrue(rigAlerts().isEmpty());
        assertEquals(2, count("cloud.example /cloud/mobile/summary"));
    }

    @Test
    public void aFullBatchOfHundredAsksForAnotherRunFromTheNewCursor() throws Exception {
        startCloud(data -> {
            JSONArray events = new JSONArray();
            // 130 offline events with ids 1 to 130, each with detail and a distinct stamp.
            for (int i = 1; i <= 130; i++) {
                events.put(new JSONObject().put("id", i).put("kind", "offline").put("title", "Rig " + i)
                        .put("detail", "down").put("active", 1).put("stamp", 1700000000 + i));
            }
            data.put("events", events);
        });
        signIn(CloudRegion.US_BASE_URL, "s1");
        FleetMonitorJob.setAlerts(context, true);
        // The first run reads one full batch of 100, posts 100 alerts, moves the cursor to 100 and
        // asks to run again; the second reads the remaining 30 and stops at 130.
        assertTrue(runJob());
        assertEquals(100, rigAlerts().size());
        assertEquals(100, FleetMonitorJob.getPrefs(context).getLong("cursor", -1));
        assertFalse(runJob());
        assertEquals(130, rigAlerts().size());
        assertEquals(130, FleetMonitorJob.getPrefs(context).getLong("cursor", -1));
    }

    @Test
    public void aSignedOutAnswerClearsTheAlertsTheCursorAndTheWidget() throws Exception {
        startCloud(data -> {});
        signIn(CloudRegion.US_BASE_URL, "s1");
        bindWidget();
        FleetMonitorJob.setAlerts(context, true);
        runJob();
        assertEquals(3, rigAlerts().size());
        assertEquals("Cloud", widgetData().getString("source", ""));

        // The cloud ends the session; the phone still holds the cookie.
        startCloud(data -> data.getJSONObject("sessions").remove("s1"));
        assertFalse(runJob());
        // That answer removes posted rig alerts, the widget's fleet data, and resets the cursor to
        // -1.
        assertTrue(rigAlerts().isEmpty());
        assertFalse(widgetData().contains("fleet"));
        assertEquals(-1, FleetMonitorJob.getPrefs(context).getLong("cursor", 0));
    }

    @Test
    public void aSessionOrRegionChangedDuringTheRequestDiscardsTheAnswer() throws Exception {
        startCloud(data -> {});
        FleetMonitorJob.setAlerts(context, true);
        // The two changes tried mid-request: a new session cookie, then a switch to the ru region.
        Runnable[] changes = {
            () -> signIn(CloudRegion.US_BASE_URL, "s2"),
            () -> context.getSharedPreferences("telmevio", 0).edit().putString("cloud_region", "ru").commit()};
        for (Runnable change : changes) {
            // Each round starts from the US session and the default region, so only the change
            // under test differs.
            signIn(CloudRegion.US_BASE_URL, "s1");
            context.getSharedPreferences("telmevio", 0).edit().remove("cloud_region").commit();
            FleetMonitorJob job = Robolectric.setupService(FleetMonitorJob.class);
            ShadowJobService shadow = Shadow.extract(job);
            // Holding the stand-in keeps the summary request waiting at the cloud.
            synchronized (cloud) {
                job.onStartJob(new JobParameters(null, null, 148311, new PersistableBundle(), null, null, 0,
                        false, false, false, null, null, null));
                settle(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getState() == Thread.State.BLOCKED
                        && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("CloudStandIn"))));
                change.run();
            }
            // Releasing the monitor lets the answer arrive; the job must drop it, posting nothing
            // and leaving the cursor at -1.
            settle(shadow::getIsJobFinished);
            assertTrue(rigAlerts().isEmpty());
            assertEquals(-1, FleetMonitorJob.getPrefs(context).getLong("cursor", 0));
        }
        // One summary request per round shows each request was sent and its answer discarded, not
        // skipped.
        assertEquals(2, count("cloud.example /cloud/mobile/summary"));
    }

    // ---- 2. delivery test ----

    private String deliveryTest() {
        // Scheduling succeeds only with alerts on, as the first assertion of the next test shows.
        assertTrue(FleetMonitorJob.scheduleDeliveryTest(context));
        // The scheduled job's own extras are passed on, so the run takes the delivery-test path.
        PersistableBundle extras = context.getSystemService(JobScheduler.class).getPendingJob(148312).getExtras();
        assertFalse(runJob(148312, extras));
        // The delivery test posts its result under id -1.
        return rigAlerts().get(-1);
    }

    @Test
    public void deliveryTestSaysWhatTheSummaryAnswered() throws Exception {
        signIn(CloudRegion.US_BASE_URL, "s1");
        assertFalse("alerts off: nothing to test", FleetMonitorJob.scheduleDeliveryTest(context));
        FleetMonitorJob.setAlerts(context, true);
        startCloud(data -> {});
        // The three outcomes: signed in, session ended, and server unreachable.
        assertEquals("Notifications from TELMEVIO Cloud arrive on this phone.", deliveryTest());
        startCloud(data -> data.getJSONObject("sessions").remove("s1"));
        assertEquals("Sign in to Cloud to receive rig alerts.", deliveryTest());
        cloud.stop();
        cloud = null;
        assertEquals("Could not reach TELMEVIO Cloud.", deliveryTest());
    }

    // ---- 3. widgets from the cloud ----

    @Test
    public void widgetWithoutAPanelShowsTheCloudInventoryJoinedWithProfitElseTheSummaryFleet() throws Exception {
        startCloud(data -> {});
        signIn(CloudRegion.US_BASE_URL, "s1");
        bindWidget();
        // With no panel recorded, the widget takes its fleet from the cloud inventory: 3 of 4
        // online, 2.5e8 H/s in total.
        assertFalse(runJob());
        assertEquals("Cloud", widgetData().getString("source", ""));
        JSONObject fleet = fleet();
        assertEquals(3, fleet.getInt("online"));
        assertEquals(4, fleet.getInt("total"));
        assertEquals(2.5e8, fleet.getDouble("hashrate"), 1);
        // The panel's profit row at its tariff (0.10 USD/kWh), less 24 h of the rig's watts.
        JSONObject alpha = cell(fleet, "Rig Alpha");
        assertEquals(3.0, alpha.getDouble("gross"), 1e-9);
        // Net subtracts a day of power: 24 h × 480 W = 11.52 kWh, × 0.10 = 1.152, so 3.0 − 1.152 =
        // 1.848.
        assertEquals(3.0 - 0.024 * 0.1 * 480, alpha.getDouble("net"), 1e-9);
        // A rig with only a direct route takes the cloud's profit and tariff (9 RUB at 90 = 0.10 USD).
        assertEquals(1.5 - 0.024 * 0.1 * 250, cell(fleet, "Rig Delta").getDouble("net"), 1e-9);
        assertFalse(cell(fleet, "Rig Beta").has("gross"));
        String text = AppStartTest.texts(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(WIDGET));
        assertTrue(text, text.contains("3 of 4 online"));
        // The inventory answer is enough, so the summary endpoint is not called.
        assertEquals(0, count("cloud.example /cloud/mobile/summary"));

        // Without the inventory the job falls back to the summary's fleet: 2 of 3 online, 2.0e8
        // H/s.
        startCloud(data -> data.remove("inventory"));
        assertFalse(runJob());
        assertEquals("Cloud", widgetData().getString("source", ""));
        fleet = fleet();
        assertEquals(2, fleet.getInt("online"));
        assertEquals(3, fleet.getInt("total"));
        assertEquals(2.0e8, fleet.getDouble("hashrate"), 1);
        assertTrue(cell(fleet, "Rig Beta").has("online"));
    }

    // ---- 4. market gross ----

    /** The panel with no rig reporting its own profit, so only a market quote can give a gross. */
    private void startPanelWithoutRigProfit() throws Exception {
        // Removing status.profit from every rig means any gross must come from the market quote.
        panel = PanelStandIn.start(copy("panel-data.json", data -> {
            JSONArray rigs = data.getJSONArray("rigs");
            for (int i = 0; i < rigs.length(); i++) rigs.getJSONObject(i).getJSONObject("status").remove("profit");
        }));
    }

    /** The owner's rigs in the LAN rig index with direct credentials, as the direct screen records them. */
    private void recordOwnerRigs() throws Exception {
        JSONObject login = new JSONObject().put("user", "admin").put("pass", "farm-panel-pass");
        // Logs in to the panel with the stub's credentials and records its rigs as the direct
        // screen would.
        JSONArray rigs = new LanClient(context, false).fetchJson(LAN, login, "/api/state").getJSONArray("rigs");
        LanPanelTest.recordOwnerRigs(context, rigs, "");
    }

    @Test
    public void qtcRigsWithoutGrossArePricedFromTheQuoteWhichIsCachedUntilItExpires() throws Exception {
        startPanelWithoutRigProfit();
        // The price was last updated 86392 s ago: its quote expires 8 s from now (24 h after it).
        startCloud(data -> data.getJSONObject("prices").getJSONObject("quantus").put("updated_ago_s", 86392));
        recordOwnerRigs();
        bindWidget();
        assertFalse(runJob());
        assertEquals("LAN", widgetData().getString("source", ""));
        JSONObject fleet = fleet();
        // 86400 / 60 s blocks * 10 QTC / 2e11 H/s * 0.42 USD per H/s and day.
        double perHash = 1440 * 10 / 2e11 * 0.42;
        assertEquals(1.2e8 * perHash, cell(fleet, "Rig Alpha").getDouble("gross"), 1e-9);
        assertEquals(0.8e8 * perHash, cell(fleet, "Rig Gamma").getDouble("gross"), 1e-9);
        assertFalse(cell(fleet, "qtc-5f3a9c").has("gross"));
        // The quote is cached in the dashboard preferences under market:qtc with its per-hash
        // value and expiry in seconds.
        JSONObject cached = new JSONObject(context.getSharedPreferences("telmevio-lan-dashboard", 0).getString("market:qtc", "{}"));
        assertEquals(perHash, cached.getDouble("per_hash"), 1e-18);
        // One call each to the price host and the pool info host built that quote.
        assertEquals(1, count("api.coingecko.com /api/v3/simple/price"));
        assertEquals(1, count("pool.kryptex.com /qtc/api/v1/pool/info"));

        // Reused while it lasts: no new quote.
        runJob();
        assertEquals(1.2e8 * perHash, cell(fleet(), "Rig Alpha").getDouble("gross"), 1e-9);
        assertEquals(1, count("api.coingecko.com"));

        // Expired: quoted again.
        while (System.currentTimeMillis() / 1000 <= cached.getLong("expires")) Thread.sleep(200);
        runJob();
        assertEquals(1.2e8 * perHash, cell(fleet(), "Rig Alpha").getDouble("gross"), 1e-9);
        // After expiry the next run fetches a new quote, giving the same gross.
        assertEquals(2, count("api.coingecko.com"));
    }

    @Test
    public void aStalePriceGivesNoGrossAndCachesNothing() throws Exception {
        startPanelWithoutRigProfit();
        // 90000 s is past the 86400 s limit, so the quote is already stale.
        startCloud(data -> data.getJSONObject("prices").getJSONObject("quantus").put("updated_ago_s", 90000));
        recordOwnerRigs();
        // Builds the dashboard directly, without the job; two rigs are online but none gets a
        // gross.
        JSONObject fleet = DashboardRigs.loadLanDashboard(context);
        assertEquals(2, fleet.getInt("online"));
        assertFalse(cell(fleet, "Rig Alpha").has("gross"));
        // A stale price is not stored, so the next load asks again.
        assertFalse(context.getSharedPreferences("telmevio-lan-dashboard", 0).contains("market:qtc"));
    }

    // ---- 5. region ----

    @Test
    public void theRussianRegionSendsEveryRequestToItsOwnHostOnly() throws Exception {
        startCloud(data -> {});
        signIn(CloudRegion.US_BASE_URL, "s1");
        // Sessions exist for both regions; with cloud_region set to ru only the ru base's cookie
        // and host should be used.
        signIn(CloudRegion.RU_BASE_URL, "r1");
        context.getSharedPreferences("telmevio", 0).edit().putString("cloud_region", "ru").commit();
        bindWidget();
        FleetMonitorJob.setAlerts(context, true);
        assertFalse(runJob());
        assertEquals("Cloud", widgetData().getString("source", ""));
        assertEquals(4, fleet().getInt("total"));
        assertEquals(3, rigAlerts().size());
        List<String> requests = cloud.requests();
        // Inventory, panel data and summary all go to the ru host, and the loop checks that no
        // request went anywhere else.
        assertTrue(requests.toString(), requests.contains("ru.cloud.example /cloud/panel/inventory")
                && requests.contains("ru.cloud.example /cloud/panel/data") && requests.contains("ru.cloud.example /cloud/mobile/summary"));
        for (String request : requests) assertTrue(request, request.startsWith("ru.cloud.example "));
    }

    @Test
    public void anUnknownRegionBaseIsRefusedBeforeAnyCookieIsSent() throws Exception {
        startCloud(data -> {});
        // A trailing slash, an upper-case host and an explicit port each make the base differ from
        // the known region bases.
        for (String base : new String[] {"https://cloud.example/", "https://RU.cloud.example", "https://cloud.example:443"}) {
            try {
                DashboardRigs.buildInventorySummary(context, base, "telmevio_sess=s1");
                fail(base);
            } catch (IllegalArgumentException expected) {
                assertEquals("Unknown TELMEVIO Cloud region", expected.getMessage());
            }
        }
        // No request reached the server, so each refusal came before any cookie was sent.
        assertTrue(cloud.requests().isEmpty());
        // The exact US base is accepted and its answer has no error key.
        assertNull(PanelSync.fetchRegionJson(CloudRegion.US_BASE_URL, "/cloud/panel/inventory", "telmevio_sess=s1").opt("error"));
    }
}
