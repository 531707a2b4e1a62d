/*
 * Exercises the in-app update flow under Robolectric against a CloudStandIn server whose APK feed
 * is set to a chosen release, while the package manager shadow is told what the downloaded and
 * staged archives hold, since the host cannot parse an APK. Tests reach the updates dialog through
 * the Cloud page's settings link, click its items, and wait for the result toast or for the job to
 * finish with AppStartTest.settle. The staged file under getVerifiedApk and the pending_version
 * and pending_sha256 preferences are the shared state that the check, the menu badge, the content
 * provider and the update job read. Assertions then look at active notifications, the scheduled
 * job, the installer intent and the provider's answers.
 */
package net.telmevio.panel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;

import net.telmevio.stubs.CloudStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.shadows.ShadowToast;

/** The "TELMEVIO updates" settings, the update check, the staged APK and the update job. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * Toast text expected when the feed's version is not newer than the installed one.
     */
    private static final String LATEST = "You have the latest version.";
    /**
     * Toast text expected when the check fails, whether the server is unreachable or the
     * downloaded archive fails verification.
     */
    private static final String FAILED = "Could not check or download the update.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Used to count active notifications; the update job and the automatic switch add and remove
     * them.
     */
    private final NotificationManager notifications = context.getSystemService(NotificationManager.class);
    /**
     * Null once a test stops the server itself, so stopCloud does not stop it a second time.
     */
    private CloudStandIn cloud;
    private MainActivity activity;

    @After
    public void stopCloud() {
        if (cloud != null) cloud.stop();
    }

    /** Serves the cloud stand-in's own data with its APK feed naming the given release. */
    private void startCloud(String version) throws Exception {
        // Each call replaces the running server, so a test can change the offered release between
        // steps.
        if (cloud != null) cloud.stop();
        // The build must set stubs.dir; Paths.get throws a NullPointerException if the property is
        // missing.
        Path stubs = Paths.get(System.getProperty("stubs.dir"));
        JSONObject data = new JSONObject(new String(Files.readAllBytes(stubs.resolve("cloud-data.json")),
                StandardCharsets.UTF_8));
        // Only apk.version changes; every other field is served exactly as in cloud-data.json.
        data.getJSONObject("apk").put("version", version);
        Path file = Files.createTempFile("cloud-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // The copy is removed when the JVM exits, not when the test ends.
        file.toFile().deleteOnExit();
        cloud = CloudStandIn.start(file, "http://telmevio-panel.local:8080/");
    }

    /**
     * SigningInfo cannot be built directly, so a shadow instance gets one Signature made from the
     * UTF-8 bytes of the given string; the same string gives equal signatures.
     */
    private static SigningInfo signedBy(String certificate) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(
                new Signature[] {new Signature(certificate.getBytes(StandardCharsets.UTF_8))});
        return info;
    }

    /**
     * The host cannot parse or sign an APK: the package manager is told the installed app's signer
     * and what the downloaded and staged archives contain.
     */
    private void archiveHolds(String packageName, String version, String certificate) throws Exception {
        PackageManager manager = context.getPackageManager();
        // Changes the installed package's own record, so the updater sees "telmevio" as the
        // current signer.
        PackageInfo installed = shadowOf(manager).getInternalMutablePackageInfo(context.getPackageName());
        installed.signingInfo = signedBy("telmevio");
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.versionName = version;
        // The version code is one above the installed one, so the archive is also newer by code.
        archive.setLongVersionCode(installed.getLongVersionCode() + 1);
        archive.signingInfo = signedBy(certificate);
        // The directory comes from getVerifiedApk, so it follows wherever AppUpdater keeps its
        // files; both archive names get the same info, since the check may read the download or
        // the staged copy.
        File directory = AppUpdater.getVerifiedApk(context).getParentFile();
        for (String name : new String[] {"download.apk", "verified.apk"}) {
            shadowOf(manager).setPackageArchiveInfo(new File(directory, name).getAbsolutePath(), archive);
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        // try-with-resources closes the caller's stream even when reading throws.
        try (InputStream in = input) {
            return in.readAllBytes();
        }
    }

    /** Stages the feed's file as fetchUpdate leaves it and returns its bytes. */
    private byte[] stageFeedRelease(String version) throws Exception {
        // Fetches the same URL AppUpdater downloads from; the cast fails with ClassCastException
        // if apkUrl is not https.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(AppUpdater.apkUrl).openConnection();
        byte[] body = readAll(connection.getInputStream());
        // The checksum header the server sends with the body, stored as the pending checksum so
        // later checks can compare against it.
        String sha256 = connection.getHeaderField("X-Telmevio-SHA256");
        File staged = AppUpdater.getVerifiedApk(context);
        staged.getParentFile().mkdirs();
        Files.write(staged.toPath(), body);
        // apply() updates the in-memory preferences at once, so the code under test reads these
        // values immediately.
        AppUpdater.getUpdatePrefs(context).edit().putString("pending_version", version)
                .putString("pending_sha256", sha256).apply();
        return body;
    }

    /**
     * Depth-first search that returns the first view of the type, the root included, or null if
     * none matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static View described(View root, String description) {
        for (View view : root.getTouchables()) {
            // String.valueOf turns a missing description into "null", so views without one never
            // match a real description.
            if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        }
        return null;
    }

    /** Opens the app's settings menu through the Cloud page's own settings link. */
    private void openSettingsMenu() {
        // Starts the app past the terms screen and waits until the account page is showing before
        // the WebView is used.
        activity = AppStartTest.startAccepted().get();
        AppStartTest.settle(() -> AppStartTest.screen(activity).contains("Account and connections"));
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        web.loadUrl("https://cloud.example/cloud");
        // The WebViewClient must intercept the app-settings link for the menu to open; idling the
        // main looper then runs the posted work that shows the dialog.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "telmevio-app://app-settings"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View openGeneralSettings() {
        openSettingsMenu();
        assertTrue(AppStartTest.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                "TELMEVIO updates"));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static String awaitToast() {
        // Waits past the "Checking" toast so the returned text is the outcome of the check.
        AppStartTest.settle(() -> ShadowToast.getLatestToast() != null
                && !ShadowToast.getTextOfLatestToast().startsWith("Checking"));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Runs the job as the scheduler does and waits for it to finish. */
    private void runUpdateJob() {
        AppUpdateJob job = Robolectric.setupService(AppUpdateJob.class);
        // With null parameters onStartJob must return true, meaning the work goes on off the main
        // thread; settle then waits until jobFinished is called, and the job must not ask to be
        // rescheduled.
        assertTrue(job.onStartJob(null));
        ShadowJobService shadow = shadowOf(job);
        AppStartTest.settle(shadow::getIsJobFinished);
        assertFalse(shadow.getIsRescheduleNeeded());
    }

    @Test
    public void updatesSectionShowsTheVersionAndItsSwitchSchedulesAndCancelsTheJob() throws Exception {
        startCloud("1.1.0");
        archiveHolds(context.getPackageName(), "1.1.0", "telmevio");
        View section = openGeneralSettings();
        String text = AppStartTest.texts(section);
        // texts joins view texts with newlines; 1.0.0 is the test app's installed version, and the
        // switch starts off.
        assertTrue(text, text.contains("Installed version\n1.0.0\n"));
        Switch automatic = find(section, Switch.class);
        assertFalse(automatic.isChecked());

        // Turning the switch on schedules a periodic, persisted job run by AppUpdateJob and stores
        // automatic=true.
        automatic.performClick();
        // Robolectric keeps one scheduler per context: the activity's is the one the switch used.
        JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(AppUpdater.jobId);
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(AppUpdateJob.class.getName(), job.getService().getClassName());
        assertTrue(AppUpdater.getUpdatePrefs(context).getBoolean("automatic", false));
        // With a newer feed and a matching archive, one run of the job posts exactly one
        // notification.
        runUpdateJob();
        assertEquals(1, notifications.getActiveNotifications().length);

        // Turning the switch off cancels the job, stores false, and removes the update
        // notification the job posted.
        automatic.performClick();
        assertNull(scheduler.getPendingJob(AppUpdater.jobId));
        assertFalse(AppUpdater.getUpdatePrefs(context).getBoolean("automatic", true));
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void checkSaysLatestClearsTheStagedFileAndReportsFailures() throws Exception {
        startCloud("1.1.0");
        // The release is staged while the feed offers 1.1.0; the feed then drops to 1.0.0, so the
        // check must clear the pending version and delete the staged file.
        stageFeedRelease("1.1.0");
        startCloud("1.0.0");
        View section = openGeneralSettings();
        assertTrue(AppStartTest.click(section, "Check for updates"));
        assertEquals(LATEST, awaitToast());
        assertEquals("", AppUpdater.getUpdatePrefs(context).getString("pending_version", ""));
        assertFalse(AppUpdater.getVerifiedApk(context).exists());

        // An older release in the feed also counts as already up to date.
        startCloud("0.9.5");
        ShadowToast.reset();
        assertTrue(AppStartTest.click(section, "Check for updates"));
        assertEquals(LATEST, awaitToast());

        // A newer release whose archive is another package is not staged.
        startCloud("1.1.0");
        // The archive claims another package name, so verification fails: the toast reports
        // failure, nothing is pending and the update directory is left empty.
        archiveHolds("net.example.other", "1.1.0", "telmevio");
        ShadowToast.reset();
        assertTrue(AppStartTest.click(section, "Check for updates"));
        assertEquals(FAILED, awaitToast());
        assertEquals("", AppUpdater.getPendingVersion(context));
        assertEquals(0, AppUpdater.getVerifiedApk(context).getParentFile().list().length);

        // With the server stopped and cloud cleared, the check cannot connect and reports failure;
        // @After then has nothing to stop.
        cloud.stop();
        cloud = null;
        ShadowToast.reset();
        assertTrue(AppStartTest.click(section, "Check for updates"));
        assertEquals(FAILED, awaitToast());
    }

    @Test
    public void stagedReleaseBadgesTheButtonAndOpensTheInstallerOnTheProviderUri() throws Exception {
        startCloud("1.1.0");
        archiveHolds(context.getPackageName(), "1.1.0", "telmevio");
        // A staged release makes the settings menu show a control described as "Update available",
        // found by its content description.
        byte[] apk = stageFeedRelease("1.1.0");
        openSettingsMenu();
        View update = described(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Update available");
        update.performClick();
        Intent[] started = new Intent[1];
        // The one-element array lets the polling lambda keep the intent it read, since
        // getNextStartedActivity removes it from the queue.
        AppStartTest.settle(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent installer = started[0];
        // The provider URI is the provider's authority plus Telmevio_<version>.apk; it never
        // exposes the internal file path.
        Uri uri = Uri.parse("content://net.telmevio.panel.updates/Telmevio_1.1.0.apk");
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(uri, installer.getData());
        assertEquals(UpdateApkProvider.APK_MIME_TYPE, installer.getType());
        // Without the read grant the installer could not open the provider URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        ContentResolver resolver = context.getContentResolver();
        assertEquals(UpdateApkProvider.APK_MIME_TYPE, resolver.getType(uri));
        // The query gives the display name and a size equal to the staged bytes.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Telmevio_1.1.0.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Robolectric cannot close a ParcelFileDescriptor on this JDK; the stream closes the file.
        ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r");
        assertArrayEquals(apk, readAll(new FileInputStream(file.getFileDescriptor())));
        // Write and read-write modes, another version's name and the internal file path are each
        // refused with FileNotFoundException.
        for (String[] refused : new String[][] {{uri.toString(), "w"}, {uri.toString(), "rw"},
                {"content://net.telmevio.panel.updates/Telmevio_1.0.9.apk", "r"},
                {"content://net.telmevio.panel.updates/files/verified.apk", "r"}}) {
            try {
                resolver.openFileDescriptor(Uri.parse(refused[0]), refused[1]);
                fail(refused[0] + " " + refused[1]);
            } catch (FileNotFoundException expected) {
            }
        }
        // A name for any version other than the staged one has no MIME type.
        assertNull(resolver.getType(Uri.parse("content://net.telmevio.panel.updates/Telmevio_1.0.9.apk")));
    }

    @Test
    public void updateJobNotifiesOnlyForANewerReleaseInTheStoredLanguage() throws Exception {
        startCloud("1.0.0");
        // Turns automatic updates on directly, without the settings screen.
        assertTrue(AppUpdater.setAutomaticUpdates(context, true, true));
        // A feed at the installed version gives no notification.
        runUpdateJob();
        assertEquals(0, notifications.getActiveNotifications().length);

        startCloud("1.1.0");
        archiveHolds(context.getPackageName(), "1.1.0", "telmevio");
        runUpdateJob();
        // The job stages 1.1.0 and posts a notification whose title must be the exact escaped
        // string below rather than the English text.
        Notification posted = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("\u0414\u043e\u0441\u0442\u0443\u043f\u043d\u043e \u043e\u0431\u043d\u043e\u0432\u043b\u0435\u043d\u0438\u0435",
                posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("1.1.0", AppUpdater.getPendingVersion(context));
        Intent installer = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping the notification opens the installer on the same provider URI buildUpdateUri
        // gives for the pending version.
        assertEquals(UpdateApkProvider.buildUpdateUri(context, "1.1.0"), installer.getData());
    }

    @Test
    public void versionsCompareBySegmentAndMalformedOnesAreRefused() {
        // Segments compare as numbers, so 10 beats 9 although "1.10" sorts before "1.9" as text.
        assertTrue(AppUpdater.compareVersions("1.10", "1.9") > 0);
        // A missing trailing segment counts as zero.
        assertEquals(0, AppUpdater.compareVersions("1.2", "1.2.0"));
        assertTrue(AppUpdater.compareVersions("0.9.5", "1.0.0") < 0);
        // Each of these malformed versions must be refused with IllegalArgumentException,
        // whichever side it is passed on.
        for (String bad : new String[] {"1", "1.2.3.4.5", "1.a", "123456789.1"}) {
            try {
                AppUpdater.compareVersions(bad, "1.0");
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void verificationRefusesAWrongChecksumAndAnotherSigner() throws Exception {
        // Placed where archiveHolds registers package info, the directory of getVerifiedApk, so
        // the signer check can find it.
        File apk = new File(context.getFilesDir(), "app-update/download.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "not really an apk".getBytes(StandardCharsets.UTF_8));
        // A digest that these bytes must not match, so only the checksum can fail here.
        String sha256 = "4b5f6a0d1c3e8f7a2b9c0d1e2f3a4b5c6d7e8f9a0b1c2d3e4f5a6b7c8d9e0f1a";
        expectRefusal(apk, sha256, "APK checksum mismatch");
        // The correct digest lets the next call get past the checksum and fail on the signer.
        String real = sha256(apk);
        archiveHolds(context.getPackageName(), "1.1.0", "someone else");
        expectRefusal(apk, real, "APK signing certificate mismatch");
        archiveHolds(context.getPackageName(), "1.1.0", "telmevio");
        // Correct checksum, package, version and signer: verifyApk returns without throwing.
        AppUpdater.verifyApk(context, apk, "1.1.0", real);
    }

    private void expectRefusal(File apk, String sha256, String message) throws Exception {
        try {
            AppUpdater.verifyApk(context, apk, "1.1.0", sha256);
            fail(message);
        } catch (IOException expected) {
            // Pins the exact message, so a refusal for a different reason fails the test.
            assertEquals(message, expected.getMessage());
        }
    }

    private static String sha256(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath()))) {
            // %02x prints a byte as two lowercase hex digits, negative bytes included (-1 gives
            // "ff"), matching a lowercase hex digest.
            hex.append(String.format("%02x", value));
        }
        return hex.toString();
    }
}
