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
 * (Cordova), {wait: ms} (lets that much time pass) and {screen: ...} (see Screen: "open" runs the screen
 * the app started last, "back", "cordova" with service, action and args in its Cordova web view, or
 * "Interface.method" with string args on its page's JavaScript interface), printing every answer the
 * bridge sends to the page and every screen and service the app starts.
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
        Intent last = null;
        Screen screen = null;
        int printedScreen = 0;
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String id = null;
            if (call.has("screen")) {
                String step = call.getString("screen");
                JSONArray args = call.optJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
                System.out.println("> screen " + step + (call.has("service") ? " " + call.getString("service") + "."
                        + call.getString("action") : "") + " " + args);
                if (step.equals("open")) {
                    screen = last != null ? new Screen(page, last) : Screen.next(page, 3000);
                    last = null;
                    printedScreen = 0;
                    System.out.println("screen running: " + screen.activity.getClass().getName() + ", page " + screen.webView.getUrl());
                } else if (step.equals("back")) {
                    screen.back();
                } else if (step.equals("cordova")) {
                    System.out.println("< screen " + screen.cordova(call.getString("service"), call.getString("action"), args));
                } else {
                    String[] strings = new String[args.length()];
                    for (int a = 0; a < strings.length; a++) {
                        strings[a] = args.getString(a);
                    }
                    screen.js(step.substring(0, step.indexOf('.')), step.substring(step.indexOf('.') + 1), strings);
                }
            } else if (call.has("pluginId")) {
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
            }
            if (id != null) {
                page.answer(id, 3000);
            }
            if (screen != null) {
                for (List<String> scripts = screen.scripts(); printedScreen < scripts.size(); printedScreen++) {
                    System.out.println("< screen " + scripts.get(printedScreen));
                }
                if (screen.finished(300)) {
                    System.out.println("screen finished: " + screen.activity.getClass().getName());
                    screen = null;
                }
            }
            page.settle();
            List<String> scripts = page.scripts();
            for (; printed < scripts.size(); printed++) {
                System.out.println("< " + scripts.get(printed));
            }
            for (Intent started; (started = Page.nextStartedActivity()) != null; ) {
                System.out.println("screen started: " + started.getComponent().getClassName() + " " + started.getExtras());
                last = started;
            }
            for (Intent started; (started = Page.nextStartedService()) != null; ) {
                System.out.println("service started: " + started.getComponent().getClassName() + " " + started.getExtras());
            }
        }
    }
}
