/*
 * Calls SourceControls directly against the served policy: refresh must refuse malformed or stale
 * policies, and requireUrl must map a host to its source and also refuse when that source's parent
 * is disabled or not listed.
 */
package com.seldero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.time.Instant;
import java.util.Collections;

import org.junit.Test;

/** The policy rules that the source gate and the merchant check rest on. */
public class SourceControlsTest extends ServedTest {
    /**
     * The thrown exception's message is the error code under test.
     */
    private static String refusal(org.junit.function.ThrowingRunnable call) {
        return assertThrows(Exception.class, call).getMessage();
    }

    @Test
    public void refusesAMalformedOrStalePolicy() {
        // org.json accepts single-quoted strings. Each policy lacks only its closing checkedAt:
        // one has schemaVersion 2, one has no sources, one has 501 rows.
        final String rows = String.join(",", Collections.nCopies(501, "{'id':'x'}"));
        for (String policy : new String[] {"{'schemaVersion':2,'sources':[]", "{'schemaVersion':1",
            "{'schemaVersion':1,'sources':[" + rows + "]"}) {
            answer("/backend/source-controls", 200,
                policy + ",'checkedAt':'" + Instant.now() + "'}");
            assertEquals("source_controls_invalid", refusal(SourceControls::refresh));
        }
        // A checkedAt 31 seconds ahead of or behind the clock is stale.
        for (long skew : new long[] {-31, 31}) {
            answer("/backend/source-controls", 200, "{'schemaVersion':1,'sources':[]," +
                "'checkedAt':'" + Instant.now().plusSeconds(skew) + "'}");
            assertEquals("source_controls_stale", refusal(SourceControls::refresh));
        }
    }

    @Test
    public void requireChecksTheSourceAndThenItsParent() throws Exception {
        // A parentId of '' or 'null' counts as no parent; osrm is enabled but its parent off is
        // not, and overpass names a parent no row has, so both are refused like nominatim.
        policy("{'id':'photon','requestsEnabled':true}",
            "{'id':'cheapshark','requestsEnabled':true,'parentId':''}",
            "{'id':'gamerpower','requestsEnabled':true,'parentId':'null'}",
            "{'id':'nominatim','requestsEnabled':false}",
            "{'id':'osrm','requestsEnabled':true,'parentId':'off'}",
            "{'id':'off','requestsEnabled':false}",
            "{'id':'overpass','requestsEnabled':true,'parentId':'gone'}");
        SourceControls.requireUrl("https://photon.komoot.io/api");
        SourceControls.requireUrl("https://www.cheapshark.com/deals");
        SourceControls.requireUrl("https://www.gamerpower.com/giveaways");
        for (String url : new String[] {"https://nominatim.openstreetmap.org/search",
            "https://routing.openstreetmap.de/route", "https://overpass-api.de/interpreter"}) {
            assertEquals("source_disabled", refusal(() -> SourceControls.requireUrl(url)));
        }
        assertEquals("unregistered_source",
            refusal(() -> SourceControls.requireUrl("https://unlisted.example/")));
    }
}
