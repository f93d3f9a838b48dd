package com.seldero.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part of the README's start: launches MainActivity under Robolectric, makes the page's
 * first calls through the bridge and prints what the page received. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        final Page page = new Page();
        System.out.println("page loaded: " + page.webView.getUrl());
        page.bridge.backend("health", "health");
        System.out.println("health: " + page.reply("health"));
        page.bridge.checkUpdate("check");
        System.out.println("update check: " + page.reply("check"));
        page.bridge.geocode("geocode", "well", "NZ");
        System.out.println("geocode well, NZ: " + page.reply("geocode"));
        page.bridge.route("route", -41.2866, 174.7756, -36.8485, 174.7633, "car");
        System.out.println("route by car: " + page.reply("route"));
        page.bridge.nearbyShops("shops", -41.2866, 174.7756, 1500);
        System.out.println("shops within 1500 m: " + page.reply("shops"));
        page.bridge.checkMerchant("merchant", "grind-house");
        System.out.println("merchant grind-house: " + page.reply("merchant"));
    }
}
