/*
 * Checks that each of four Cordova launcher plug-ins opens its own activity at its local index
 * page, relays the screen's events to the page's open callback, and closes. Page and Screen drive
 * the host page and the launched screen, and the page is settled before its scripts are inspected.
 */
package com.evnomex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnomex.misanitas.Page;
import com.evnomex.misanitas.Screen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CordovaLaunchersTest {

    /** True once the callback has been answered with this event (and kept or not). */
    private static boolean got(Page page, String callbackId, String event, boolean keep) {
        // Rebuilds the exact callbackFromNative text and matches it as a substring, so a trailing
        // semicolon or surrounding script does not matter.
        String answer = "cordova.callbackFromNative('" + callbackId + "',true,1,[" + event + "]," + keep + ")";
        return page.scripts().stream().anyMatch(s -> s.contains(answer));
    }

    @Test
    public void eachLauncherOpensItsCordovaScreenWhichRelaysEventsAndCloses() throws Exception {
        Page page = Page.start();
        // One page serves all four launchers, and each iteration opens and closes its own screen
        // on it.
        for (String name : new String[] {"FisioDigital", "ChequeoDigital", "EvnomexSaludConectada", "Genomics"}) {
            String service = name + "Plugin";
            String open = page.cordova(service, "open", new JSONArray());
            // The open answer keeps the callback (last argument true), so the later step and close
            // events can reuse the same callback id.
            assertEquals(page.answer(open, 5000), "cordova.callbackFromNative('" + open
                    + "',true,1,[{\"type\":\"open\"}],true);");
            Screen screen = Screen.next(page, 5000);
            assertEquals("com.evnomex.plugins." + name + "Activity", screen.activity.getClass().getName());
            assertEquals("https://localhost/" + name.toLowerCase() + "/index.html", screen.webView.getUrl());

            // A step event sent from the screen must reach the page through the open callback,
            // which stays kept.
            screen.cordova(service, "event", new JSONArray().put(new JSONObject("{\"type\":\"step\",\"data\":{\"n\":1}}")));
            page.settle();
            assertTrue(name, got(page, open, "{\"type\":\"step\",\"data\":{\"n\":1}}", true));

            screen.cordova(service, "close", new JSONArray());
            assertTrue(name, screen.finished(3000));
            // Closing answers the open callback with keep false, so that callback ends.
            assertTrue(name, got(page, open, "{\"type\":\"close\"}", false));
        }
    }
}
