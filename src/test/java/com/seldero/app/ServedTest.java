/*
 * Test classes extend this base to reach a local server: a static initializer starts one JDK
 * HttpServer on a free localhost port, points the seldero.backend and seldero.downloads properties
 * at it, and answers each request from the answers map by path while logging it. Before each test
 * the shared state is reset and a new Page opens; the helpers then set server answers and the
 * package data the updater reads.
 */
package com.seldero.app;

import static java.nio.charset.StandardCharsets.UTF_8;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Opens the page with the backend and the downloads site answered by an HTTP server on 127.0.0.1,
 * started once per sandbox before the app reads its settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServedTest {
    record Answer(int status, byte[] body) {}

    /**
     * Keyed by path alone, so a query string never changes the answer; concurrent because the
     * server thread reads it while tests write.
     */
    static final Map<String, Answer> answers = new ConcurrentHashMap<>();
    /** "METHOD uri apikey body" of each request, in order. */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /** While set, the server waits on it before answering. */
    static volatile CountDownLatch hold;
    /**
     * The downloads root with its trailing slash; release builds apkUrl on it.
     */
    static final String SITE;

    static {
        try {
            // Port 0 lets the OS pick a free port, read back below.
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // A request without an apikey header is logged with null in that place.
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " +
                    exchange.getRequestHeaders().getFirst("apikey") + " " +
                    new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                try {
                    // The answer is looked up only after the wait, and an interrupt just ends the
                    // wait.
                    if (hold != null) hold.await();
                } catch (InterruptedException ignored) {}
                final Answer answer = answers.getOrDefault(exchange.getRequestURI().getPath(),
                    new Answer(404, new byte[0]));
                // A length of -1 tells HttpServer no body follows; 0 would mean a chunked body.
                exchange.sendResponseHeaders(answer.status(),
                    answer.body().length == 0 ? -1 : answer.body().length);
                exchange.getResponseBody().write(answer.body());
                exchange.close();
            });
            server.start();
            final String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            System.setProperty("seldero.backend", root + "backend/");
            System.setProperty("seldero.downloads", SITE = root + "downloads/");
        } catch (Exception exception) {
            throw new ExceptionInInitializerError(exception);
        }
    }

    Page page;

    @Before
    public void open() {
        // These statics outlive each test, so they are emptied, and hold is cleared so a test that
        // left it set cannot block the next.
        answers.clear();
        requests.clear();
        hold = null;
        page = new Page();
    }

    static void answer(String path, int status, Object body) {
        // A byte array is served as is; anything else, such as a JSONObject, as its toString in
        // UTF-8.
        answers.put(path, new Answer(status,
            body instanceof byte[] ? (byte[]) body : body.toString().getBytes(UTF_8)));
    }

    /** Serves this APK and a release manifest for it from the backend. */
    static void release(int versionCode, String versionName, byte[] apk) throws Exception {
        answer("/downloads/latest.apk", 200, apk);
        // BigInteger(1, ...) reads the digest as positive and %064x pads to 64 hex digits, so a
        // digest whose first byte is 0 keeps its leading zeros.
        answer("/backend/release", 200, new JSONObject().put("versionCode", versionCode)
            .put("versionName", versionName).put("apkUrl", SITE + "latest.apk").put("sha256",
                String.format("%064x", new BigInteger(1,
                    MessageDigest.getInstance("SHA-256").digest(apk)))));
    }

    void installedVersion(int versionCode) {
        shadowOf(page.activity.getPackageManager())
            .getInternalMutablePackageInfo("com.seldero.app").versionCode = versionCode;
    }

    /** Signs the installed app with "01" and has the host read this archive from the download. */
    void archive(String packageName, int versionCode, String versionName, String signer) {
        final ShadowPackageManager packages = shadowOf(page.activity.getPackageManager());
        // The installed app is signed 01 on every call, so a signer argument other than 01 is a
        // mismatch.
        packages.getInternalMutablePackageInfo(page.activity.getPackageName()).signatures =
            new Signature[] {new Signature("01")};
        final PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.versionCode = versionCode;
        archive.versionName = versionName;
        archive.signatures = new Signature[] {new Signature(signer)};
        // The same archive info is registered under both names in the cache's updates folder, so
        // it is found whichever of the two paths is parsed.
        for (String name : new String[] {"download.part", "bargain-barge-" + versionCode + ".apk"}) {
            packages.setPackageArchiveInfo(
                new File(page.activity.getCacheDir(), "updates/" + name).getPath(), archive);
        }
    }

    /** Serves a source-controls policy checked now, with these rows. */
    static void policy(String... rows) {
        // checkedAt is now, so the policy falls within the allowed clock skew, and schemaVersion
        // is 1.
        answer("/backend/source-controls", 200, "{\"schemaVersion\":1,\"checkedAt\":\"" +
            Instant.now() + "\",\"sources\":[" + String.join(",", rows) + "]}");
    }
}
