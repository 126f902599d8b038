package com.evnomex.misanitas;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start example: runs MainActivity under Robolectric and plays the web page's part with the calls
 * of a JSON file, an array of {pluginId, methodName, options} (Capacitor), {service, action, args}
 * (Cordova), {wait: ms} (lets that much time pass), {grant: [permissions]} (the user grants them),
 * {deliver: "pkg.Class.method", args: [...]} (a stand-in's public static method(JSONArray) delivers what its
 * device would) and {page: "JsInterface", method, args} / {page: "JsInterface", result} (a plug-in's own page
 * calls its interface / answers its last script), printing every answer the bridge sends to the pages and
 * every screen and service the app starts.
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
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), StandardCharsets.UTF_8);
        boolean welrivan = text.contains("${otpServer}");
        if (welrivan) {
            // WelrivanEvnomex: its OTP replacement, trusted by this run only; the plug-in reads the
            // activity's display, which Robolectric gives activity contexts only
            text = text.replace("${otpServer}", new TrustedOtpServer().server.host());
            System.setProperty("robolectric.createActivityContexts", "true");
        }
        JSONArray calls = new JSONArray(text);
        Page page = Page.start();
        System.out.println("started " + page.activity.getClass().getName() + ", page " + page.webView.getUrl());
        if (welrivan) {
            shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, page.webView.getUrl(), null);
        }
        Map<WebView, Integer> otherPages = new HashMap<>();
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
                    shadowOf(page.activity.getApplication()).grantPermissions(call.getJSONArray("grant").getString(p));
                }
            } else if (call.has("deliver")) {
                String target = call.getString("deliver");
                System.out.println("> deliver " + target + " " + call.optJSONArray("args"));
                Class.forName(target.substring(0, target.lastIndexOf('.')))
                        .getMethod(target.substring(target.lastIndexOf('.') + 1), JSONArray.class)
                        .invoke(null, call.optJSONArray("args"));
            } else if (call.has("page")) {
                WebView view = webViewWith(page.activity.getWindow().getDecorView(), call.getString("page"));
                if (call.has("result")) {
                    System.out.println("> " + call.getString("page") + " page's script result " + call.get("result"));
                    shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue(call.getString("result"));
                } else {
                    System.out.println("> " + call.getString("page") + "." + call.getString("method") + " " + call.optJSONArray("args"));
                    callJavascriptInterface(shadowOf(view).getJavascriptInterface(call.getString("page")), call.getString("method"), call.optJSONArray("args"));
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
            for (WebView other : webViews(page.activity.getWindow().getDecorView(), new ArrayList<>())) {
                List<String> otherScripts = ((RecordingWebView) Shadow.extract(other)).scripts;
                for (int from = otherPages.getOrDefault(other, 0); from < otherScripts.size(); from++) {
                    System.out.println("<< " + otherScripts.get(from));
                }
                otherPages.put(other, otherScripts.size());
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

    /** The web views on the screen other than the app's own page (e.g. a plug-in's hidden page). */
    private static List<WebView> webViews(View view, List<WebView> found) {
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
        for (WebView view : webViews(root, new ArrayList<>())) {
            if (shadowOf(view).getJavascriptInterface(javascriptInterface) != null) {
                return view;
            }
        }
        throw new IllegalStateException("no page with " + javascriptInterface);
    }

    /** Calls a page's JavaScript interface method as the page would, with the JSON args. */
    private static void callJavascriptInterface(Object target, String name, JSONArray args) throws Exception {
        int count = args == null ? 0 : args.length();
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == count) {
                Object[] values = new Object[count];
                Class<?>[] types = method.getParameterTypes();
                for (int i = 0; i < count; i++) {
                    values[i] = args.isNull(i) ? null : types[i] == boolean.class ? args.getBoolean(i)
                            : types[i] == int.class ? args.getInt(i) : types[i] == String.class ? args.getString(i) : null;
                }
                System.out.println("  returned " + method.invoke(target, values));
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
