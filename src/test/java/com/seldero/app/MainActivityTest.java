/*
 * Tests each bridge method from the page's side on a fresh Page and an emptied server: what the
 * page receives and, where it matters, the request line the server logged, the Intent the activity
 * started or the file behind it. The merchant test and the source gate test also show how the
 * SourceControls policy is fetched, cached and applied.
 */
package com.seldero.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

/** One test a job, called through the bridge as the page calls it. */
public class MainActivityTest extends ServedTest {
    @Test
    public void startLoadsTheBundledPageWithTheBridge() {
        assertEquals("file:///android_asset/index.html", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(page.bridge);
    }

    @Test
    public void updateCheckComparesTheReleaseWithTheInstalledVersion() throws Exception {
        release(2, "1.1.0", new byte[] {1});
        page.bridge.checkUpdate("check");
        final JSONObject reply = page.reply("check");
        // The installed app reads as versionCode 1 here, below the release's 2, so an update is
        // available.
        assertEquals(1, reply.getInt("installedVersionCode"));
        assertTrue(reply.getBoolean("updateAvailable"));
    }

    @Test
    public void updateInstallOpensTheInstallerOnTheVerifiedDownload() throws Exception {
        final byte[] apk = "signed apk".getBytes(UTF_8);
        release(2, "1.1.0", apk);
        // The archive matches the manifest's package, versionCode 2 and versionName, and its
        // signer 01 matches the installed app's, so verification passes.
        archive("com.seldero.app", 2, "1.1.0", "01");
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        page.bridge.installUpdate("install");
        assertEquals("installer_opened", page.reply("install").getString("status"));
        final Intent installer = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The installer gets a content URI for updates/bargain-barge-2.apk, named by versionCode,
        // and reading it back proves it holds the downloaded bytes.
        assertEquals("content://com.seldero.app.fileprovider/updates/bargain-barge-2.apk",
            installer.getDataString());
        // Without the read grant the installer could not open the content URI.
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream input =
                 page.activity.getContentResolver().openInputStream(installer.getData())) {
            assertEquals("signed apk", new String(input.readAllBytes(), UTF_8));
        }
    }

    @Test
    public void settingsStateTellsWhetherInstallsMayBeRequested() throws Exception {
        // Installs may be requested and nothing was opened in settings yet, so no reminder is
        // pending.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        page.bridge.settingsState("state");
        final JSONObject reply = page.reply("state");
        assertTrue(reply.getBoolean("canInstall"));
        assertFalse(reply.getBoolean("restoreReminder"));
    }

    @Test
    public void openSettingsOpensTheInstallSourcesScreenForThisApp() throws Exception {
        // Target install opens the unknown-app-sources screen scoped to this package.
        page.bridge.openSettings("open", "install");
        assertEquals("settings_opened", page.reply("open").getString("status"));
        final Intent intent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:com.seldero.app", intent.getDataString());
    }

    @Test
    public void dismissReminderEndsAPendingReminder() throws Exception {
        // The reminder becomes pending once security was opened and the installed version rose
        // from 1 to 2; dismissing clears it even though both still hold.
        page.bridge.openSettings("open", "security");
        page.reply("open");
        installedVersion(2);
        page.bridge.settingsState("pending");
        assertTrue(page.reply("pending").getBoolean("restoreReminder"));
        page.bridge.dismissReminder("dismiss");
        assertEquals("dismissed", page.reply("dismiss").getString("status"));
        page.bridge.settingsState("after");
        assertFalse(page.reply("after").getBoolean("restoreReminder"));
    }

