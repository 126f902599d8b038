/*
 * Keeps a map from browser id to a WebView laid over the whole activity; the WebView is created on
 * the first open for that id and reused on later opens. Requests from the host page arrive through
 * open, close, show, hide and inject. Page loads, load errors and closing travel back to the host
 * web view as JavaScript calls built in sendEvent, and inject returns script results the same way.
 * Every method touches WebViews, so callers must be on the UI thread; destroy tears down all
 * browsers at once.
 */
package com.evnomex.plugins;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In-app browser of the Salud Conectada screen: one browser view over the screen for each id the
 * hosted page opens through window.__nativeBridge (iabOpen/iabClose/iabShow/iabHide/iabInject).
 *
 *   - iabOpen request: { id, url, options } where options are the window features of
 *     cordova's InAppBrowser.open (e.g. "hidden=yes,location=no")
 *   - load and exit events reach the host page as window.__iabEvent(id, { type, url, ... })
 *     (loadstart, loadstop, loaderror, exit)
 *   - script/style injections answer as window.__iabInjectResult(callbackId, [result])
 */
public class InAppBrowserController {

    private static final String LOG_TAG = "InAppBrowser";

    private final Activity activity;
    private final WebView host;
    /**
     * One WebView per id, present from its first open until close or destroy; show, hide and
     * inject do nothing for an id not in the map.
     */
    private final Map<String, WebView> browsers = new HashMap<>();

    public InAppBrowserController(Activity activity, WebView host) {
        this.activity = activity;
        this.host = host;
    }

