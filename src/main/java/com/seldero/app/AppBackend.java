/*
 * Provides a small client for one JSON backend. geocode, route and get send GET requests with
 * query strings, and nearbyShops sends its arguments as a JSON POST body. All of them funnel into
 * request, which opens a fresh connection to ROOT plus the path, sends the apikey header and reads
 * the body as a JSON object. A non-200 status, a body over the size cap or a body that is not a
 * JSON object reaches the caller as an exception.
 */
package com.seldero.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AppBackend {
    /**
     * Paths are appended with no separator, so the root must end with a slash, as the default
     * does. The seldero.backend system property replaces it.
     */
    private static final String ROOT = System.getProperty("seldero.backend",
        "https://backend.example/functions/v1/bargain-barge/");
    /**
     * Sent as the apikey header on every request.
     */
    private static final String APP_KEY = "YOUR_PUBLISHABLE_KEY";

    /**
     * Both values are percent-encoded as UTF-8, so a query of Main St travels as Main+St.
     */
    static JSONObject geocode(String query, String country) throws Exception {
        return request("geocode?q=" + URLEncoder.encode(query, "UTF-8") +
            "&country=" + URLEncoder.encode(country, "UTF-8"));
    }

    static JSONObject route(double fromLat, double fromLon, double toLat,
                            double toLon, String profile) throws Exception {
        // Coordinates use Java's double text form, so 52.5 is sent as 52.5. String.valueOf turns a
        // null profile into the text null instead of throwing, and the value travels as the mode
        // parameter.
        return request("route?fromLat=" + fromLat + "&fromLon=" + fromLon +
            "&toLat=" + toLat + "&toLon=" + toLon + "&mode=" +
            URLEncoder.encode(String.valueOf(profile), "UTF-8"));
    }

    static JSONObject nearbyShops(double latitude, double longitude,
                                  int radiusMeters) throws Exception {
        // The radius is converted to kilometres, so 1500 metres is sent as 1.5.
        final JSONObject payload = new JSONObject()
            .put("lat", latitude)
            .put("lon", longitude)
            .put("radiusKm", radiusMeters / 1000.0);
        return request("nearby-shops", payload);
    }

    static JSONObject get(String path) throws Exception {
        // Only these four route names are accepted, and anything else throws before any connection
        // is opened.
        if (!path.equals("release") && !path.equals("coffee-deals") &&
            !path.equals("health") && !path.equals("source-controls")) {
            throw new IllegalArgumentException("invalid_backend_route");
        }
        return request(path);
    }

    private static JSONObject request(String path) throws Exception {
        return request(path, null);
    }

    private static JSONObject request(String path, JSONObject payload) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(ROOT + path)
            .openConnection();
        try {
            // Redirects are not followed, so a 3xx reply fails the status check below as
            // backend_unavailable.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("apikey", APP_KEY);
            connection.setRequestProperty("Accept", "application/json");
            // A payload switches the request to POST. The body is written before getResponseCode,
            // because reading the status sends the request.
            if (payload != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any other status, even another 2xx code such as 204, is reported the same way.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("backend_unavailable");
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                final byte[] buffer = new byte[8192];
                int length;
                int total = 0;
                while ((length = input.read(buffer)) != -1) {
                    // The total is checked before the chunk is kept, so a body of exactly 2 MiB
                    // passes and one byte more throws.
                    total += length;
                    // Responses are capped at 2 MiB
                    if (total > 2 * 1024 * 1024) {
                        throw new IllegalStateException("response_too_large");
                    }
                    output.write(buffer, 0, length);
                }
                // An empty body or a JSON array makes the JSONObject constructor throw.
                return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
            }
        } finally {
            connection.disconnect();
        }
    }
}