    @Test
    public void resumeCallsThePageBack() {
        // Pausing then resuming runs onResume, and idling the main looper runs any UI work it
        // posted. The callback carries no id, so the last script is read directly rather than
        // through Page.reply.
        page.controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.seldeRoUpdateResumed?.()",
            shadowOf(page.webView).getLastEvaluatedJavascript());
    }

    @Test
    public void geocodeAsksTheBackendWithTheAppKey() throws Exception {
        answer("/backend/geocode", 200, "{\"places\":[{\"name\":\"Wellington\"}]}");
        page.bridge.geocode("geocode", "Wellington Point", "AU");
        assertEquals("Wellington",
            page.reply("geocode").getJSONArray("places").getJSONObject(0).getString("name"));
        // Each request is logged as method, URI, apikey header and body; the space in the query is
        // encoded as +, and the GET's empty body leaves a trailing space.
        assertEquals("GET /backend/geocode?q=Wellington+Point&country=AU YOUR_PUBLISHABLE_KEY ",
            requests.get(0));
    }

    @Test
    public void routeSendsBothPointsAndTheMode() throws Exception {
        answer("/backend/route", 200, "{\"distanceKm\":3.2}");
        page.bridge.route("route", 52.5, 13.4, -41.25, 174.75, "foot");
        assertEquals(3.2, page.reply("route").getDouble("distanceKm"), 0);
        // Both points go in as Java prints the doubles, and the profile is sent as mode.
        assertTrue(requests.get(0).startsWith("GET /backend/route?fromLat=52.5&fromLon=13.4" +
            "&toLat=-41.25&toLon=174.75&mode=foot "));
    }

    @Test
    public void nearbyShopsPostsTheRadiusInKilometres() throws Exception {
        answer("/backend/nearby-shops", 200, "{\"shops\":[]}");
        page.bridge.nearbyShops("shops", -41.25, 174.75, 1500);
        assertEquals(0, page.reply("shops").getJSONArray("shops").length());
        // 1500 metres arrive as radiusKm 1.5, in a JSON POST body rather than a query.
        assertEquals("POST /backend/nearby-shops YOUR_PUBLISHABLE_KEY " +
            "{\"lat\":-41.25,\"lon\":174.75,\"radiusKm\":1.5}", requests.get(0));
    }

    @Test
    public void backendReadServesTheFourPathsOnly() throws Exception {
        answer("/backend/coffee-deals", 200, "{\"deals\":[1,2]}");
        page.bridge.backend("deals", "coffee-deals");
        assertEquals(2, page.reply("deals").getJSONArray("deals").length());
        // A path outside the allowed ones is refused before any request is sent, so the one logged
        // request is the deals call.
        page.bridge.backend("other", "../admin");
        assertEquals("invalid_backend_route", page.reply("other").getString("error"));
        assertEquals(1, requests.size());
    }

    @Test
    public void backendRefusesAnAnswerOverTwoMebibytes() throws Exception {
        // 2 MiB is 2,097,152 bytes; one byte more is refused.
        answer("/backend/health", 200, new byte[2 * 1024 * 1024 + 1]);
        page.bridge.backend("health", "health");
        assertEquals("response_too_large", page.reply("health").getString("error"));
    }

    @Test
    public void merchantCheckRefusesADisabledMerchantFromAPolicyCachedFiveSeconds()
        throws Exception {
        // The only test that moves the clock, so no other test's policy is still fresh.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // The first check fetches the policy (request 1): the closed merchant is disabled, and an
        // unlisted key is then allowed from the cache. Five seconds on, the cache no longer
        // serves, the fetch fails with 500 and the check fails rather than allowing (request 2).
        // The next check fetches again (request 3), and with no rows even closed is allowed, so a
        // failed fetch is not cached.
        policy("{\"id\":\"m\",\"merchantKey\":\"closed\",\"requestsEnabled\":false}");
        page.bridge.checkMerchant("closed", "closed");
        assertEquals("source_disabled", page.reply("closed").getString("error"));
        page.bridge.checkMerchant("unlisted", "unlisted");
        assertEquals("allowed", page.reply("unlisted").getString("status"));
        assertEquals(1, requests.size());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        answer("/backend/source-controls", 500, "");
        page.bridge.checkMerchant("failed", "unlisted");
        assertEquals("backend_unavailable", page.reply("failed").getString("error"));
        policy();
        page.bridge.checkMerchant("again", "closed");
        assertEquals("allowed", page.reply("again").getString("status"));
        assertEquals(3, requests.size());
    }

    @Test
    public void sourceGateRefusesPageRequestsToDisabledOrUnlistedSources() {
        policy("{\"id\":\"photon\",\"requestsEnabled\":true}",
            "{\"id\":\"nominatim\",\"requestsEnabled\":false}");
        final WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // An enabled source passes as null, so the WebView loads it itself; a disabled source and
        // a host no row covers both get 403, and a file URL never reaches the gate.
        assertNull(client.shouldInterceptRequest(page.webView, "https://photon.komoot.io/api?q=x"));
        assertEquals(403, client.shouldInterceptRequest(page.webView,
            "https://nominatim.openstreetmap.org/search").getStatusCode());
        assertEquals(403, client.shouldInterceptRequest(page.webView,
            "https://unlisted.example/").getStatusCode());
        assertNull(client.shouldInterceptRequest(page.webView, "file:///android_asset/index.html"));
        assertEquals(2, requests.size());
    }
}
