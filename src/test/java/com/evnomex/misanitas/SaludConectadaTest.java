/*
 * Drives the SaludConectada plug-in end to end. The main page's open call starts
 * SaludConectadaActivity, and each test then plays one of two sides: the screen's page, through
 * its SaludConectadaBridge interface, or the main page, through Capacitor calls on Page. Setup
 * leaves the open call pending, so its callback id collects the first acknowledgement, every
 * relayed event and the final close. The tests count those answers among the main page's scripts.
 * What runs in the screen's web view is read from its RecordingWebView shadow.
 */
package com.evnomex.misanitas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evnomex.plugins.SaludConectadaActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The "SaludConectada" plug-in and its screen, played from both pages. */
@RunWith(RobolectricTestRunner.class)
public class SaludConectadaTest {

    private Page page;
    /**
     * Callback id of the open call; answers() keeps only the main page's scripts that carry this
     * id.
     */
    private String openId;
    private Intent intent;
    private ActivityController<SaludConectadaActivity> screen;
    private ViewGroup content;
    private WebView screenView;
    /**
     * The object the screen registered as SaludConectadaBridge; call() invokes its methods by
     * reflection, as the page would.
     */
    private Object bridge;

    @Before
    public void open() throws Exception {
        page = Page.start();
        // These options come back in the sub-app's config.json and in
        // window.__SALUDCONECTADA_PARAMS__, as the serving test checks.
        openId = page.capacitor("SaludConectada", "open",
                new JSONObject().put("lang", "ca").put("app", new JSONObject().put("version", "2.59.5")));
        // This first answer only acknowledges the open. The call stays pending, which is why one
        // later event or close brings the count to exactly two.
        String answer = page.answer(openId, 5000);
        assertTrue(answer, answer.contains("\"type\":\"open\""));
        // Robolectric records the start but runs no activity, so the test builds the screen itself
        // from the recorded intent.
        intent = Page.nextStartedActivity();
        assertEquals(SaludConectadaActivity.class.getName(), intent.getComponent().getClassName());

        screen = Robolectric.buildActivity(SaludConectadaActivity.class, intent).setup();
        content = screen.get().findViewById(android.R.id.content);
        // The screen's own web view is the first child of the content view; a second child appears
        // only while an in-app browser is open.
        screenView = (WebView) content.getChildAt(0);
        bridge = shadowOf(screenView).getJavascriptInterface("SaludConectadaBridge");
    }

    @Test
    public void eventsOfTheScreensPageReachTheOpenCall() throws Exception {
        // One event from the screen's page must add exactly one answer to the open call, placed
        // after the acknowledgement.
        call("sendEvent", "{\"type\":\"medida\",\"data\":{\"peso\":70}}");
        page.settle();
        List<String> answers = answers();
        assertEquals(answers.toString(), 2, answers.size());
        assertTrue(answers.get(1), answers.get(1).contains("\"type\":\"medida\",\"data\":{\"peso\":70}"));
        List<Intent> sent = shadowOf(screen.get().getApplication()).getBroadcastIntents();
        // Checks the last broadcast the app sent: the relay must name this package, so no other
        // app receives it.
        assertEquals("the event goes to this app only", "com.evnomex.misanitas", sent.get(sent.size() - 1).getPackage());
    }

    @Test
    public void theScreensWebViewStaysOnTheSubAppsOwnPages() throws Exception {
        WebViewClient client = shadowOf(screenView).getWebViewClient();
        // A result of false lets the web view load the URL itself, so only the sub-app's virtual
        // host stays inside the screen. Any other host is taken out of it.
        assertFalse(client.shouldOverrideUrlLoading(screenView, StartExample.request("https://saludconectada.local/saludconectada/index.html")));
        assertTrue(client.shouldOverrideUrlLoading(screenView, StartExample.request("https://example.org/")));
    }

    @Test
    public void sendEventReachesTheScreensPage() throws Exception {
        page.capacitor("SaludConectada", "sendEvent",
                new JSONObject().put("type", "login").put("data", new JSONObject().put("ok", true)));
        page.settle();
        // The options reach the screen's page unchanged, as the detail of a window CustomEvent
        // named pluginEvent.
        assertTrue(screenScripts().toString(), screenScripts().contains(
                "window.dispatchEvent(new CustomEvent('pluginEvent', { detail: {\"type\":\"login\",\"data\":{\"ok\":true}} }));"));
    }

