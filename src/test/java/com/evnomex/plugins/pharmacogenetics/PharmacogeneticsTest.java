package com.evnomex.plugins.pharmacogenetics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evnomex.misanitas.Page;
import com.evnomex.misanitas.Screen;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PharmacogeneticsTest {

    private Page page;
    private String open;
    private Screen screen;

    @Before
    public void open() throws Exception {
        page = Page.start();
        open = page.capacitor("Pharmacogenetics", "open", new JSONObject().put("lang", "es"));
        assertTrue(page.answer(open, 5000).contains("\"type\":\"open\""));
        screen = Screen.next(page, 5000);
    }

    /** True once the open call has been answered with an event of this type carrying this text. */
    private boolean openGot(String type, String text) {
        for (String script : page.scripts()) {
            if (script.contains("\"callbackId\":\"" + open + "\"") && script.contains("\"type\":\"" + type + "\"")
                    && script.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void openHostsTheSubAppAndItsEventsReachTheOpenCall() throws Exception {
        assertTrue(screen.activity instanceof PharmacogeneticsActivity);
        assertEquals("es", new JSONObject(screen.intent.getStringExtra("pharmacogenetics_params")).getString("lang"));
        assertEquals("https://pharmacogenetics.local/pharmacogenetics/index.html", screen.webView.getUrl());

        screen.js("PharmacogeneticsBridge", "sendEvent", "{\"score\":3}");

        assertTrue(page.scripts().toString(), openGot("data_listener", "\"score\":3"));
        List<Intent> sent = shadowOf(screen.activity.getApplication()).getBroadcastIntents();
        assertEquals("the event goes to this app only", "com.evnomex.misanitas", sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void startChatOpensTheChatScreenWithItsExtras() throws Exception {
        screen.js("PharmacogeneticsBridge", "startChat", "[{\"name\":\"Ana\",\"token\":\"t1\",\"lang\":\"ca\"}]");

        Intent chat = Page.nextStartedActivity();
        assertEquals("com.daldario.chat.ChatActivity", chat.getComponent().getClassName());
        assertEquals("Ana", chat.getStringExtra("extra.user.name"));
        assertEquals("t1", chat.getStringExtra("extra.auth.token"));
        assertEquals("ca", chat.getStringExtra("extra.language"));
    }

    @Test
    public void backClosesTheScreenAndCloseReachesTheOpenCall() throws Exception {
        screen.back();

        assertTrue(screen.finished(2000));
        assertTrue(page.scripts().toString(), openGot("close", "close"));
    }

    @Test
    public void pageEventsReachTheScreenAndCloseFinishesIt() throws Exception {
        page.answer(page.capacitor("Pharmacogenetics", "sendEvent",
                new JSONObject().put("type", "result").put("data", new JSONObject().put("ok", true))), 5000);
        assertTrue(screen.scripts().toString(), screen.scripts().stream()
                .anyMatch(s -> s.contains("pluginEvent") && s.contains("\"ok\":true")));

        page.answer(page.capacitor("Pharmacogenetics", "close", null), 5000);

        assertTrue(screen.finished(2000));
        assertTrue(openGot("close", "close"));
    }
}
