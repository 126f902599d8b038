/*
 * Replays a JSON file of steps against MainActivity and prints a transcript: each step as a line
 * starting with ">", followed by everything that step caused. The loop in run() sends each step to
 * the page, a started screen, another web view, a device, a service or the backend. It then always
 * performs the same sweep: it waits for a bridge answer, prints new scripts from every web view,
 * and hands back finished screens. The sweep also drains started activities and services, stopped
 * services, new notifications and backend requests. Counters such as printed, printedScreen and
 * viewPrinted remember how much of each growing list was already shown, so every line appears
 * once.
 */
package com.evnomex.misanitas;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.evnomex.stubs.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example: runs MainActivity under Robolectric and plays the web page's part with the calls
 * of a JSON file, an array of {pluginId, methodName, options} (Capacitor), {service, action, args}
 * (Cordova), {wait: ms} (lets that much time pass), {supply: class, data} (hands data to a stand-in's
 * static supply(JSONObject)), {screen: ...} (acts on the last started screen, see screen()), {activity: ...}
 * (see Screen: "open" runs the screen the app started last, "back", "cordova" with service, action and args in its
 * Cordova web view, or "Interface.method" with string args on its page's JavaScript interface), printing every
 * answer the bridge sends to the page and every screen and service the app starts. {view: ...} plays the page of the
 * last started screen (see viewStep) and {party: ...} another party of a local video session (see partyStep).
 * Started services are run as the system would run them (and destroyed when stopped). Further steps:
 * {backend: "start", port, client: "id:secret", user: "login:password:usuarioId"} / {backend: "stop"} (the health
 * backend replacement on 127.0.0.1, whose requests are printed as "backend: ..."), {startService: class name}
 * (an intent starts that service), {location: {provider, latitude, longitude, accuracy}} (a location fix) and
 * {phoneBluetooth: true|false} (the user turns Bluetooth on or off).
 * {grant: [permissions]} (the user grants them), {deliver: "pkg.Class.method", args: [...]} (a stand-in's public
 * static method(JSONArray) delivers what its device would) and {page: "JsInterface", method, args} /
 * {page: "JsInterface", result} (a plug-in's own page calls its interface / answers its last script; a step with
 * both does both, the answer first, before the app's threads run on, as a page that goes on at once does); {ble: ...}
 * plays a Bluetooth LE device (see BleHost).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Intent of the most recent started screen that names a component; screen() builds its
     * activity from it.
     */
    private Intent screenIntent;
    /**
     * The screen built by screen() steps. It is separate from the Screen used by activity steps
     * and the ScreenPage used by view steps, and each keeps its own print counters.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Scripts already printed for each web view of that screen, keyed by object identity.
     */
    private final Map<WebView, Integer> screenPrinted = new IdentityHashMap<>();
    /**
     * Web views whose page load has already been played, so a repeated load step only plays views
     * that are new.
     */
    private final Set<WebView> screenLoaded = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void main(String[] args) {
        // args[0] is the path of the calls file. It travels as a system property because JUnit
        // builds the test class itself and passes it no arguments.
        System.setProperty("calls", args[0]);
        Result result = JUnitCore.runClasses(StartExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit code is 0 only when every test passed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * {view: "Interface.method", args: [...]} calls the screen's JavaScript interface (arrays and objects are
     * passed as JSON text); {view: "click", id: "name"} clicks a view; {view: "answer", resultCode: -1,
     * file: "path"} answers the screen it started for a result; {view: "permissions", grant: true}.
     */
    private static void viewStep(ScreenPage screen, JSONObject call) throws Exception {
        String step = call.getString("view");
        if (step.equals("click")) {
            screen.click(call.getString("id"));
        } else if (step.equals("answer")) {
            // A resultCode of -1 is Activity.RESULT_OK. Without file, the result carries no data.
            screen.answer(call.getInt("resultCode"), call.has("file") ? new File(call.getString("file")) : null);
        } else if (step.equals("permissions")) {
            screen.answerPermissions(call.getBoolean("grant"));
        } else {
            // Any other name is taken as Interface.method. Missing args mean no arguments, and a
            // void method prints null.
            System.out.println("returned " + screen.call(step, call.optJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args")));
        }
    }

    /**
     * Another party of a local video session, by name: {party: "doctor", do: "connect", sessionId: "..."},
     * {party, do: "publish", name: "userType=invited"}, "unpublish", {party, do: "signal", type, data}, "disconnect".
     */
    private static void partyStep(Map<String, OpenTokParty> parties, JSONObject call) throws Exception {
        // Parties are kept by name. Every action other than connect needs an earlier connect under
        // that name, and any unknown do value falls through to disconnect.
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
        // Read as raw UTF-8 text so that placeholders can be replaced before the text is parsed as
        // JSON.
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8);
        // The extra setup below runs only when the raw text contains the ${otpServer} placeholder.
        boolean welrivan = text.contains("${otpServer}");
        if (welrivan) {
            // WelrivanEvnomex: its OTP replacement, trusted by this run only; the plug-in reads the
            // activity's display, which Robolectric gives activity contexts only
            text = text.replace("${otpServer}", new TrustedOtpServer().server.host());
            System.setProperty("robolectric.createActivityContexts", "true");
        }
        JSONArray calls = new JSONArray(text);
        // ChatScreen.urls rewrites the serialized steps, and the result is parsed again, so every
        // step below sees the rewritten text.
        calls = new JSONArray(ChatScreen.urls(calls.toString()));
        Page page = Page.start();
        System.out.println("started " + page.activity.getClass().getName() + ", page " + page.webView.getUrl());
        if (welrivan) {
            // In that run, onPageStarted is played once for the main page, since no page really
            // loads here.
            shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, page.webView.getUrl(), null);
        }
        // Script counts of the web views next to the main page, keyed by view.
        Map<WebView, Integer> otherPages = new HashMap<>();
        // Scripts that ran before the first step are skipped, so the transcript starts with what
        // the steps cause.
        int printed = page.scripts().size();
        // Screen noted by the sweep and not yet opened; an open step uses it and clears it.
        Intent last = null;
        Screen screen = null;
        int printedScreen = 0;
        // Most recent started screen, used to build the next ScreenPage.
        Intent lastStarted = null;
        ScreenPage view = null;
        int viewPrinted = 0;
        Map<String, OpenTokParty> parties = new HashMap<>();
        // Notification texts already printed, so one still showing after later steps is printed
        // only once.
        Set<String> notified = new java.util.HashSet<>();
        Backend backend = null;
        int logged = 0;
        // Running services by class name, so a second start of the same class reuses its
        // controller instead of creating another.
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            // Set only for Capacitor and Cordova calls; after the step, the loop waits for the
            // bridge's answer to this id.
            String id = null;
            if (call.has("activity")) {
                String step = call.getString("activity");
                // optJSONArray is null when args is missing or not an array, and that case becomes
                // an empty list.
                JSONArray args = call.optJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
                System.out.println("> activity " + step + (call.has("service") ? " " + call.getString("service") + "."
                        + call.getString("action") : "") + " " + args);
                if (step.equals("open")) {
                    // A screen the sweep already noted is opened at once; otherwise the step waits
                    // up to 3 s for one to start. last is cleared, so a later open waits for a
                    // newer screen.
                    screen = last != null ? new Screen(page, last) : Screen.next(page, 3000);
                    last = null;
                    printedScreen = 0;
                    System.out.println("screen running: " + screen.activity.getClass().getName() + ", page " + screen.webView.getUrl());
                } else if (step.equals("back")) {
                    screen.back();
                } else if (step.equals("cordova")) {
                    System.out.println("< screen " + screen.cordova(call.getString("service"), call.getString("action"), args));
                } else {
                    // For Interface.method, every arg is read as a string, and the name is split
                    // at its first dot.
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
            } else if (call.has("supply")) {
                System.out.println("> supply " + call.getString("supply") + " " + call.getJSONObject("data"));
                // supply must be a public static method taking a JSONObject; invoking it with a
                // null receiver calls it statically.
                Class.forName(call.getString("supply")).getMethod("supply", JSONObject.class).invoke(null, call.getJSONObject("data"));
            } else if (call.has("chat")) {
                ChatScreen.step(page, call);
            } else if (call.has("view")) {
                System.out.println("> view " + call);
                // Built on the first view step from the most recently started screen, and reused
                // until it returns its result.
                if (view == null) {
                    view = ScreenPage.start(lastStarted);
                    viewPrinted = 0;
                }
                viewStep(view, call);
            } else if (call.has("party")) {
                System.out.println("> party " + call);
                partyStep(parties, call);
            } else if (call.has("backend")) {
                System.out.println("> backend " + call.getString("backend") + (call.has("port") ? " " + call.getInt("port") : ""));
                if (call.getString("backend").equals("stop")) {
                    backend.stop();
                } else {
                    // The backend is built once, from the first start step. split(":") turns
                    // "id:secret" into the two client fields and "login:password:usuarioId" into
                    // the three user fields. Later start steps only start it again on their port.
                    if (backend == null) {
                        String[] client = call.getString("client").split(":");
                        String[] user = call.getString("user").split(":");
                        backend = new Backend().client(client[0], client[1]).user(user[0], user[1], user[2]);
                    }
                    backend.start(call.optInt("port"));
                    System.out.println("backend listening on " + backend.endPoint());
                }
            } else if (call.has("phoneBluetooth")) {
                System.out.println("> bluetooth " + (call.getBoolean("phoneBluetooth") ? "on" : "off"));
                if (call.getBoolean("phoneBluetooth")) {
                    android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
                } else {
                    android.bluetooth.BluetoothAdapter.getDefaultAdapter().disable();
                }
            } else if (call.has("startService")) {
                System.out.println("> start service " + call.getString("startService"));
                // The intent names a class in the application's package. The sweep below picks up
                // the start and runs the service.
                RuntimeEnvironment.getApplication().startService(new Intent().setClassName(
                        RuntimeEnvironment.getApplication(), call.getString("startService")));
            } else if (call.has("location")) {
                JSONObject fix = call.getJSONObject("location");
                System.out.println("> location " + fix);
                Location location = new Location(fix.getString("provider"));
                location.setLatitude(fix.getDouble("latitude"));
                location.setLongitude(fix.getDouble("longitude"));
                // Accuracy defaults to 10 when missing, and the fix is stamped with the current
                // wall-clock time.
                location.setAccuracy((float) fix.optDouble("accuracy", 10));
                location.setTime(System.currentTimeMillis());
                LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
                org.robolectric.Shadows.shadowOf(manager).simulateLocation(location);
            } else if (call.has("anura")) {
                System.out.println("> anura " + call);
                com.evnomex.saludconectadaanura.AnuraRun.step(page.activity, call);
            } else if (call.has("smartone")) {
                System.out.println("> smartone " + call);
                SmartOneRun.step(page, call);
            } else if (call.has("ble")) {
                BleHost.step(call);
            } else if (call.has("wait")) {
                System.out.println("> wait " + call.getLong("wait") + " ms");
                // Time passes in rounds: each round advances the main looper's clock by 100 ms and
                // also sleeps 100 ms, so looper delays and real threads move together. {wait: 250}
                // gives about three rounds.
                long end = System.currentTimeMillis() + call.getLong("wait");
                while (System.currentTimeMillis() < end) {
                    ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(100));
                    page.settle();
                    Thread.sleep(100);
                }
            } else if (call.has("screen")) {
                System.out.println("> screen " + call);
                screen(page, call);
            } else if (call.has("grant")) {
                System.out.println("> grant " + call.getJSONArray("grant"));
                // Grants each named permission in the application's shadow, with no dialog and no
                // callback to the activity.
                for (int p = 0; p < call.getJSONArray("grant").length(); p++) {
                    shadowOf(page.activity.getApplication()).grantPermissions(call.getJSONArray("grant").getString(p));
                }
            } else if (call.has("deliver")) {
                String target = call.getString("deliver");
                System.out.println("> deliver " + target + " " + call.optJSONArray("args"));
                // The last dot separates class from method, so "pkg.Sensor.deliver" calls the
                // static Sensor.deliver(JSONArray). args is null when missing.
                Class.forName(target.substring(0, target.lastIndexOf('.')))
                        .getMethod(target.substring(target.lastIndexOf('.') + 1), JSONArray.class)
                        .invoke(null, call.optJSONArray("args"));
            } else if (call.has("page")) {
                // Picks the first web view other than the main page that registered the named
                // interface, and throws if there is none.
                WebView pageView = webViewWith(page.activity.getWindow().getDecorView(), call.getString("page"));
                if (call.has("result")) {
                    System.out.println("> " + call.getString("page") + " page's script result " + call.get("result"));
                    // Answers the last script evaluated in that page, whatever it was, through its
                    // ValueCallback.
                    shadowOf(pageView).getLastEvaluatedJavascriptCallback().onReceiveValue(call.getString("result"));
                }
                if (call.has("method")) {
                    System.out.println("> " + call.getString("page") + "." + call.getString("method") + " " + call.optJSONArray("args"));
                    callJavascriptInterface(shadowOf(pageView).getJavascriptInterface(call.getString("page")), call.getString("method"), call.optJSONArray("args"));
                }
            }
            if (id != null) {
                // Waits up to 3 s for this call's answer; the answer prints below with the page's
                // other scripts.
                page.answer(id, 3000);
            }
            if (screen != null) {
                // Prints only the scripts after printedScreen, which ends equal to the list's
                // size.
                for (List<String> scripts = screen.scripts(); printedScreen < scripts.size(); printedScreen++) {
                    System.out.println("< screen " + scripts.get(printedScreen));
                }
                // Gives the screen up to 300 ms to finish. Screen.settle has then already handed
                // its result back, so the screen is simply dropped.
                if (screen.finished(300)) {
                    System.out.println("screen finished: " + screen.activity.getClass().getName());
                    screen = null;
                }
            }
            page.settle();
            // printScreen covers the separate screen built by screen() steps.
            printScreen(page);
            List<String> scripts = page.scripts();
            for (; printed < scripts.size(); printed++) {
                System.out.println("< " + scripts.get(printed));
            }
            // Web views beside the main page, such as a plug-in's hidden page, print with "<<".
            // Each one's count is stored after printing, so the next round starts where this one
            // stopped.
            for (WebView other : webViews(page.activity.getWindow().getDecorView(), new ArrayList<>())) {
                List<String> otherScripts = ((RecordingWebView) Shadow.extract(other)).scripts;
                for (int from = otherPages.getOrDefault(other, 0); from < otherScripts.size(); from++) {
                    System.out.println("<< " + otherScripts.get(from));
                }
                otherPages.put(other, otherScripts.size());
            }
            if (view != null) {
                List<String> screenScripts = view.scripts();
                for (; viewPrinted < screenScripts.size(); viewPrinted++) {
                    System.out.println("screen< " + screenScripts.get(viewPrinted));
                }
                // After a view screen hands back its result, the main page is settled again and
                // its new scripts printed, so the page's reaction appears right after "screen
                // finished".
                if (view.returnResultTo(page.activity)) {
                    System.out.println("screen finished: " + view.activity.getClass().getName());
                    view = null;
                    page.settle();
                    for (scripts = page.scripts(); printed < scripts.size(); printed++) {
                        System.out.println("< " + scripts.get(printed));
                    }
                }
            }
            for (Map.Entry<String, OpenTokParty> party : parties.entrySet()) {
                while (!party.getValue().signals.isEmpty()) {
                    // Signals a party received are drained and printed in arrival order.
                    System.out.println("party " + party.getKey() + " received signal " + party.getValue().signals.remove(0));
                }
            }
            // Drains every activity started since the last round. An intent without a component is
            // a system screen that cannot be built here, so it is only printed. The last one with
            // a component becomes the target of the screen, open and view steps.
            for (Intent started; (started = Page.nextStartedActivity()) != null; ) {
                if (started.getComponent() == null) {
                    System.out.println("system screen started: " + started.getAction() + " " + started.getExtras());
                    continue;
                }
                System.out.println("screen started: " + started.getComponent().getClassName() + " " + started.getExtras());
                screenIntent = started;
                last = started;
                lastStarted = started;
            }
            ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
            // A stopped service is destroyed only if this run created it; a stop for any other
            // service is ignored.
            for (Intent stopped; (stopped = app.getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> running = services.remove(stopped.getComponent().getClassName());
                if (running != null) {
                    System.out.println("service stopped: " + stopped.getComponent().getClassName());
                    running.destroy();
                }
            }
            android.app.NotificationManager notifications = (android.app.NotificationManager)
                    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            // Every notification still posted is checked each round; the notified set keeps each
            // title: text pair from printing twice.
            for (android.app.Notification shown : org.robolectric.Shadows.shadowOf(notifications).getAllNotifications()) {
                String notice = shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": "
                        + shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
                if (notified.add(notice)) {
                    System.out.println("notification: " + notice);
                }
            }
            // A service is created on its first start, and each start then runs startCommand with
            // flags 0 and start id 1. Any failure, including a class that fails to load or link,
            // is printed and the run goes on.
            for (Intent started; (started = Page.nextStartedService()) != null; ) {
                System.out.println("service started: " + started.getComponent().getClassName() + " " + started.getExtras());
                try {
                    ServiceController<? extends Service> running = services.get(started.getComponent().getClassName());
                    if (running == null) {
                        running = Robolectric.buildService(Class.forName(started.getComponent().getClassName())
                                .asSubclass(Service.class), started).create();
                        services.put(started.getComponent().getClassName(), running);
                    }
                    running.withIntent(started).startCommand(0, 1);
                } catch (Exception | LinkageError e) {
                    System.out.println("service failed: " + e);
                }
            }
            // Settles again so that work posted by the started services runs before the next step.
            page.settle();
            // Prints backend requests logged since the last step.
            for (; backend != null && logged < backend.log().size(); logged++) {
                System.out.println("backend: " + backend.log().get(logged));
            }
        }
    }

    /**
     * Acts on the last started screen (built on first use), as its page or its user would:
     * {screen: "back"} presses back; {screen: "load"} lets each of its new web views load its page;
     * {screen: "get", url} prints what its web view gets for a request of url;
     * {screen: interface, method, args} calls a method of the JavaScript interface its page sees.
     */
    private void screen(Page page, JSONObject call) throws Exception {
        // Built only on first use, from the most recent started screen's intent.
        if (screen == null) {
            screen = Robolectric.buildActivity(Class.forName(screenIntent.getComponent().getClassName())
                    .asSubclass(Activity.class), screenIntent).setup();
        }
        // All of the screen's web views, depth-first; get and interface steps act on the first
        // one.
        List<WebView> views = webViews(screen.get().getWindow().getDecorView());
        String step = call.getString("screen");
        if ("back".equals(step)) {
            screen.get().onBackPressed();
        } else if ("load".equals(step)) {
            for (WebView view : views) {
                // add returns false for a view already played, so each view gets its start and
                // finish callbacks only once.
                if (!screenLoaded.add(view)) continue;
                // Plays onPageStarted and onPageFinished for the URL last passed to loadUrl, since
                // no page really loads here.
                String url = shadowOf(view).getLastLoadedUrl();
                shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
                shadowOf(view).getWebViewClient().onPageFinished(view, url);
            }
        } else if ("get".equals(step)) {
            // A null response means the web view would fetch the URL itself, and it prints as
            // null.
            WebResourceResponse response = shadowOf(views.get(0)).getWebViewClient()
                    .shouldInterceptRequest(views.get(0), request(call.getString("url")));
            System.out.println("screen got: " + (response == null ? null
                    : new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next()));
        } else {
            callJavascriptInterface(shadowOf(views.get(0)).getJavascriptInterface(step), call.getString("method"), call.optJSONArray("args"));
        }
        page.settle();
    }

    /** Prints the scripts run in the screen's web views; a finished screen hands its result back. */
    private void printScreen(Page page) {
        if (screen == null) return;
        for (WebView view : webViews(screen.get().getWindow().getDecorView())) {
            List<String> scripts = new ArrayList<>(((RecordingWebView) Shadow.extract(view)).scripts);
            // Counts are kept per view, so a view seen for the first time starts at 0.
            int printed = screenPrinted.containsKey(view) ? screenPrinted.get(view) : 0;
            for (; printed < scripts.size(); printed++) {
                System.out.println("screen< " + scripts.get(printed));
            }
            screenPrinted.put(view, printed);
        }
        // Handles the result as Screen.settle does. After the destroy, a later screen step builds
        // the activity again from screenIntent.
        if (screen.get().isFinishing()) {
            System.out.println("screen finished: " + screen.get().getClass().getName());
            shadowOf(page.activity).receiveResult(screenIntent, shadowOf(screen.get()).getResultCode(),
                    shadowOf(screen.get()).getResultIntent());
            screen.pause().stop().destroy();
            screen = null;
            page.settle();
        }
    }

    private static List<WebView> webViews(View view) {
        // A WebView ends the search; its own children are not looked at.
        if (view instanceof WebView) return Collections.singletonList((WebView) view);
        List<WebView> views = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(webViews(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /** A GET request of the given url, as a web view makes it. */
    static WebResourceRequest request(String url) {
        // Only the URL varies; the request is a GET for a sub-resource, with no headers, gesture
        // or redirect.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The web views on the screen other than the app's own page (e.g. a plug-in's hidden page). */
    private static List<WebView> webViews(View view, List<WebView> found) {
        // A WebView without androidBridge is collected and its children are not searched. One that
        // has androidBridge is taken as the app's own page and skipped, but its children are still
        // searched as a ViewGroup.
        if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface("androidBridge") == null) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private static WebView webViewWith(View root, String javascriptInterface) {
        // Returns the first match in tree order.
        for (WebView view : webViews(root, new ArrayList<>())) {
            if (shadowOf(view).getJavascriptInterface(javascriptInterface) != null) {
                return view;
            }
        }
        throw new IllegalStateException("no page with " + javascriptInterface);
    }

    /** Calls a page's JavaScript interface method as the page would, with the JSON args. */
    private static void callJavascriptInterface(Object target, String name, JSONArray args) throws Exception {
        // Null args stand for a method with no parameters.
        int count = args == null ? 0 : args.length();
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                Object[] values = new Object[count];
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < count; i++) {
                    // JSON null gives null, and boolean, int and String parameters are converted
                    // by type. Every other parameter type gets null, so arrays and objects cannot
                    // be passed this way.
                    values[i] = args.isNull(i) ? null : types[i] == boolean.class ? args.getBoolean(i)
                            : types[i] == int.class ? args.getInt(i) : types[i] == String.class ? args.getString(i) : null;
                }
                method.setAccessible(true);
                // Prints the return value, which is null for a void method.
                System.out.println("  returned " + method.invoke(target, values));
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
