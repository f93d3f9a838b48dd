/*
 * Runs app self-updates for a WebView page. Each entry point takes a request id and answers
 * through Reply with JSON holding data, a status or an error code. check and install run on the
 * given executor and load a release manifest from the backend, or from SITE's update.json when
 * that fails, and then validate it. install downloads the APK into the cache and checks its hash,
 * package name, version and single signing certificate against the installed app. It then hands
 * the file to the system installer on the UI thread. The downloading flag, taken under the
 * instance lock, lets only one install run at a time. Shared preferences hold a reminder that is
 * set when the user is sent to security settings.
 */
package com.seldero.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class AppUpdater {
    /**
     * The seldero.downloads property replaces this default. The value is also the prefix a
     * manifest's apkUrl must start with.
     */
    private static final String SITE = System.getProperty("seldero.downloads",
        "https://downloads.example/");
    /**
     * Receives the request id and a JSON text. It is called from the executor thread or the UI
     * thread, depending on the method.
     */
    interface Reply {
        void send(String requestId, String responseJson);
    }

    private final Activity activity;
    private final WebView webView;
    private final ExecutorService queue;
    private final Reply reply;
    private final SharedPreferences preferences;
    /**
     * Read and written only inside synchronized (this).
     */
    private boolean downloading;
    /**
     * Set and consumed on the UI thread only.
     */
    private File pendingInstaller;

    AppUpdater(Activity activity, WebView webView, ExecutorService queue, Reply reply) {
        this.activity = activity;
        this.webView = webView;
        this.queue = queue;
        this.reply = reply;
        // This private preferences file holds restoreReminder and beforeVersion.
        preferences = activity.getSharedPreferences("app-updates", Activity.MODE_PRIVATE);
    }

    /**
     * Flag 0 is enough for version checks, while verify passes GET_SIGNATURES to read the signing
     * certificate.
     */
    private PackageInfo installed(int flags) throws Exception {
        return activity.getPackageManager()
            .getPackageInfo(activity.getPackageName(), flags);
    }

    /**
     * Failures while building or delivering the reply are swallowed, so they never escape the
     * lambdas that call this.
     */
    private void send(String id, String status) {
        try {
            reply.send(id, new JSONObject().put("status", status).toString());
        } catch (Exception ignored) {}
    }

    void error(String id, String code) {
        try {
            reply.send(id, new JSONObject().put("error", code).toString());
        } catch (Exception ignored) {}
    }

    /**
     * Any exception from the backend, including a non-200 reply, triggers the fallback fetch from
     * SITE.
     */
    private JSONObject manifest() throws Exception {
        JSONObject update;
        try {
            update = AppBackend.get("release");
        } catch (Exception ignored) {
            // Fall back to the static manifest when the backend is unreachable
            final HttpURLConnection remote = (HttpURLConnection) new URL(SITE + "update.json")
                .openConnection();
            try {
                remote.setInstanceFollowRedirects(false);
                remote.setUseCaches(false);
                remote.setConnectTimeout(8000);
                remote.setReadTimeout(8000);
                if (remote.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IllegalStateException("update_check_unavailable");
                }
                try (InputStream input = remote.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    final byte[] buffer = new byte[4096];
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        // The 32 KiB limit is checked before writing, so a manifest of exactly
                        // 32768 bytes is accepted.
                        if (output.size() + length > 32768) {
                            throw new IllegalStateException("invalid_update_manifest");
                        }
                        output.write(buffer, 0, length);
                    }
                    update = new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                }
            } finally {
                remote.disconnect();
            }
        }
        // Manifests from both sources go through the same checks. optString and optInt yield an
        // empty string or 0 for missing fields, so an absent field fails validation instead of
        // throwing.
        final String apkUrl = update.optString("apkUrl");
        // versionCode must be at least 1 and versionName must look like 1.2.3. sha256 must be 64
        // hex digits. apkUrl must be SITE + "latest.apk" or a file such as SITE +
        // "SeldeRo-v1.2.3.apk". Pattern.quote makes the dots in SITE match literally.
        if (update.optInt("versionCode", 0) < 1 ||
            !update.optString("versionName").matches("[0-9]+\\.[0-9]+\\.[0-9]+") ||
            !update.optString("sha256").matches("[A-Fa-f0-9]{64}") ||
            (!apkUrl.equals(SITE + "latest.apk") && !apkUrl.matches(
            Pattern.quote(SITE) + "BargainBarge-v[0-9]+\\.[0-9]+\\.[0-9]+\\.apk"))) {
            throw new IllegalStateException("invalid_update_manifest");
        }
        return update;
    }

    /**
     * Replies with the manifest plus the installed version fields. If the manifest says 12 and the
     * app is at 11, updateAvailable is true. Any failure collapses to update_check_unavailable.
     */
    void check(String id) {
        queue.execute(() -> {
            try {
                final JSONObject update = manifest();
                final PackageInfo current = installed(0);
                update.put("installedVersionCode", current.versionCode)
                    .put("installedVersionName", current.versionName)
                    .put("updateAvailable", update.getInt("versionCode") > current.versionCode);
                reply.send(id, update.toString());
            } catch (Exception ignored) {
                error(id, "update_check_unavailable");
            }
        });
    }

    /**
     * Runs on the caller's thread. The reminder is reported only when the flag is set and the
     * app's versionCode has grown past the saved one, so a saved 11 with 12 installed gives true.
     * The MAX_VALUE default keeps it false when nothing was saved.
     */
    void settingsState(String id) {
        try {
            final boolean expected = preferences.getBoolean("restoreReminder", false);
            final int before = preferences.getInt("beforeVersion", Integer.MAX_VALUE);
            final boolean pending = expected &&
                installed(0).versionCode > before;
            final JSONObject state = new JSONObject()
                .put("canInstall", activity.getPackageManager().canRequestPackageInstalls())
                .put("isSamsung", "samsung".equalsIgnoreCase(Build.MANUFACTURER))
                .put("restoreReminder", pending);
            reply.send(id, state.toString());
        } catch (Exception ignored) {
            error(id, "settings_unavailable");
        }
    }

    /**
     * Runs on the UI thread. install opens this app's unknown-sources page. security saves the
     * current versionCode and sets the reminder before opening security settings, and restore
     * opens the same screen without touching preferences.
     */
    void openSettings(String target, String id) {
        activity.runOnUiThread(() -> {
            try {
                final Intent intent;
                if ("install".equals(target)) {
                    intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                } else if ("security".equals(target) || "restore".equals(target)) {
                    if ("security".equals(target)) {
                        preferences.edit()
                            .putBoolean("restoreReminder", true)
                            .putInt("beforeVersion", installed(0).versionCode)
                            .apply();
                    }
                    intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                } else {
                    error(id, "invalid_settings");
                    return;
                }
                // If no activity can handle the intent, startActivity throws and the reply is
                // settings_unavailable.
                activity.startActivity(intent);
                send(id, "settings_opened");
            } catch (Exception ignored) {
                error(id, "settings_unavailable");
            }
        });
    }

    /**
     * Only the flag is cleared, and beforeVersion keeps its last value.
     */
    void dismissReminder(String id) {
        preferences.edit().putBoolean("restoreReminder", false).apply();
        send(id, "dismissed");
    }

    /**
     * Streams the file through SHA-256 and returns 64 lowercase hex digits. Callers compare the
     * result case-insensitively with the manifest value.
     */
    private String sha256(File file) throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            final byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
        }
        final StringBuilder hex = new StringBuilder();
        for (byte value : digest.digest()) {
            // Masking with 0xff turns the signed byte into 0 to 255, so -1 prints as ff.
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }

    @SuppressWarnings("deprecation")
    private void verify(File file, JSONObject update) throws Exception {
        if (!sha256(file).equalsIgnoreCase(update.getString("sha256"))) {
            throw new IllegalStateException("update_verification_failed");
        }
        final PackageInfo archive = activity.getPackageManager().getPackageArchiveInfo(
            file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        final PackageInfo current = installed(PackageManager.GET_SIGNATURES);
        if (archive == null || !activity.getPackageName().equals(archive.packageName) ||
            archive.versionCode != update.getInt("versionCode") ||
            archive.versionCode <= current.versionCode ||
            !update.getString("versionName").equals(archive.versionName) ||
            current.signatures == null || current.signatures.length != 1 ||
            archive.signatures == null || archive.signatures.length != 1 ||
            !Arrays.equals(current.signatures[0].toByteArray(),
                archive.signatures[0].toByteArray())) {
            throw new IllegalStateException("update_verification_failed");
        }
    }

    /**
     * The flag is claimed under the lock before queueing, so a second call during a run gets
     * update_in_progress at once. The finally block clears it when the background work ends, even
     * if the UI-thread step is still pending.
     */
    void install(String id) {
        synchronized (this) {
            if (downloading) {
                error(id, "update_in_progress");
                return;
            }
            downloading = true;
        }
        queue.execute(() -> {
            File partial = null;
            try {
                final JSONObject update = manifest();
                // The version is compared again here, so an already current app gets up_to_date
                // and no download starts.
                if (update.getInt("versionCode") <= installed(0).versionCode) {
                    send(id, "up_to_date");
                    return;
                }
                final File directory = new File(activity.getCacheDir(), "updates");
                if (!directory.isDirectory() && !directory.mkdirs()) {
                    throw new IllegalStateException("update_storage_unavailable");
                }
                // The file name holds the versionCode, so a cached copy with a matching hash is
                // reused and one with a mismatched hash is deleted and fetched again.
                final File target = new File(directory,
                    "bargain-barge-" + update.getInt("versionCode") + ".apk");
                if (target.exists() && !sha256(target).equalsIgnoreCase(
                    update.getString("sha256"))) {
                    target.delete();
                }
                if (!target.exists()) {
                    // Each download writes to the same part file, truncating it, and the catch
                    // block deletes it on failure.
                    partial = new File(directory, "download.part");
                    final HttpURLConnection connection =
                        (HttpURLConnection) new URL(update.getString("apkUrl")).openConnection();
                    try {
                        // Redirects are not followed, so apkUrl must answer 200 directly.
                        connection.setInstanceFollowRedirects(false);
                        connection.setUseCaches(false);
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(30000);
                        if (connection.getResponseCode() !=
                            HttpURLConnection.HTTP_OK) {
                            throw new IllegalStateException("update_download_failed");
                        }
                        // This is -1 when the length is unknown. In that case the size pre-check
                        // and the final length check are skipped, and percent stays 0.
                        final long total = connection.getContentLengthLong();
                        // The two-minute deadline covers the whole body and is checked after each
                        // chunk.
                        final long deadline = System.currentTimeMillis() + 120000;
                        if (total > 64L * 1024L * 1024L) {
                            throw new IllegalStateException("update_too_large");
                        }
                        try (InputStream input = connection.getInputStream();
                             FileOutputStream output = new FileOutputStream(partial)) {
                            final byte[] buffer = new byte[16384];
                            long written = 0;
                            int length;
                            int progressPercent = -1;
                            while ((length = input.read(buffer)) != -1) {
                                written += length;
                                // The 64 MiB cap also applies to the bytes actually received,
                                // since the declared length can be absent.
                                if (written > 64L * 1024L * 1024L ||
                                    System.currentTimeMillis() > deadline) {
                                    throw new IllegalStateException("update_download_failed");
                                }
                                output.write(buffer, 0, length);
                                // With a total of 10,000,000 bytes and 2,500,000 written, this
                                // gives 25.
                                final int percent = total > 0 ?
                                    (int) Math.min(100, written * 100 / total) : 0;
                                // Report progress in steps of at least 5 percent
                                if (percent >= progressPercent + 5) {
                                    progress(percent);
                                    progressPercent = percent;
                                }
                            }
                            // Stops a short body that ended early from being verified and
                            // installed.
                            if (total >= 0 && written != total) {
                                throw new IllegalStateException("update_download_failed");
                            }
                            // Flushes the file to disk before it is verified and renamed.
                            output.getFD().sync();
                        }
                    } finally {
                        connection.disconnect();
                    }
                    // The part file is verified before the rename. The target is then verified
                    // again below, whether it was just downloaded or found in the cache.
                    verify(partial, update);
                    if (!partial.renameTo(target)) {
                        throw new IllegalStateException("update_storage_unavailable");
                    }
                }
                verify(target, update);
                activity.runOnUiThread(() -> {
                    // Stored before the permission check, so the file is kept even when
                    // permission_required is returned.
                    pendingInstaller = target;
                    if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        send(id, "permission_required");
                        return;
                    }
                    try {
                        launchInstaller();
                        send(id, "installer_opened");
                    } catch (Exception blocked) {
                        // A failure from FileProvider or startActivity is reported as
                        // installer_blocked.
                        error(id, "installer_blocked");
                    }
                });
            } catch (Exception e) {
                if (partial != null) partial.delete();
                // Only a verification failure keeps its own code. Every other error, including a
                // bad manifest or missing storage, is reported as update_download_failed.
                error(id, "update_verification_failed".equals(e.getMessage()) ?
                    "update_verification_failed" : "update_download_failed");
            } finally {
                synchronized (this) {
                    downloading = false;
                }
            }
        });
    }

    /**
     * Consumes pendingInstaller and exposes it through the package's fileprovider authority. The
     * read-permission flag lets the installer open the content URI.
     */
    private void launchInstaller() {
        final File apk = pendingInstaller;
        pendingInstaller = null;
        final Uri uri = FileProvider.getUriForFile(activity,
            activity.getPackageName() + ".fileprovider", apk);
        final Intent intent = new Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * The optional call does nothing if the page has not defined the callback.
     */
    private void progress(int percent) {
        activity.runOnUiThread(() -> webView.evaluateJavascript(
            "window.seldeRoUpdateProgress?.(" + percent + ")", null));
    }

    /**
     * post runs the script on the WebView's UI thread, and the null check allows an updater built
     * without a WebView.
     */
    void resumed() {
        if (webView != null) {
            webView.post(() -> webView.evaluateJavascript(
                "window.seldeRoUpdateResumed?.()", null));
        }
    }
}
