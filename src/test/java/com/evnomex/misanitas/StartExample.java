package com.evnomex.misanitas;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

/**
 * The start example: runs MainActivity under Robolectric and plays the web page's part with the calls
 * of a JSON file, an array of {pluginId, methodName, options} (Capacitor), {service, action, args}
 * (Cordova), {wait: ms} (lets that much time pass), {grant: [permissions]} (the user grants them) and
 * {deliver: "pkg.Class.method", args: [...]} (a stand-in's public static method(JSONArray) delivers what its
 * device would), printing every answer the bridge sends to the page and every screen and service the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        System.setProperty("calls", args[0]);
        Result result = JUnitCore.runClasses(StartExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))),
                StandardCharsets.UTF_8));
        Page page = Page.start();
        System.out.println("started " + page.activity.getClass().getName() + ", page " + page.webView.getUrl());
        int printed = page.scripts().size();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String id = null;
            if (call.has("pluginId")) {
                System.out.println("> " + call.getString("pluginId") + "." + call.getString("methodName") + " " + call.optJSONObject("options"));
                id = page.capacitor(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
            } else if (call.has("service")) {
                System.out.println("> " + call.getString("service") + "." + call.getString("action") + " " + call.optJSONArray("args"));
                id = page.cordova(call.getString("service"), call.getString("action"), call.optJSONArray("args"));
            } else if (call.has("wait")) {
                System.out.println("> wait " + call.getLong("wait") + " ms");
                long end = System.currentTimeMillis() + call.getLong("wait");
                while (System.currentTimeMillis() < end) {
                    ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
                    page.settle();
                    Thread.sleep(100);
                }
            } else if (call.has("grant")) {
                System.out.println("> grant " + call.getJSONArray("grant"));
                for (int p = 0; p < call.getJSONArray("grant").length(); p++) {
                    org.robolectric.Shadows.shadowOf(page.activity.getApplication()).grantPermissions(call.getJSONArray("grant").getString(p));
                }
            } else if (call.has("deliver")) {
                String target = call.getString("deliver");
                System.out.println("> deliver " + target + " " + call.optJSONArray("args"));
                Class.forName(target.substring(0, target.lastIndexOf('.')))
                        .getMethod(target.substring(target.lastIndexOf('.') + 1), JSONArray.class)
                        .invoke(null, call.optJSONArray("args"));
            }
            if (id != null) {
                page.answer(id, 3000);
            }
            page.settle();
            List<String> scripts = page.scripts();
            for (; printed < scripts.size(); printed++) {
                System.out.println("< " + scripts.get(printed));
            }
            for (Intent started; (started = Page.nextStartedActivity()) != null; ) {
                System.out.println("screen started: " + (started.getComponent() == null ? started.getAction()
                        : started.getComponent().getClassName()) + " " + started.getExtras());
            }
            for (Intent started; (started = Page.nextStartedService()) != null; ) {
                System.out.println("service started: " + started.getComponent().getClassName() + " " + started.getExtras());
            }
        }
    }
}
