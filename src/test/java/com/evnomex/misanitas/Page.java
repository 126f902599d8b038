/*
 * Acts as the web page at the other end of the Capacitor bridge in Robolectric tests. The
 * constructor starts MainActivity and takes the bridge's JavaScript interface. capacitor and
 * cordova post messages in the JSON shapes the bridge expects and return callback ids, and settle
 * runs the loopers so the calls get handled. answer polls the scripts recorded by RecordingWebView
 * for the reply to one id, and the static methods show what the app launched.
 */
package com.evnomex.misanitas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The web page's side of the bridge: starts MainActivity, posts the messages the page posts to
 * Capacitor's "androidBridge" interface and reads the scripts the bridge sends back.
 */
public class Page {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private final MessageHandler bridge;
    private int nextId = 1;

    private Page() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        // Set before the activity is built, so the web view package is already present when the
        // bridge's web view is created.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // The bridge's MessageHandler is the object registered as the androidBridge interface, so
        // posting to it does what the page's postMessage would.
        bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // Settles once, so the startup work queued by the bridge has run before the first call.
        settle();
    }

    public static Page start() {
        return new Page();
    }

    /** Posts a Capacitor plug-in call; returns its callback id. */
    public String capacitor(String pluginId, String methodName, JSONObject options) throws Exception {
        // Ids count up from 1 per Page; Capacitor ids are plain numbers such as "1" and "2".
        String callbackId = String.valueOf(nextId++);
        JSONObject message = new JSONObject().put("type", "message").put("callbackId", callbackId)
                .put("pluginId", pluginId).put("methodName", methodName)
                .put("options", options == null ? new JSONObject() : options);
        bridge.postMessage(message.toString());
        return callbackId;
    }

    /** Posts a Cordova exec call; returns its callback id. */
    public String cordova(String service, String action, JSONArray args) throws Exception {
        // Cordova ids put the service name first, e.g. "DaldarioChatPlugin1". The counter is
        // shared with capacitor, so ids never repeat within a Page.
        String callbackId = service + nextId++;
        JSONObject message = new JSONObject().put("type", "cordova").put("callbackId", callbackId)
                .put("service", service).put("action", action)
                .put("actionArgs", (args == null ? new JSONArray() : args).toString());
        bridge.postMessage(message.toString());
        return callbackId;
    }

    /** Every script the bridge has evaluated in the main web view so far. */
    public List<String> scripts() {
        // Copied under the list's lock, so callers can iterate while the bridge keeps recording.
        synchronized (recorder().scripts) {
            return new ArrayList<>(recorder().scripts);
        }
    }

    private RecordingWebView recorder() {
        // Needs RecordingWebView as the web view's shadow; any other shadow makes this cast throw.
        return (RecordingWebView) Shadow.extract(webView);
    }

    /** Runs the plug-in threads and then the main looper until nothing is left to do now. */
    public void settle() {
        // Five rounds let work go back and forth between plug-in threads and the main looper, e.g.
        // a plug-in thread posting to main, which posts again. Longer chains need another settle.
        for (int round = 0; round < 5; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is skipped here because it is idled last in each round; loopers
                // of dead threads are skipped too.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits (up to timeoutMs of real time) for the first script that answers the given callback. */
    public String answer(String callbackId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Capacitor answers carry the id as a JSON field and Cordova answers as a quoted argument,
        // so both patterns are tried. The first matching script wins.
        String capacitor = "\"callbackId\":\"" + callbackId + "\"";
        String cordova = "'" + callbackId + "'";
        do {
            settle();
            for (String script : scripts()) {
                if (script.contains(capacitor) || script.contains(cordova)) {
                    return script;
                }
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        // Returns null after the timeout, so the caller can assert with its own message.
        return null;
    }

    /** The next screen started from the app, or null. */
    public static Intent nextStartedActivity() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next service started from the app, or null. */
    public static Intent nextStartedService() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
    }
}
