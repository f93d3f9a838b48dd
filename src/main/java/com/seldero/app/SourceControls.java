/*
 * Checks outbound requests against a source-control policy fetched from the app backend, and
 * throws IllegalStateException when a source is disabled, unknown or the policy fails validation.
 * refresh validates the policy and stores it with its fetch time in shared static fields. current
 * reuses that copy for up to five seconds. require always fetches anew and checks a source row and
 * its parent. requireMerchant uses the cached copy, and requireUrl maps a host to a source id
 * before calling require.
 */
package com.seldero.app;

import android.os.SystemClock;

import java.net.URL;
import java.time.Instant;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceControls {
    /**
     * Measured against elapsedRealtime, so changes to the wall clock do not stretch or cut the
     * cache.
     */
    private static final long MAX_CACHE_MS = 5_000L;
    private static JSONObject policy;
    private static long fetchedAt;

    static synchronized JSONObject refresh() throws Exception {
        JSONObject current = AppBackend.get("source-controls");
        // Validation comes before assignment, so a rejected response never replaces the stored
        // policy.
        if (current.optInt("schemaVersion") != 1 || current.optJSONArray("sources") == null || current.getJSONArray("sources").length() > 500) {
            throw new IllegalStateException("source_controls_invalid");
        }
        final long checkedAt = Instant.parse(current.getString("checkedAt")).toEpochMilli();
        // The server stamp must be within 30 seconds of the device clock either way; a device
        // clock 40 seconds fast fails.
        if (Math.abs(System.currentTimeMillis() - checkedAt) > 30_000L) {
            throw new IllegalStateException("source_controls_stale");
        }
        policy = current;
        fetchedAt = SystemClock.elapsedRealtime();
        return current;
    }

    private static synchronized JSONObject current() throws Exception {
        if (policy == null || SystemClock.elapsedRealtime() - fetchedAt >= MAX_CACHE_MS) {
            try {
                refresh();
            } catch (Exception exception) {
                // Clearing the cache means a failed refresh is never followed by serving the older
                // policy; the next call fetches again.
                policy = null;
                throw exception;
            }
        }
        return policy;
    }

    /**
     * Linear scan; with duplicate ids the first row wins, and null means no such source.
     */
    private static JSONObject row(JSONObject value, String id) throws Exception {
        final JSONArray rows = value.getJSONArray("sources");
        for (int index = 0; index < rows.length(); index++) {
            if (id.equals(rows.getJSONObject(index).optString("id"))) return rows.getJSONObject(index);
        }
        return null;
    }

    static void require(String id) throws Exception {
        final JSONObject value = refresh();
        final JSONObject selected = row(value, id);
        // A missing requestsEnabled flag counts as disabled.
        if (selected == null || !selected.optBoolean("requestsEnabled", false)) throw new IllegalStateException("source_disabled");
        final String parentId = selected.optString("parentId", "");
        // Only one parent level is checked, and the text "null" is treated as no parent.
        if (!parentId.isEmpty() && !"null".equals(parentId)) {
            final JSONObject parent = row(value, parentId);
            if (parent == null || !parent.optBoolean("requestsEnabled", false)) throw new IllegalStateException("source_disabled");
        }
    }

    static void requireMerchant(String key) throws Exception {
        // An empty or null key passes without touching the policy.
        if (key == null || key.isEmpty()) return;
        final JSONArray rows = current().getJSONArray("sources");
        for (int index = 0; index < rows.length(); index++) {
            final JSONObject row = rows.getJSONObject(index);
            // Every row with this merchant key is checked, and any disabled one blocks; a key
            // matching no row passes.
            if (key.equals(row.optString("merchantKey")) && !row.optBoolean("requestsEnabled", false)) {
                throw new IllegalStateException("source_disabled");
            }
        }
    }

    static void requireUrl(String endpoint) throws Exception {
        // Lowercasing makes host matching case-insensitive; port and path play no part.
        final String host = new URL(endpoint).getHost().toLowerCase(Locale.ROOT);
        final String id;
        switch (host) {
            case "api.onegov.nsw.gov.au": id = "fuelcheck"; break;
            case "www.fuelwatch.wa.gov.au": id = "fuelwatch"; break;
            case "www.ozbargain.com.au", "files.ozbargain.com.au": id = "ozbargain"; break;
            case "www.gamerpower.com": id = "gamerpower"; break;
            case "coffeeaddict.nz": id = "coffeeaddict"; break;
            case "baskt.nz": id = "baskt"; break;
            case "www.cheapies.nz", "files.cheapies.nz": id = "cheapies"; break;
            case "api.whichgrocer.com": id = "whichgrocer"; break;
            case "api.pricesapi.io": id = "pricesapi"; break;
            case "littlebirdelectronics.com.au": id = "littlebird"; break;
            case "api.reefapi.com": id = "reefapi"; break;
            case "www.cheapshark.com": id = "cheapshark"; break;
            case "prices.openfoodfacts.org": id = "openprices"; break;
            case "photon.komoot.io": id = "photon"; break;
            case "nominatim.openstreetmap.org": id = "nominatim"; break;
            case "routing.openstreetmap.de": id = "osrm"; break;
            case "api.lianex.ai": id = "lianex"; break;
            case "registry.bidit.com.au": id = "retailer-policy"; break;
            case "overpass-api.de", "overpass.private.coffee", "maps.mail.ru": id = "overpass"; break;
            case "catalog.shopify.com": id = "shopify"; break;
            // Unlisted hosts are refused before any policy fetch.
            default: throw new IllegalStateException("unregistered_source");
        }
        require(id);
    }
}
