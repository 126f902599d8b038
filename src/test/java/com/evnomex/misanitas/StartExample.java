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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start example: runs MainActivity under Robolectric and plays the web page's part with the calls
 * of a JSON file, an array of {pluginId, methodName, options} (Capacitor), {service, action, args}
 * (Cordova) and {wait: ms} (lets that much time pass), printing every answer the bridge sends to the
 * page and every screen and service the app starts. {screen: ...} plays the page of the last started screen
 * (see screenStep) and {party: ...} another party of a local video session (see partyStep).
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

    /**
     * {screen: "Interface.method", args: [...]} calls the screen's JavaScript interface (arrays and objects are
     * passed as JSON text); {screen: "click", id: "name"} clicks a view; {screen: "answer", resultCode: -1,
     * file: "path"} answers the screen it started for a result; {screen: "permissions", grant: true}.
     */
    private static void screenStep(Screen screen, JSONObject call) throws Exception {
        String step = call.getString("screen");
        if (step.equals("click")) {
            screen.click(call.getString("id"));
        } else if (step.equals("answer")) {
            screen.answer(call.getInt("resultCode"), call.has("file") ? new File(call.getString("file")) : null);
        } else if (step.equals("permissions")) {
            screen.answerPermissions(call.getBoolean("grant"));
        } else {
            System.out.println("returned " + screen.call(step, call.optJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args")));
        }
    }

    /**
     * Another party of a local video session, by name: {party: "doctor", do: "connect", sessionId: "..."},
     * {party, do: "publish", name: "userType=invited"}, "unpublish", {party, do: "signal", type, data}, "disconnect".
     */
    private static void partyStep(Map<String, OpenTokParty> parties, JSONObject call) throws Exception {
        String name = call.getString("party");
        switch (call.getString("do")) {
            case "connect": parties.put(name, new OpenTokParty(call.getString("sessionId"))); break;
            case "publish": parties.get(name).publish(call.getString("name")); break;
            case "unpublish": parties.get(name).unpublish(); break;
            case "signal": parties.get(name).signal(call.getString("type"), call.getString("data")); break;
            default: parties.get(name).disconnect(); break;
        }
    }

    @Test
    public void run() throws Exception {
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))),
                StandardCharsets.UTF_8));
        Page page = Page.start();
        System.out.println("started " + page.activity.getClass().getName() + ", page " + page.webView.getUrl());
        int printed = page.scripts().size();
        Intent lastStarted = null;
        Screen screen = null;
        int screenPrinted = 0;
        Map<String, OpenTokParty> parties = new HashMap<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String id = null;
            if (call.has("pluginId")) {
                System.out.println("> " + call.getString("pluginId") + "." + call.getString("methodName") + " " + call.optJSONObject("options"));
                id = page.capacitor(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
            } else if (call.has("service")) {
                System.out.println("> " + call.getString("service") + "." + call.getString("action") + " " + call.optJSONArray("args"));
                id = page.cordova(call.getString("service"), call.getString("action"), call.optJSONArray("args"));
            } else if (call.has("screen")) {
                System.out.println("> screen " + call);
                if (screen == null) {
                    screen = Screen.start(lastStarted);
                    screenPrinted = 0;
                }
                screenStep(screen, call);
            } else if (call.has("party")) {
                System.out.println("> party " + call);
                partyStep(parties, call);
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
            page.settle();
            List<String> scripts = page.scripts();
            for (; printed < scripts.size(); printed++) {
                System.out.println("< " + scripts.get(printed));
            }
            if (screen != null) {
                List<String> screenScripts = screen.scripts();
                for (; screenPrinted < screenScripts.size(); screenPrinted++) {
                    System.out.println("screen< " + screenScripts.get(screenPrinted));
                }
                if (screen.returnResultTo(page.activity)) {
                    System.out.println("screen finished: " + screen.activity.getClass().getName());
                    screen = null;
                    page.settle();
                    for (scripts = page.scripts(); printed < scripts.size(); printed++) {
                        System.out.println("< " + scripts.get(printed));
                    }
                }
            }
            for (Map.Entry<String, OpenTokParty> party : parties.entrySet()) {
                while (!party.getValue().signals.isEmpty()) {
                    System.out.println("party " + party.getKey() + " received signal " + party.getValue().signals.remove(0));
                }
            }
            for (Intent started; (started = Page.nextStartedActivity()) != null; ) {
                if (started.getComponent() == null) {
                    System.out.println("system screen started: " + started.getAction() + " " + started.getExtras());
                    continue;
                }
                System.out.println("screen started: " + started.getComponent().getClassName() + " " + started.getExtras());
                lastStarted = started;
            }
            for (Intent started; (started = Page.nextStartedService()) != null; ) {
                System.out.println("service started: " + started.getComponent().getClassName() + " " + started.getExtras());
            }
        }
    }
}
