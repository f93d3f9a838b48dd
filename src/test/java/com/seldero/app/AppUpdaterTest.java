/*
 * Exercises AppUpdater through the bridge against the served backend and downloads site: the
 * update check's fallback and manifest validation, the install's refusals and its one-at-a-time
 * rule, and when the settings reminder counts as pending.
 */
package com.seldero.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;

/** The rules that update check, install and the settings reminder rest on. */
public class AppUpdaterTest extends ServedTest {
    /**
     * Each install runs on a fresh Page, so on a fresh MainActivity and AppUpdater.
     */
    private String install(String id) throws Exception {
        page = new Page();
        page.bridge.installUpdate(id);
        return page.reply(id).toString();
    }

    private boolean reminder(String id) throws Exception {
        page.bridge.settingsState(id);
        return page.reply(id).getBoolean("restoreReminder");
    }

    @Test
    public void checkFallsBackToTheDownloadsSiteWhenTheBackendFails() throws Exception {
        // Moving the manifest to downloads/update.json leaves /backend/release unanswered, which
        // the server turns into a 404, so version 3 can only come from the fallback.
        release(3, "1.2.0", new byte[] {1});
        answers.put("/downloads/update.json", answers.remove("/backend/release"));
        page.bridge.checkUpdate("check");
        assertEquals(3, page.reply("check").getInt("versionCode"));
    }

    @Test
    public void checkRefusesAnInvalidManifest() throws Exception {
        release(2, "1.1.0", new byte[] {1});
        final String valid = new String(answers.get("/backend/release").body(), UTF_8);
        // Each round breaks one field of an otherwise valid manifest: a zero versionCode, a
        // two-part versionName, a sha256 too short, and an apkUrl on another host; every one must
        // give update_check_unavailable.
        for (String[] fault : new String[][] {{"versionCode", "0"}, {"versionName", "1.1"},
            {"sha256", "beef"}, {"apkUrl", "https://elsewhere.example/latest.apk"}}) {
            answer("/backend/release", 200, new JSONObject(valid).put(fault[0], fault[1]));
            page.bridge.checkUpdate(fault[0]);
            assertEquals("update_check_unavailable", page.reply(fault[0]).getString("error"));
        }
    }

    @Test
    public void installIsUpToDateWhenTheReleaseIsNotNewer() throws Exception {
        // The installed versionCode is 1 here, so a release with 1 is not newer.
        release(1, "1.0.0", new byte[] {1});
        assertEquals("{\"status\":\"up_to_date\"}", install("install"));
    }

    @Test
    public void installRefusesADownloadThatDiffersFromTheRelease() throws Exception {
        final byte[] apk = {1, 2, 3};
        release(2, "1.1.0", apk);
        // Four refusals with one cause each: the downloaded byte 9 fails the hash of {1, 2, 3};
        // then, with the right bytes, the archive's versionCode 3 differs from the manifest's 2,
        // its package differs, and its signer 02 differs from the installed 01.
        answer("/downloads/latest.apk", 200, new byte[] {9});
        archive("com.seldero.app", 2, "1.1.0", "01");
        final String refused = "{\"error\":\"update_verification_failed\"}";
        assertEquals(refused, install("hash"));
        answer("/downloads/latest.apk", 200, apk);
        archive("com.seldero.app", 3, "1.1.0", "01");
        assertEquals(refused, install("version"));
        archive("com.other.app", 2, "1.1.0", "01");
        assertEquals(refused, install("package"));
        archive("com.seldero.app", 2, "1.1.0", "02");
        assertEquals(refused, install("signer"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void installAsksForThePermissionAndRunsOneAtATime() throws Exception {
        release(2, "1.1.0", new byte[] {1});
        archive("com.seldero.app", 2, "1.1.0", "01");
        // The host keeps this grant from test to test.
        shadowOf(page.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // The held server blocks the first install's requests, so it is still running when the
        // second arrives and is refused at once; releasing the latch lets the first finish.
        hold = new CountDownLatch(1);
        page.bridge.installUpdate("first");
        page.bridge.installUpdate("second");
        assertEquals("update_in_progress", page.reply("second").getString("error"));
        hold.countDown();
        assertEquals("permission_required", page.reply("first").getString("status"));
        // permission_required is replied without starting any activity.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void reminderIsPendingOnlyAfterSecurityWasOpenedAndTheVersionRose() throws Exception {
        // Opening the restore screen and a version rise don't make a reminder; opening security
        // does, but only once the installed version rises past the one at that time, here from 2
        // to 3.
        page.bridge.openSettings("restore", "restore");
        page.reply("restore");
        installedVersion(2);
        assertFalse(reminder("afterRestore"));
        page.bridge.openSettings("security", "security");
        page.reply("security");
        assertFalse(reminder("sameVersion"));
        installedVersion(3);
        assertTrue(reminder("rose"));
        page.bridge.openSettings("odd", "odd");
        assertEquals("invalid_settings", page.reply("odd").getString("error"));
    }
}