    @Test
    public void cordovaExecIsRelayedThroughTheMainPage() throws Exception {
        // The screen's exec request, with id e1, is relayed to the main page as a cordova.exec
        // script.
        call("cordovaExec", "{\"id\":\"e1\",\"service\":\"broadcaster\",\"action\":\"addEventListener\",\"args\":[\"medida\"]}");
        page.settle();
        String exec = last(page.scripts(), "cordova.exec(");
        assertTrue(exec, exec.contains("'broadcaster', 'addEventListener', [\"medida\"]"));
        // The relayed script also replaces window.broadcaster.fireEvent, which is how later events
        // fired in the main page get passed on.
        assertTrue(exec, exec.contains("window.broadcaster.fireEvent = function"));

        // the main page runs that cordova.exec, then hands its result back
        assertNotNull(page.answer(page.cordova("broadcaster", "addEventListener", new JSONArray().put("medida")), 5000));
        // The result goes back under the same id e1. It is already JSON text, so it reaches the
        // screen as '"OK"'.
        page.capacitor("SaludConectada", "cordovaExecResult",
                new JSONObject().put("id", "e1").put("status", "ok").put("result", "\"OK\""));
        // the broadcaster plug-in fires the event in the main page, whose patched fireEvent relays it
        LocalBroadcastManager.getInstance(page.activity).sendBroadcast(new Intent("medida").putExtra("peso", 70));
        page.settle();
        // This only proves the broadcaster fired into the main page. The test then plays the
        // patched fireEvent's relay itself, as a broadcasterEvent call.
        assertNotNull(last(page.scripts(), "window.broadcaster.fireEvent( 'medida'"));
        page.capacitor("SaludConectada", "broadcasterEvent",
                new JSONObject().put("name", "medida").put("data", "{\"peso\":70}"));
        page.settle();

        List<String> scripts = screenScripts();
        // Both answers arrive through the screen page's global callbacks, keyed by request id and
        // by event name.
        assertTrue(scripts.toString(), scripts.contains("window.__cordovaExecResult('e1', 'ok', '\"OK\"');"));
        assertTrue(scripts.toString(), scripts.contains("window.__broadcasterEvent('medida', {\"peso\":70});"));
    }

    @Test
    public void servesTheSubAppFromAssetsWithTheOpenParamsMergedIntoItsConfig() throws Exception {
        // The sub-app loads from a local virtual host, and its files are answered by
        // shouldInterceptRequest rather than fetched.
        assertEquals("https://saludconectada.local/saludconectada/index.html", shadowOf(screenView).getLastLoadedUrl());
        WebViewClient client = shadowOf(screenView).getWebViewClient();
        // onPageStarted is where the params and window.__nativeBridge are injected. No page really
        // loads here, so the test fires it by hand.
        client.onPageStarted(screenView, shadowOf(screenView).getLastLoadedUrl(), null);
        assertNotNull(last(screenScripts(), "window.__SALUDCONECTADA_PARAMS__ = JSON.parse('{\"lang\":\"ca\""));
        assertNotNull(last(screenScripts(), "window.__nativeBridge = {"));

        String page = body(client.shouldInterceptRequest(screenView,
                StartExample.request("https://saludconectada.local/saludconectada/index.html")));
        assertTrue(page, page.contains("Salud Conectada"));
        // lang and app.version come from the open options. app.name is absent from the options yet
        // survives, so the app object is merged field by field, not replaced.
        JSONObject config = new JSONObject(body(client.shouldInterceptRequest(screenView,
                StartExample.request("https://saludconectada.local/saludconectada/config.json"))));
        assertEquals("ca", config.getString("lang"));
        assertEquals("2.59.5", config.getJSONObject("app").getString("version"));
        assertEquals("Salud Conectada", config.getJSONObject("app").getString("name"));
    }