    public void open(String requestJson) {
        try {
            JSONObject request = new JSONObject(requestJson);
            final String id = request.getString("id");
            String url = request.getString("url");
            // Spaces are removed before matching, so options "hidden = yes, location=no" become
            // "hidden=yes,location=no" and open the browser hidden; missing options count as
            // visible.
            boolean hidden = request.optString("options", "").replace(" ", "").contains("hidden=yes");

            // A second open with a known id reuses that WebView and its client: it only loads the
            // new URL and applies the new visibility.
            WebView browser = browsers.get(id);
            if (browser == null) {
                browser = new WebView(activity);
                WebSettings settings = browser.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                browser.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
                        super.onPageStarted(view, pageUrl, favicon);
                        sendEvent(id, "loadstart", pageUrl, null);
                    }

                    @Override
                    public void onPageFinished(WebView view, String pageUrl) {
                        super.onPageFinished(view, pageUrl);
                        sendEvent(id, "loadstop", pageUrl, null);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                        super.onReceivedError(view, req, error);
                        // Only main-frame failures are reported, so a broken image or script
                        // inside the page doesn't raise loaderror.
                        if (req.isForMainFrame()) {
                            sendEvent(id, "loaderror", req.getUrl().toString(), error);
                        }
                    }
                });
                // Back goes back in the browser's history, then closes it
                browser.setOnKeyListener((v, keyCode, event) -> {
                    if (keyCode != KeyEvent.KEYCODE_BACK) return false;
                    // The back key is consumed on both down and up but acted on only on up, so one
                    // press moves back a single step and never reaches the activity's own back
                    // handling.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        WebView wv = (WebView) v;
                        if (wv.canGoBack()) {
                            wv.goBack();
                        } else {
                            close(id);
                        }
                    }
                    return true;
                });
                // addContentView stacks the browser above the activity's existing content and
                // makes it fill the screen, which is what lets show and hide cover or reveal the
                // host page.
                activity.addContentView(browser, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                browsers.put(id, browser);
            }
            // Loading starts before the visibility switch, so a hidden browser still loads and
            // still fires loadstart and loadstop.
            browser.loadUrl(url);
            if (hidden) {
                hide(id);
            } else {
                show(id);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Invalid iabOpen request", e);
        }
    }

    public void close(String id) {
        // Removing from the map first makes a repeated close a no-op, so exit is sent at most once
        // per open browser.
        WebView browser = browsers.remove(id);
        if (browser == null) return;
        remove(browser);
        sendEvent(id, "exit", null, null);
    }

    public void show(String id) {
        WebView browser = browsers.get(id);
        if (browser == null) return;
        browser.setVisibility(View.VISIBLE);
        // bringToFront puts this browser above the host and any other browser, and focus moves to
        // it so the back key reaches its key listener.
        browser.bringToFront();
        browser.requestFocus();
    }

    public void hide(String id) {
        WebView browser = browsers.get(id);
        if (browser == null) return;
        browser.setVisibility(View.GONE);
        // Focus returns to the host so key input, including back, no longer lands on the hidden
        // browser.
        host.requestFocus();
    }

    /**
     * Injects into the browser of the given id.
     * @param method      "executeScript" or "insertCSS"
     * @param targetType  "code" (the value is the source) or "file" (the value is its URL)
     * @param value       the code or the file's URL
     * @param callbackId  the host page's id for the result (none: no result is handed back)
     */
    public void inject(String id, String method, String targetType, String value, final String callbackId) {
        WebView browser = browsers.get(id);
        if (browser == null || value == null) return;
        // Any method containing "css" in any case, such as "insertCSS", injects a style; every
        // other method runs as script.
        boolean style = method != null && method.toLowerCase().contains("css");
        boolean file = "file".equals(targetType);
        // JSONObject.quote turns the value into a JavaScript string literal with its quotes and
        // escapes, so quotes or line breaks inside a URL or CSS text stay part of the string;
        // plain code is the only case run as given.
        String quotedValue = JSONObject.quote(value);

        String js;
        if (!style && !file) {
            js = value;
        } else if (!style) {
            js = "(function(d){var c=d.createElement('script');c.src=" + quotedValue + ";d.body.appendChild(c);})(document);";
        } else if (!file) {
            js = "(function(d){var c=d.createElement('style');c.innerHTML=" + quotedValue + ";d.head.appendChild(c);})(document);";
        } else {
            js = "(function(d){var c=d.createElement('link');c.rel='stylesheet';c.type='text/css';c.href=" + quotedValue
                + ";d.head.appendChild(c);})(document);";
        }

        // Without a callback id the script's result is discarded and nothing is sent to the host.
        if (callbackId == null || callbackId.isEmpty()) {
            browser.evaluateJavascript(js, null);
            return;
        }
        // The WebView hands back the script's result already JSON-encoded, so for code 1+1 and
        // callback "cb1" the host runs window.__iabInjectResult("cb1", [2]); a null result becomes
        // [null].
        browser.evaluateJavascript(js, result -> host.evaluateJavascript(
            "window.__iabInjectResult(" + JSONObject.quote(callbackId) + ", [" + (result == null ? "null" : result) + "]);",
            null));
    }

    public void destroy() {
        // Iterates over a copy of the values; unlike close, this sends no exit events for the
        // browsers torn down.
        for (WebView browser : new ArrayList<>(browsers.values())) {
            remove(browser);
        }
        browsers.clear();
    }

    private void remove(WebView browser) {
        // Stops loading before detaching and destroying the browser, and checks for a parent
        // because the browser may already be detached; focus then goes back to the host page.
        browser.stopLoading();
        ViewGroup parent = (ViewGroup) browser.getParent();
        if (parent != null) {
            parent.removeView(browser);
        }
        browser.destroy();
        host.requestFocus();
    }

    private void sendEvent(String id, String type, String url, WebResourceError error) {
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            if (url != null) event.put("url", url);
            if (error != null) {
                // For loaderror, the WebView's error code and description are added as code and
                // message.
                event.put("code", error.getErrorCode());
                event.put("message", String.valueOf(error.getDescription()));
            }
            // The id is quoted as a JavaScript string and the event is inserted as a JSON object,
            // so close("b1") runs window.__iabEvent("b1", {"type":"exit"}).
            host.evaluateJavascript("window.__iabEvent(" + JSONObject.quote(id) + ", " + event + ");", null);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Error building event", e);
        }
    }
}
