/*
 * Runs an activity the app asked to start and gives the test the page's side of its WebView: calls
 * to its JavaScript interfaces and, for a Cordova screen, cordova.exec through the native bridge.
 * Every action ends in settle(). settle() drives the loopers and, the first time the activity is
 * finishing, returns its result and destroys it, so each screen's result goes back exactly once.
 */
package com.evnomex.misanitas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A screen the app started, run under Robolectric (which starts none by itself), and the page's side of its
 * web view: its JavaScript interfaces and, in a Cordova host, what cordova.js posts. When the screen finishes,
 * its result goes back to MainActivity as Android hands it.
 */
public class Screen {

    public final Intent intent;
    public final Activity activity;
    public final WebView webView;
    private final Page page;
    private final ActivityController<? extends Activity> controller;
    /**
     * Cordova bridge secret, -1 until the first cordova() call reads it from the gap_init prompt.
     */
    private int secret = -1;
    /**
     * Counter appended to the service name to form callback ids, so successive calls get ids such
     * as Camera1 and then Camera2.
     */
    private int nextId = 1;
    /**
     * Set once the result has been handed back, so settle() and finished() act on it a single
     * time.
     */
    private boolean returned;

    public Screen(Page page, Intent intent) throws ClassNotFoundException {
        this.page = page;
        this.intent = intent;
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // The first WebView found depth-first under the decor view, or null if the activity shows
        // none.
        webView = find(activity.getWindow().getDecorView());
        // Runs what the activity posted during setup before the test acts on it.
        settle();
    }

    /** Waits (up to timeoutMs of real time) for the next screen the app starts, and runs it. */
    public static Screen next(Page page, long timeoutMs) throws Exception {
        // The deadline is wall-clock time. Each round sleeps 20 ms and settles the page so that
        // queued work can start the screen, and the method returns null if nothing started in
        // time.
        long end = System.currentTimeMillis() + timeoutMs;
        Intent started;
        while ((started = Page.nextStartedActivity()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            page.settle();
        }
        return started == null ? null : new Screen(page, started);
    }

    private static WebView find(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // The loop condition ends at once for a view that is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The page calls a method of one of the screen's JavaScript interfaces. */
    public void js(String name, String method, String... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        // getMethod needs the exact signature, so the method must take exactly args.length String
        // parameters.
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
        settle();
    }

    /** cordova.exec in the screen's own Cordova web view; returns what the bridge hands back at once. */
    public String cordova(String service, String action, JSONArray args) throws Exception {
        if (secret < 0) { // cordova.js's first prompt: bridge mode 3 (eval), answered with the bridge secret
            // The listener does nothing; the secret is read straight from the prompt result.
            JsPromptResult prompt = new JsPromptResult(result -> { });
            shadowOf(webView).getWebChromeClient().onJsPrompt(webView, webView.getUrl(), "", "gap_init:3", prompt);
            secret = Integer.parseInt(prompt.getStringResult());
        }
        ExposedJsApi api = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // The callback id is the service name plus the counter.
        String answer = api.exec(secret, service, action, service + nextId++, args.toString());
        settle();
        return answer;
    }

    /** Every script evaluated in the screen's web view so far. */
    public List<String> scripts() {
        List<String> scripts = ((RecordingWebView) Shadow.extract(webView)).scripts;
        // Copying under the synchronized list's own lock keeps other writers out during the copy.
        synchronized (scripts) {
            return new ArrayList<>(scripts);
        }
    }

    /** The back button. */
    public void back() {
        activity.onBackPressed();
        settle();
    }

    /** Runs the loopers; once the screen has finished, hands its result to MainActivity and destroys it. */
    public void settle() {
        page.settle();
        if (activity.isFinishing() && !returned) {
            returned = true;
            // Plays Android handing MainActivity the result code and data the screen set before
            // finishing.
            shadowOf(page.activity).receiveResult(intent, shadowOf(activity).getResultCode(),
                    shadowOf(activity).getResultIntent());
            // Runs the rest of the lifecycle and then settles whatever the teardown posted.
            controller.pause().stop().destroy();
            page.settle();
        }
    }

    /** Waits (up to timeoutMs of real time) for the screen to finish; true if it did. */
    public boolean finished(long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        // Each round sleeps 20 ms and settles; the result is false if the deadline passes first.
        while (!returned && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            settle();
        }
        return returned;
    }
}
