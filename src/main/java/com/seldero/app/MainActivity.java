/*
 * Hosts the bundled page in a WebView and answers its bridge calls asynchronously. Each bridge
 * method takes a request id, starts a job and returns at once, and the result later reaches the
 * page through the reply callback. Update and settings calls go to AppUpdater, which shares the
 * reply and the queue; backend and merchant jobs go through run onto that same queue. Every http
 * or https request the page makes passes SourceControls.requireUrl first.
 */
package com.seldero.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Shows the bundled page in a WebView and joins it to the native jobs through the "seldeRo"
 * bridge. Every answer reaches the page as window.seldeRoReply(requestId, responseJson).
 */
public final class MainActivity extends Activity {
    /**
     * One worker thread, shared with AppUpdater, so jobs from both run one at a time in submission
     * order and a slow request delays the ones behind it.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private WebView webView;
    private AppUpdater.Reply reply;
    private AppUpdater updater;

    interface Call {
        JSONObject run() throws Exception;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The bundled page's own files are not outside sources.
                if (!url.startsWith("http://") && !url.startsWith("https://")) return null;
                // requireUrl refuses by throwing; returning null lets the WebView load the URL
                // itself, and any exception, whatever its cause, becomes an empty 403.
                try {
                    SourceControls.requireUrl(url);
                    return null;
                } catch (Exception refused) {
                    return new WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", null,
                        new ByteArrayInputStream(new byte[0]));
                }
            }
        });
        // evaluateJavascript must run on the UI thread while replies come from the queue, hence
        // runOnUiThread. The id is quoted as a JS string but json goes in raw, so it must be JSON
        // text: id a with {"status":"allowed"} gives window.seldeRoReply?.("a",
        // {"status":"allowed"}). The ?. makes the call do nothing if the page has not defined the
        // function.
        reply = (id, json) -> runOnUiThread(() -> webView.evaluateJavascript(
            "window.seldeRoReply?.(" + JSONObject.quote(id) + ", " + json + ")", null));
        // Built after reply, which it needs, and before the bridge and page exist, so no bridge
        // call finds it null.
        updater = new AppUpdater(this, webView, queue, reply);
        webView.addJavascriptInterface(new Bridge(), "seldeRo");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updater.resumed();
    }

    /** Runs a call on the queue and sends its JSON, or its failure as {"error": message}. */
    private void run(String id, Call call) {
        // Failures go through updater.error rather than reply; the exception's message is the code
        // the page sees, as source_disabled in the merchant check.
        queue.execute(() -> {
            try {
                reply.send(id, call.run().toString());
            } catch (Exception exception) {
                updater.error(id, exception.getMessage());
            }
        });
    }

    /**
     * JavaScript calls these on a WebView background thread; each returns at once and the page
     * matches the later reply by the id it passed.
     */
    final class Bridge {
        @JavascriptInterface
        public void checkUpdate(String id) {
            updater.check(id);
        }

        @JavascriptInterface
        public void installUpdate(String id) {
            updater.install(id);
        }

        @JavascriptInterface
        public void settingsState(String id) {
            updater.settingsState(id);
        }

        @JavascriptInterface
        public void openSettings(String id, String target) {
            // AppUpdater takes the target first and the id second.
            updater.openSettings(target, id);
        }

        @JavascriptInterface
        public void dismissReminder(String id) {
            updater.dismissReminder(id);
        }

        @JavascriptInterface
        public void geocode(String id, String query, String country) {
            run(id, () -> AppBackend.geocode(query, country));
        }

        @JavascriptInterface
        public void route(String id, double fromLat, double fromLon, double toLat, double toLon,
                          String profile) {
            run(id, () -> AppBackend.route(fromLat, fromLon, toLat, toLon, profile));
        }

        @JavascriptInterface
        public void nearbyShops(String id, double latitude, double longitude, int radiusMeters) {
            run(id, () -> AppBackend.nearbyShops(latitude, longitude, radiusMeters));
        }

        @JavascriptInterface
        public void backend(String id, String path) {
            run(id, () -> AppBackend.get(path));
        }

        @JavascriptInterface
        public void checkMerchant(String id, String key) {
            run(id, () -> {
                // Returning without a throw is the allow case.
                SourceControls.requireMerchant(key);
                return new JSONObject().put("status", "allowed");
            });
        }
    }
}
