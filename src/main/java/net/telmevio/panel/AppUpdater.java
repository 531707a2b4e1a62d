/*
 * Checks a fixed HTTPS address for a newer signed APK of the installed app, downloads it into
 * private storage, verifies it and keeps it staged for install. A HEAD probe reads the release
 * version from the Content-Disposition header and records it as the offered version. A GET then
 * streams the file, and verifyApk checks its SHA-256 checksum, package name, version and signers
 * before the file is renamed into place. The staged version and checksum live in the app-updates
 * preferences, and getPendingVersion re-validates them against the installed version and the file
 * on every read. refreshOffer, fetchUpdate and verifyPendingUpdate are synchronized on the class,
 * so these three never run at the same time.
 */
package net.telmevio.panel;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class AppUpdater {
    /**
     * Both the HEAD probe and the GET download use this address, and each must answer with status
     * 200 directly, without a redirect.
     */
    static final String apkUrl = "https://cloud.example/android/panel.apk";
    /**
     * Identifies the periodic job, so scheduling again replaces the job and cancel removes it.
     */
    static final int jobId = 148306;
    /**
     * 32 MiB is 33,554,432 bytes; the download loop and computeSha256 both reject anything larger.
     */
    private static final long maxApkSize = 32L * 1024L * 1024L;
    private static final Pattern versionPattern = Pattern.compile("[0-9]{1,8}(?:\\.[0-9]{1,8}){1,3}");
    /**
     * Content-Disposition must match this exact form; group 1 is the release version, e.g.
     * Telmevio_1.4.2.apk gives 1.4.2.
     */
    private static final Pattern filenamePattern =
            Pattern.compile("attachment; filename=\"Telmevio_(" + versionPattern + ")\\.apk\"");

    /**
     * The staged, verified APK sits in internal storage; fetchUpdate, getPendingVersion and
     * UpdateApkProvider all find it through this path.
     */
    static File getVerifiedApk(Context context) {
        return new File(new File(context.getFilesDir(), "app-update"), "verified.apk");
    }

    /**
     * Holds offered_version, offer_checked, pending_version, pending_sha256 and the automatic and
     * russian flags.
     */
    static SharedPreferences getUpdatePrefs(Context context) {
        return context.getSharedPreferences("app-updates", Context.MODE_PRIVATE);
    }

    /**
     * API 28 and later report the full long version code; older releases only have the int field.
     */
    private static long versionCodeOf(PackageInfo packageInfo) {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode;
    }

    // Compares dot-separated numeric versions segment by segment; missing segments count as zero.
    static int compareVersions(String first, String second) {
        // Validating first means parseInt below cannot fail or overflow.
        if (!versionPattern.matcher(first).matches() || !versionPattern.matcher(second).matches()) {
            throw new IllegalArgumentException("Invalid release version");
        }
        String[] firstParts = first.split("\\.");
        String[] secondParts = second.split("\\.");
        // For example, 1.10 against 1.9 is positive because 10 > 9 as numbers, and 1.4 against
        // 1.4.0 gives 0.
        for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++) {
            int firstPart = i < firstParts.length ? Integer.parseInt(firstParts[i]) : 0;
            int secondPart = i < secondParts.length ? Integer.parseInt(secondParts[i]) : 0;
            if (firstPart != secondPart) return Integer.compare(firstPart, secondPart);
        }
        return 0;
    }

    static synchronized void refreshOffer(Context context) throws IOException {
        SharedPreferences prefs = getUpdatePrefs(context);
        long now = System.currentTimeMillis();
        long checked = prefs.getLong("offer_checked", 0L);
        // Skips the probe if the last check was under 60 seconds ago. A negative difference does
        // not skip, so a stored time in the future after a clock change cannot block checks. For
        // example, a check 30,000 ms ago returns early, and one 61,000 ms ago probes again.
        if (now - checked >= 0L && now - checked < 60_000L) return;
        HttpsURLConnection probe = openApkConnection("HEAD");
        try {
            // A probe failure propagates as IOException and leaves the previous offer and
            // timestamp as they were.
            recordOffer(prefs, readReleaseVersion(probe));
        } finally {
            probe.disconnect();
        }
    }

    /**
     * Redirects are not followed, so a 3xx reaches readReleaseVersion as a non-200 code and is
     * rejected. Caching is off, so each call reaches the server. The timeouts are 8 s to connect
     * and 12 s between reads.
     */
    private static HttpsURLConnection openApkConnection(String method) throws IOException {
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(apkUrl).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(12_000);
        return connection;
    }

    /**
     * refreshOffer throttles on the timestamp written here, so the probe in fetchUpdate also
     * restarts the one-minute window.
     */
    private static void recordOffer(SharedPreferences prefs, String version) {
        prefs.edit()
                .putString("offered_version", version)
                .putLong("offer_checked", System.currentTimeMillis())
                .apply();
    }

    /**
     * The same flag is used for the installed package and for the downloaded archive, so
     * getSigners reads the matching field on both.
     */
    private static int getSignatureFlags() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    }

    /**
     * Returns false when the scheduler rejects the job, and the stored flags are then left
     * unchanged.
     */
    static boolean setAutomaticUpdates(Context context, boolean enabled, boolean russian) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (enabled) {
            // The job runs every 8 hours (28,800,000 ms), persists across reboots, and waits for
            // any network and an idle device.
            JobInfo job = new JobInfo.Builder(jobId,
                    new ComponentName(context, AppUpdateJob.class))
                    .setPeriodic(8L * 60L * 60L * 1_000L)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setRequiresDeviceIdle(true)
                    .build();
            if (scheduler.schedule(job) != JobScheduler.RESULT_SUCCESS) return false;
        } else {
            // Cancels by the same jobId used for scheduling, then calls
            // AppUpdateJob.cancelNotification.
            scheduler.cancel(jobId);
            AppUpdateJob.cancelNotification(context);
        }
        getUpdatePrefs(context).edit()
                .putBoolean("automatic", enabled)
                .putBoolean("russian", russian)
                .apply();
        return true;
    }

    static boolean isUpdateAvailable(Context context) {
        SharedPreferences prefs = getUpdatePrefs(context);
        String offered = prefs.getString("offered_version", "");
        // && binds tighter than ||, so the result is true when a staged update exists, or when the
        // offered version is well-formed and newer. The pattern test also keeps an empty or
        // malformed offered string away from compareVersions, which would throw on it.
        return !getPendingVersion(context).isEmpty()
                || versionPattern.matcher(offered).matches()
                && compareVersions(offered, getInstalledVersion(context)) > 0;
    }

    /**
     * A lookup failure for the app's own package is rethrown unchecked, so callers need no checked
     * handling.
     */
    static String getInstalledVersion(Context context) {
        try {
            return getInstalledPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException error) {
            throw new IllegalStateException(error);
        }
    }

    private static PackageInfo getInstalledPackageInfo(Context context)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(),
                getSignatureFlags());
    }

    /**
     * Returns null when the needed field is absent; on API 28 and later the APK content signers
     * are used.
     */
    private static Signature[] getSigners(PackageInfo packageInfo) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P) {
            return packageInfo.signatures;
        }
        return packageInfo.signingInfo == null
                ? null : packageInfo.signingInfo.getApkContentsSigners();
    }

    static String parseFileVersion(String header) throws IOException {
        // A null header becomes an empty string and fails the match, throwing the same IOException
        // as a malformed header. matches() needs the whole header to fit, so extra parameters or
        // missing quotes also fail.
        Matcher matcher = filenamePattern.matcher(header == null ? "" : header);
        if (!matcher.matches()) throw new IOException("Missing APK release version");
        return matcher.group(1);
    }

    private static String readReleaseVersion(HttpsURLConnection connection) throws IOException {
        // getResponseCode sends the request. The content type must equal the APK MIME type
        // exactly, so a value with added parameters is rejected.
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
                || !UpdateApkProvider.APK_MIME_TYPE.equals(connection.getContentType())) {
            throw new IOException("APK feed unavailable");
        }
        return parseFileVersion(connection.getHeaderField("Content-Disposition"));
    }

    /**
     * Returns the newly staged version, or a still-valid staged version, or "" when the server's
     * release is not newer than the installed one. Any other failure throws.
     */
    static synchronized String fetchUpdate(Context context) throws Exception {
        SharedPreferences prefs = getUpdatePrefs(context);
        HttpsURLConnection probe = openApkConnection("HEAD");
        String version;
        String sha256;
        try {
            version = readReleaseVersion(probe);
            recordOffer(prefs, version);
            // The probe's checksum header only decides whether the staged file can be reused.
            sha256 = probe.getHeaderField("X-Telmevio-SHA256");
        } finally {
            probe.disconnect();
        }
        // The release is not newer, so the staged state and file are cleared and getPendingVersion
        // and the provider stop offering them.
        if (compareVersions(version, getInstalledVersion(context)) <= 0) {
            prefs.edit().remove("pending_sha256").remove("pending_version").apply();
            getVerifiedApk(context).delete();
            return "";
        }
        // Reuse the staged APK when its checksum is already known to match.
        if (version.equals(getPendingVersion(context)) && sha256 != null
                && sha256.equals(prefs.getString("pending_sha256", ""))) {
            // If re-verification fails, the exception is dropped and the file is downloaded again
            // below.
            try {
                return verifyPendingUpdate(context);
            } catch (Exception ignored) {
            }
        }
        HttpsURLConnection connection = openApkConnection("GET");
        File target = getVerifiedApk(context);
        File directory = target.getParentFile();
        File download = new File(directory, "download.apk");
        try {
            // Creates the app-update directory on first use.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Update directory unavailable");
            }
            // The GET response is checked on its own, because the served file may differ from what
            // the probe reported. The version and checksum taken here are the ones verified and
            // stored.
            version = readReleaseVersion(connection);
            sha256 = connection.getHeaderField("X-Telmevio-SHA256");
            // Requires exactly 64 lowercase hex digits, the form that computeSha256 produces.
            if (sha256 == null || !sha256.matches("[a-f0-9]{64}")) {
                throw new IOException("Missing APK checksum");
            }
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(download)) {
                byte[] buffer = new byte[32 * 1024];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The limit is checked before writing, so download.apk never grows past the
                    // cap. A 40 MiB body fails on the read that pushes the total past 33,554,432
                    // bytes.
                    if (total > maxApkSize) throw new IOException("APK is too large");
                    output.write(buffer, 0, read);
                }
                // Flushes the file to disk before it is hashed and renamed.
                output.getFD().sync();
            }
            // Verification runs on download.apk, so verified.apk is only replaced by a file that
            // passed.
            verifyApk(context, download, version, sha256);
            if (!download.renameTo(target)) {
                throw new IOException("Could not stage the update");
            }
            // Preferences are written only after the rename, and getPendingVersion also requires
            // the file to exist.
            prefs.edit()
                    .putString("pending_version", version)
                    .putString("pending_sha256", sha256)
                    .apply();
            return version;
        } finally {
            connection.disconnect();
            // After a successful rename this delete finds nothing; after any failure it removes
            // the partial or rejected download.
            download.delete();
        }
    }

    /**
     * getPendingVersion has already required the staged file to be newer and present; this
     * re-checks it against the checksum stored with it.
     */
    static synchronized String verifyPendingUpdate(Context context) throws Exception {
        String version = getPendingVersion(context);
        if (version.isEmpty()) throw new IOException("No downloaded update");
        verifyApk(context, getVerifiedApk(context), version,
                getUpdatePrefs(context).getString("pending_sha256", ""));
        return version;
    }

    static void verifyApk(Context context, File apk, String expectedVersion, String sha256)
            throws Exception {
        // The checksum is checked before the archive is parsed.
        String digest = computeSha256(apk);
        if (!sha256.equals(digest)) {
            throw new IOException("APK checksum mismatch");
        }
        PackageInfo installed = getInstalledPackageInfo(context);
        PackageInfo packageInfo = context.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), getSignatureFlags());
        // The archive must parse, carry the installed package name, declare exactly the expected
        // versionName, and be newer than the installed app by both version name and version code.
        // For example, installed 1.4.2 with code 42 and an APK of 1.4.3 with code 42 is rejected.
        if (packageInfo == null
                || !installed.packageName.equals(packageInfo.packageName)
                || !expectedVersion.equals(packageInfo.versionName)
                || compareVersions(expectedVersion, installed.versionName) <= 0
                || versionCodeOf(packageInfo) <= versionCodeOf(installed)) {
            throw new IOException("APK is not a newer TELMEVIO package");
        }
        Signature[] installedSigners = getSigners(installed);
        Signature[] packageSigners = getSigners(packageInfo);
        // Signer arrays are compared element by element in order, and an APK with no signers is
        // rejected.
        if (packageSigners == null || packageSigners.length == 0
                || !Arrays.equals(installedSigners, packageSigners)) {
            throw new IOException("APK signing certificate mismatch");
        }
    }

    private static String computeSha256(File file) throws Exception {
        // A missing file has length 0, so missing, empty and over-32 MiB files are all rejected
        // here before reading.
        if (file.length() <= 0 || file.length() > maxApkSize) {
            throw new IOException("Invalid APK size");
        }
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder builder = new StringBuilder(64);
        // Each byte becomes two lowercase hex digits, and the mask removes sign extension. For
        // example, byte 0xAB (-85) gives (-85 >> 4) & 15 = 10, which is 'a', and -85 & 15 = 11,
        // which is 'b'.
        for (byte value : digest.digest()) {
            builder.append(Character.forDigit((value >> 4) & 15, 16));
            builder.append(Character.forDigit(value & 15, 16));
        }
        return builder.toString();
    }

    static String getPendingVersion(Context context) {
        String version = getUpdatePrefs(context).getString("pending_version", "");
        // Returns the stored version only while it is well-formed, newer than the installed app
        // and backed by an existing file. Once the update is installed it is no longer newer, so
        // this yields "" without clearing anything.
        return versionPattern.matcher(version).matches()
                && compareVersions(version, getInstalledVersion(context)) > 0
                && getVerifiedApk(context).isFile() ? version : "";
    }

}
