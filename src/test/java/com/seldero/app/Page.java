package com.seldero.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** MainActivity as Robolectric hosts it, seen from its page: the WebView, the bridge, the replies. */
final class Page {
    final ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final WebView webView =
        (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    final MainActivity.Bridge bridge =
        (MainActivity.Bridge) shadowOf(webView).getJavascriptInterface("seldeRo");

    /** Waits up to 20 s for the page's window.seldeRoReply(id, json) and returns the json. */
    JSONObject reply(String id) throws Exception {
        final String call = "window.seldeRoReply?.(" + JSONObject.quote(id) + ", ";
        for (int tries = 0; tries < 2000; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            final String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(call)) {
                return new JSONObject(script.substring(call.length(), script.length() - 1));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no reply to " + id);
    }
}