    @Test
    public void inAppBrowserOpensHiddenShowsInjectsAndCloses() throws Exception {
        // hidden=yes leaves the new browser view GONE until iabShow makes it visible.
        call("iabOpen", "{\"id\":\"b1\",\"url\":\"https://example.org/\",\"options\":\"location=no,hidden=yes\"}");
        assertEquals(2, content.getChildCount());
        WebView browser = (WebView) content.getChildAt(1);
        assertEquals("https://example.org/", shadowOf(browser).getLastLoadedUrl());
        assertEquals(View.GONE, browser.getVisibility());
        call("iabShow", "b1");
        assertEquals(View.VISIBLE, browser.getVisibility());

        shadowOf(browser).getWebViewClient().onPageFinished(browser, "https://example.org/");
        // The loadstop event carries the browser id b1; the URL's slashes come out escaped, as
        // org.json writes them.
        assertNotNull(last(screenScripts(), "window.__iabEvent(\"b1\", {\"type\":\"loadstop\",\"url\":\"https:\\/\\/example.org\\/\"});"));

        call("iabInject", "b1", "insertCSS", "code", "body{color:red}", "");
        assertTrue(shadowOf(browser).getLastEvaluatedJavascript().contains("createElement('style');c.innerHTML=\"body{color:red}\""));
        // executeScript runs the code unchanged. With callback id c7, its value comes back to the
        // screen wrapped in an array.
        call("iabInject", "b1", "executeScript", "code", "document.title", "c7");
        assertEquals("document.title", shadowOf(browser).getLastEvaluatedJavascript());
        // Plays the browser's answer to that script.
        shadowOf(browser).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Example\"");
        assertNotNull(last(screenScripts(), "window.__iabInjectResult(\"c7\", [\"Example\"]);"));

        // Closing removes the browser view from the content view and reports an exit event to the
        // screen's page.
        call("iabClose", "b1");
        assertEquals(1, content.getChildCount());
        assertNotNull(last(screenScripts(), "window.__iabEvent(\"b1\", {\"type\":\"exit\"});"));
    }

    @Test
    public void closeFinishesTheScreenAndEndsTheOpenCall() throws Exception {
        // close takes no options.
        page.capacitor("SaludConectada", "close", null);
        page.settle();
        assertTrue(screen.get().isFinishing());
        assertClosedOnce();
    }

    @Test
    public void backOnTheScreenEndsTheOpenCall() throws Exception {
        screen.get().onBackPressed();
        page.settle();
        assertTrue(screen.get().isFinishing());
        assertClosedOnce();
    }

    @Test
    public void theScreensResultEndsTheOpenCall() throws Exception {
        // Plays Android handing the screen's cancelled result to the main activity, with no close
        // coming from either page.
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        page.settle();
        assertClosedOnce();
    }

    /**
     * Delivers the screen's result one more time after the open call has already ended. The open
     * call must still hold exactly two answers, the acknowledgement and a single close, so a
     * repeated result adds no second close.
     */
    private void assertClosedOnce() throws Exception {
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        page.settle();
        List<String> answers = answers();
        assertEquals(answers.toString(), 2, answers.size());
        assertTrue(answers.get(1), answers.get(1).contains("\"type\":\"close\""));
    }

    /**
     * Invokes every public bridge method with this name, passing each string as one argument. The
     * strings must match the method's parameter count and types, or invoke throws.
     */
    private void call(String method, String... args) throws Exception {
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, (Object[]) args);
            }
        }
    }

    /**
     * Returns the open call's answers in the order they ran; index 0 is always the
     * acknowledgement.
     */
    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        for (String script : page.scripts()) {
            if (script.contains("\"callbackId\":\"" + openId + "\"")) answers.add(script);
        }
        return answers;
    }

    private List<String> screenScripts() {
        // Returns a copy, so scripts added later do not change a list the test is reading.
        return new ArrayList<>(((RecordingWebView) Shadow.extract(screenView)).scripts);
    }

    /**
     * Searches from the end, so the newest matching script wins. It returns null when none
     * matches, which assertNotNull reports.
     */
    private static String last(List<String> scripts, String part) {
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (scripts.get(i).contains(part)) return scripts.get(i);
        }
        return null;
    }

    private static String body(WebResourceResponse response) {
        // The \A delimiter makes next() return the whole stream as a single token.
        return new Scanner(response.getData(), "UTF-8").useDelimiter("\\A").next();
    }
}
