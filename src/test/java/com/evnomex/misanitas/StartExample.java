package com.evnomex.misanitas;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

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
 * page and every screen and service the app starts. Started services are run as the system would run
 * them (and destroyed when stopped). Further steps: {backend: "start", port, client: "id:secret",
 * user: "login:password:usuarioId"} / {backend: "stop"} (the health backend replacement on
 * 127.0.0.1, whose requests are printed as "backend: ..."), {startService: class name} (an intent
 * starts that service) and {location: {provider, latitude, longitude, accuracy}} (a location fix).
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
        Backend backend = null;
        int logged = 0;
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            String id = null;
            if (call.has("pluginId")) {
                System.out.println("> " + call.getString("pluginId") + "." + call.getString("methodName") + " " + call.optJSONObject("options"));
                id = page.capacitor(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
            } else if (call.has("service")) {
                System.out.println("> " + call.getString("service") + "." + call.getString("action") + " " + call.optJSONArray("args"));
                id = page.cordova(call.getString("service"), call.getString("action"), call.optJSONArray("args"));
            } else if (call.has("backend")) {
                System.out.println("> backend " + call.getString("backend") + (call.has("port") ? " " + call.getInt("port") : ""));
                if (call.getString("backend").equals("stop")) {
                    backend.stop();
                } else {
                    if (backend == null) {
                        String[] client = call.getString("client").split(":");
                        String[] user = call.getString("user").split(":");
                        backend = new Backend().client(client[0], client[1]).user(user[0], user[1], user[2]);
                    }
                    backend.start(call.optInt("port"));
                    System.out.println("backend listening on " + backend.endPoint());
                }
            } else if (call.has("startService")) {
                System.out.println("> start service " + call.getString("startService"));
                RuntimeEnvironment.getApplication().startService(new Intent().setClassName(
                        RuntimeEnvironment.getApplication(), call.getString("startService")));
            } else if (call.has("location")) {
                JSONObject fix = call.getJSONObject("location");
                System.out.println("> location " + fix);
                Location location = new Location(fix.getString("provider"));
                location.setLatitude(fix.getDouble("latitude"));
                location.setLongitude(fix.getDouble("longitude"));
                location.setAccuracy((float) fix.optDouble("accuracy", 10));
                location.setTime(System.currentTimeMillis());
                LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
                org.robolectric.Shadows.shadowOf(manager).simulateLocation(location);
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
            for (Intent started; (started = Page.nextStartedActivity()) != null; ) {
                System.out.println("screen started: " + (started.getComponent() != null ? started.getComponent().getClassName()
                        : started.getAction()) + " " + started.getExtras());
            }
            ShadowApplication app = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication());
            for (Intent stopped; (stopped = app.getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> running = services.remove(stopped.getComponent().getClassName());
                if (running != null) {
                    System.out.println("service stopped: " + stopped.getComponent().getClassName());
                    running.destroy();
                }
            }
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
            page.settle();
            for (; backend != null && logged < backend.log().size(); logged++) {
                System.out.println("backend: " + backend.log().get(logged));
            }
        }
    }
}
