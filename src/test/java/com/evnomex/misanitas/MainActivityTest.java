/*
 * Checks that MainActivity starts with the Capacitor bridge and the Pharmacogenetics plug-in
 * registered. It also checks that a call posted through the page's bridge interface is answered by
 * a window.Capacitor.fromNative script carrying the call's type.
 */
package com.evnomex.misanitas;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheBridgeAndAnswersAPluginCall() throws Exception {
        Page page = Page.start();
        assertTrue(page.activity.getBridge().getPlugin("Pharmacogenetics") != null);

        String id = page.capacitor("Pharmacogenetics", "open", new JSONObject().put("lang", "es"));
        String answer = page.answer(id, 5000);

        assertNotNull("no answer came back through the bridge", answer);
        assertTrue(answer, answer.contains("\"type\":\"open\""));
        assertTrue(answer, answer.startsWith("window.Capacitor.fromNative("));
    }
}
