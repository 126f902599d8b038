package com.evnomex.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.evnomex.misanitas.OpenTokParty;
import com.evnomex.misanitas.Page;
import com.evnomex.misanitas.Screen;
import com.evnomex.videoconsulta.utils.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class EvnomexVideoCallTest {

    private Page page;
    private Screen call;

    /** Opens the call through the bridge and starts the screen it asks for. */
    private String open(String sessionId) throws Exception {
        page = Page.start();
        String id = page.capacitor("EvnomexVideoCall", "open", new JSONObject().put("sessionId", sessionId));
        assertTrue(page.answer(id, 5000).contains("\"type\":\"open\""));
        Intent started = Page.nextStartedActivity();
        assertEquals(EvnomexVideoCallActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("videocall_params").contains(sessionId));
        call = Screen.start(started);
        return id;
    }

    private void exec(String action, JSONArray args, int cbId) throws Exception {
        call.call("VideoCallBridge.opentokExec", new JSONArray().put(action).put(args).put(cbId));
        page.settle();
    }

    /** The last script of the call page that contains every one of the given parts, or null. */
    private String script(String... parts) {
        String found = null;
        for (String script : call.scripts()) {
            boolean all = true;
            for (String part : parts) all &= script.contains(part);
            if (all) found = script;
        }
        return found;
    }

    private ViewGroup container(int index) {
        return (ViewGroup) call.webView.getParent() instanceof ViewGroup
                ? (ViewGroup) ((ViewGroup) call.webView.getParent()).getChildAt(index) : null;
    }

    private static String streamId(String script) {
        Matcher m = Pattern.compile("\"streamId\":\"([^\"]+)\"").matcher(script);
        assertTrue(script, m.find());
        return m.group(1);
    }

    @Test
    public void openSendsEventsBothWaysAndCloseEndsTheKeptCall() throws Exception {
        String openId = open("s-open");

        page.capacitor("EvnomexVideoCall", "sendEvent", new JSONObject().put("type", "chat").put("data", new JSONObject().put("text", "hola")));
        page.settle();
        assertNotNull(script("pluginEvent", "\"text\":\"hola\""));

        call.call("VideoCallBridge.sendEvent", new JSONArray().put("{\"type\":\"colgar\",\"data\":{\"by\":\"paciente\"}}"));
        page.settle();
        String closeAnswer = "\"callbackId\":\"" + openId + "\"";
        assertTrue(page.scripts().stream().anyMatch(s -> s.contains(closeAnswer) && s.contains("\"type\":\"colgar\"")));

        page.capacitor("EvnomexVideoCall", "close", null);
        page.settle();
        assertTrue(call.activity.isFinishing());
        long closes = page.scripts().stream().filter(s -> s.contains(closeAnswer) && s.contains("\"type\":\"close\"")).count();
        // the screen's result reaches the plug-in through its request code and ends the kept-alive call
        assertTrue(call.returnResultTo(page.activity));
        page.settle();
        assertEquals(closes + 1, page.scripts().stream().filter(s -> s.contains(closeAnswer) && s.contains("\"type\":\"close\"")).count());
    }

    @Test
    public void videoSessionPublishesSubscribesAndSignals() throws Exception {
        open("s-video");
        exec("initSession", new JSONArray("['key','s-video',{guest:false}]"), 1);
        exec("addEvent", new JSONArray("['sessionEvents']"), 2);
        exec("addEvent", new JSONArray("['publisherEvents']"), 3);
        exec("addEvent", new JSONArray("['subscriberEvents']"), 4);
        exec("connect", new JSONArray("['token']"), 5);
        assertNotNull(script("__otResolve(2,", "sessionConnected"));

        exec("initPublisher", new JSONArray("['TBPublisher',10,20,100,150]"), 6);
        exec("publish", new JSONArray(), 7);
        ViewGroup publishers = container(2);
        assertEquals(1, publishers.getChildCount());
        assertNotNull(script("__otResolve(3,", "streamCreated", "userType=patient"));

        OpenTokParty doctor = new OpenTokParty("s-video");
        doctor.publish("userType=professional");
        page.settle();
        String created = script("__otResolve(2,", "streamCreated", "\"userType\":\"professional\"");
        assertNotNull(created);
        String streamId = streamId(created);
        exec("subscribe", new JSONArray().put(streamId), 8);
        ViewGroup subscribers = container(1);
        assertEquals(1, subscribers.getChildCount());
        assertNotNull(script("__otResolve(4,", "\"connected\"", streamId));

        exec("signal", new JSONArray("['chat','hola doctor','']"), 9);
        assertTrue(doctor.signals.contains("chat: hola doctor"));
        doctor.signal("chat", "hola paciente");
        page.settle();
        assertNotNull(script("__otResolve(2,", "signalReceived", "hola paciente"));

        exec("unsubscribe", new JSONArray().put(streamId), 10);
        assertEquals(0, subscribers.getChildCount());
        exec("disconnect", new JSONArray(), 11);
        assertEquals(0, publishers.getChildCount());
        assertNotNull(script("__otResolve(2,", "sessionDisconnected"));
        doctor.disconnect();
        page.settle();
    }
}
