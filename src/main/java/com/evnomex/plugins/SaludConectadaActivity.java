/*
 * Hosts a web app in a WebView that loads from the virtual host saludconectada.local, serves APK
 * assets for it, and merges the launch intent's JSON params into any config.json it serves. On
 * every page start it injects the params, a window.__nativeBridge shim, platform CSS classes and
 * every .js module under sc-bridges. Page code calls the SaludConectadaBridge object, which
 * forwards events and exec requests as package-scoped broadcasts, drives the in-app browser
 * controller, sets status bar icons, or closes. Three non-exported receivers carry plugin events,
 * exec results and broadcaster events back into the page by evaluating JS. onDestroy unregisters
 * the receivers and then tears down the WebView.
 */
package com.evnomex.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts the Salud Conectada web app in a WebView.
 *
 * Architecture:
 *   - WebView loads from virtual domain "https://saludconectada.local/..."
 *   - AssetLoader intercepts requests and serves assets from the APK
 *   - JS bridge (window.__nativeBridge) forwards plugin calls via broadcasts
 *   - Events from plugins arrive via broadcast and are dispatched as 'pluginEvent' DOM events
 */
public class SaludConectadaActivity extends AppCompatActivity {

    /**
     * Action used in both directions: sendEvent and closeAndNotify broadcast it, and the receiver
     * from setupBroadcastReceiver listens for it, so this activity also receives its own outgoing
     * events.
     */
    private static final String BROADCAST_INTENT = "SALUDCONECTADA_BROADCAST_INTENT";
    /**
     * Extra key holding the event JSON string; the receiver requires a "type" field in it, and
     * sendEvent adds "data_listener" when the page leaves it out.
     */
    private static final String BROADCAST_EVENT  = "SALUDCONECTADA_BROADCAST_EVENT";

    /**
     * Set to null by teardownWebView during onDestroy; the exec-result and broadcaster receivers
     * check for null before using it.
     */
    private WebView webView;
    private BroadcastReceiver receiver;
    private BroadcastReceiver execResultReceiver;
    private BroadcastReceiver broadcasterEventReceiver;
    /**
     * Set once by closeAndNotify and never reset, so a back press and a JS close() can both reach
     * it but only the first sends the close broadcast.
     */
    private boolean isClosing = false;
    /**
     * Created on the first iabOpen and reused for all later in-app browser calls; the other iab
     * methods do nothing until then.
     */
    private InAppBrowserController inAppBrowser;
    /**
     * Keyed by asset path, so each sc-bridges file is read once per activity rather than on every
     * page start; failed reads are not stored and are retried on the next page.
     */
    private final Map<String, String> scriptCache = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Prevent layout shifts when the keyboard opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Respect system decorations instead of forcing edge-to-edge.
        View decorView = getWindow().getDecorView();
        // LAYOUT_STABLE together with fitsSystemWindows on the decor view and the WebView pads the
        // content by the system bar insets instead of drawing under them.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        decorView.setFitsSystemWindows(true);

        webView = new WebView(this);
        webView.setFitsSystemWindows(true);
        // Remote DevTools inspection follows the manifest debuggable flag, so it is on for debug
        // builds and off otherwise.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        // The injected shim, the bridge modules and every evaluateJavascript call below depend on
        // JavaScript; DOM storage keeps localStorage and sessionStorage available to the page.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Exposes the inner class under the global name SaludConectadaBridge, which the shim wraps
        // as window.__nativeBridge; its methods run on a WebView background thread, which is why
        // the ones touching views post to runOnUiThread.
        webView.addJavascriptInterface(new SaludConectadaBridge(), "SaludConectadaBridge");

        // WebViewAssetLoader: serves APK assets under the virtual domain
        final WebViewAssetLoader assetLoader =
            new WebViewAssetLoader.Builder()
                .setDomain("saludconectada.local")
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        // Read JSON params passed via intent from the JS side
        final String params = getIntent().getStringExtra("saludconectada_params");

        // Every request passes through shouldInterceptRequest; the asset loader answers only for
        // saludconectada.local, mapping the path under "/" into assets, and a null result sends
        // the request to the network. For example the start URL path /saludconectada/index.html is
        // read from assets/saludconectada/index.html. The saludconectada_params extra, read once
        // above, is reused on every load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String path = request.getUrl().getPath();
                // Merge js side parameters of file saludconectada config
                if (path != null && path.endsWith("config.json") && params != null) {
                    // Any path ending in config.json matches, in any folder; if the asset is
                    // missing the loader returns null and the plain call below returns null too.
                    WebResourceResponse assetResp = assetLoader.shouldInterceptRequest(request.getUrl());
                    if (assetResp != null) {
                        // Values from params override the file's values at the same keys, nested
                        // objects being merged key by key.
                        return mergeConfigResponse(assetResp, params);
                    }
                }
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }

            // Returning true cancels the navigation without opening anything, so links to other
            // hosts do nothing here; false lets the WebView load pages of the virtual host itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only the sub-app's own pages load here; outside sites open through openUrl or the in-app browser
                return !"saludconectada.local".equals(request.getUrl().getHost());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs for each page load, so every new document gets the params, then the shim
                // wrapping each SaludConectadaBridge method, then a DOMContentLoaded listener
                // adding Android and Material platform classes, then the sc-bridges modules,
                // queued in that order so modules run after the shim and params exist.
                super.onPageStarted(view, url, favicon);

                // 1. Inject params
                if (params != null) {
                    // Backslashes are escaped before quotes so the JSON fits in a single-quoted JS
                    // literal; swapping the order would double the backslash added before each
                    // quote. Example: {"a":"it's"} becomes JSON.parse('{"a":"it\'s"}').
                    String escaped = params.replace("\\", "\\\\").replace("'", "\\'");
                    // The callback is null, so evaluation is fire-and-forget and a JSON.parse
                    // error shows only in the page console.
                    view.evaluateJavascript(
                        "window.__SALUDCONECTADA_PARAMS__ = JSON.parse('" + escaped + "');", null);
                }

                // 2. Inject native bridge shim
                view.evaluateJavascript(
                    "window.__nativeBridge = {" +
                    "  platform: 'Android'," +
                    "  inAppBrowserUsesExec: false," +
                    "  close: function() { SaludConectadaBridge.close(); }," +
                    "  sendEvent: function(json) { SaludConectadaBridge.sendEvent(json); }," +
                    "  cordovaExec: function(request) { SaludConectadaBridge.cordovaExec(request); }," +
                    "  openUrl: function(url) { if (url) SaludConectadaBridge.openUrl(url); }," +
                    "  iabOpen: function(request) { SaludConectadaBridge.iabOpen(request); }," +
                    "  iabClose: function(id) { SaludConectadaBridge.iabClose(id); }," +
                    "  iabShow: function(id) { SaludConectadaBridge.iabShow(id); }," +
                    "  iabHide: function(id) { SaludConectadaBridge.iabHide(id); }," +
                    "  iabInject: function(id, action, kind, value, cbId) {" +
                    "    SaludConectadaBridge.iabInject(id, action, kind, value, cbId); }," +
                    "  setStatusBarStyle: function(style) { SaludConectadaBridge.setStatusBarStyle(style); }" +
                    "};", null);

                // 3. Inject platform classes
                view.evaluateJavascript(
                    "document.addEventListener('DOMContentLoaded', function() {" +
                    "  document.documentElement.classList.add('plt-mobile', 'plt-mobileweb', 'plt-android', 'md');" +
                    "  document.body.classList.add('platform-android');" +
                    "  document.documentElement.setAttribute('mode', 'md');" +
                    "});", null);

                // 4. Inject all bridge modules from assets/sc-bridges/ (alphabetical order via Arrays.sort)
                try {
                    // list() returns bare names in that asset folder; sorting makes load order
                    // follow file names, so a module needing another can be named to sort after
                    // it, as 10-x.js after 00-core.js.
                    String[] files = getAssets().list("sc-bridges");
                    if (files != null) {
                        Arrays.sort(files);
                        for (String file : files) {
                            // Entries not ending in .js are skipped.
                            if (file.endsWith(".js")) {
                                // After the first page the text comes from scriptCache; a failed
                                // read yields an empty string, which evaluates to nothing.
                                view.evaluateJavascript(readBridgeScript("sc-bridges/" + file), null);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A listing failure skips all modules for this page but leaves the earlier
                    // injections in place.
                    Log.e("SaludConectada", "Failed to list bridge modules", e);
                }
            }
        });

        // All three receivers are registered before the first load, so events and results caused
        // by the first page can be delivered.
        setupBroadcastReceiver();
        setupExecResultReceiver();
        setupBroadcasterEventReceiver();
        // The host must match the setDomain value above, otherwise the asset loader would not
        // serve the start page.
        webView.loadUrl("https://saludconectada.local/saludconectada/index.html");
    }

    /**
     * Read a JS script from assets (cached) to avoid re-reading on each page load.
     */
    private String readBridgeScript(String assetPath) {
        // Only onPageStarted calls this, on the UI thread, so the map is used from one thread.
        if (scriptCache.containsKey(assetPath)) return scriptCache.get(assetPath);
        try {
            String script;
            try (InputStream is = getAssets().open(assetPath)) {
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                script = new String(buffer, StandardCharsets.UTF_8);
                // Stored only after the asset was opened, read and decoded without an exception.
                scriptCache.put(assetPath, script);
            }
            return script;
        } catch (Exception e) {
            Log.e("SaludConectada", "Failed to read " + assetPath, e);
            // An empty result lets the injection loop carry on with the next module.
            return "";
        }
    }

    // ─── Broadcast Receiver for plugin → WebView events ──────

    private void setupBroadcastReceiver() {
        // Handles everything sent on BROADCAST_INTENT, including this activity's own sendEvent and
        // close broadcasts as well as plugin events.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String eventStr = intent.getStringExtra(BROADCAST_EVENT);
                    // A missing extra or non-JSON text throws, and so does an event without
                    // "type", since getString requires it; each case is only logged.
                    JSONObject event = new JSONObject(eventStr);
                    String type = event.getString("type");

                    // A "close" event finishes the activity directly, without passing through
                    // closeAndNotify.
                    if ("close".equals(type)) {
                        finish();
                        return;
                    }

                    // Dispatch event to JS side
                    String escapedJson = event.toString().replace("'", "\\'");
                    // The event JSON is inserted as an object literal, not a string, so the page
                    // reads it as event.detail; {"type":"x","data":{}} becomes new
                    // CustomEvent('pluginEvent', { detail: {"type":"x","data":{}} }).
                    String call = "window.dispatchEvent(new CustomEvent('pluginEvent', { detail: "
                        + escapedJson + " }));";
                    // A receiver registered without a Handler runs on the main thread, so
                    // evaluateJavascript is called directly here.
                    webView.evaluateJavascript(call, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter filter = new IntentFilter(BROADCAST_INTENT);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, which matches the
        // setPackage calls on the sending side.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Finishes a cordovaExec round trip: the result extra holds JSON with id, status and an
     * optional result, passed to window.__cordovaExecResult as three single-quoted string
     * arguments.
     */
    private void setupExecResultReceiver() {
        execResultReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String resultJson = intent.getStringExtra("result");
                if (resultJson == null || webView == null) return;
                try {
                    JSONObject result = new JSONObject(resultJson);
                    String id = result.getString("id");
                    String status = result.getString("status");
                    // An absent result gives an empty string, so the page always receives three
                    // strings; a nested object comes through as its JSON text for the page to
                    // parse.
                    String data = result.optString("result", "");
                    String escapedId = id.replace("\\", "\\\\").replace("'", "\\'");
                    String escapedStatus = status.replace("\\", "\\\\").replace("'", "\\'");
                    // Only data has newlines turned into the two characters \n, as a raw newline
                    // would end the JS literal; data it's arrives as 'it\'s'.
                    String escapedData = data.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
                    String js = "window.__cordovaExecResult('" + escapedId + "', '" + escapedStatus + "', '" + escapedData + "');";
                    // Posted to the UI thread, where evaluateJavascript has to run.
                    runOnUiThread(() -> webView.evaluateJavascript(js, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter filter = new IntentFilter("SALUDCONECTADA_EXEC_RESULT");
        ContextCompat.registerReceiver(this, execResultReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Relays broadcaster events to window.__broadcasterEvent(name, data), the name as a quoted
     * string and data inserted raw so JSON text arrives as a parsed value. Example:
     * {"name":"sync","data":"{\"n\":1}"} produces window.__broadcasterEvent('sync', {"n":1});
     * missing or empty data produces null.
     */
    private void setupBroadcasterEventReceiver() {
        broadcasterEventReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String eventJson = intent.getStringExtra("event");
                if (eventJson == null || webView == null) return;
                try {
                    JSONObject eventObj = new JSONObject(eventJson);
                    String name = eventObj.getString("name");
                    // If data is itself a JSON object, optString yields its JSON text, which is
                    // inserted the same way.
                    String data = eventObj.optString("data", "");
                    String escapedName = name.replace("\\", "\\\\").replace("'", "\\'");
                    String js = "window.__broadcasterEvent('" + escapedName + "', " + (data.isEmpty() ? "null" : data) + ");";
                    runOnUiThread(() -> webView.evaluateJavascript(js, null));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter filter = new IntentFilter("SALUDCONECTADA_BROADCASTER_EVENT");
        ContextCompat.registerReceiver(this, broadcasterEventReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // ─── JS Bridge ──────────────────────────────

    private class SaludConectadaBridge {

        /**
         * Takes the same path as a back press with no page history left.
         */
        @JavascriptInterface
        public void close() {
            closeAndNotify();
        }

        /**
         * Sends page events out as a package-scoped broadcast for plugins; {"data":{"x":1}} gains
         * "type":"data_listener" before sending, while an explicit type is kept.
         */
        @JavascriptInterface
        public void sendEvent(String eventJson) {
            try {
                JSONObject event = new JSONObject(eventJson);
                if (!event.has("type")) event.put("type", "data_listener");
                Intent intent = new Intent(BROADCAST_INTENT);
                intent.setPackage(getPackageName());
                intent.putExtra(BROADCAST_EVENT, event.toString());
                sendBroadcast(intent);
            } catch (Exception e) {
                // Invalid JSON is only logged; nothing is reported back to the page.
                e.printStackTrace();
            }
        }

        /**
         * Hands the URL to whichever app handles ACTION_VIEW; with no handler startActivity throws
         * and the failure is only logged. The shim already drops empty URLs.
         */
        @JavascriptInterface
        public void openUrl(String url) {
            try {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            } catch (Exception e) {
                Log.e("SaludConectada", "openUrl failed", e);
            }
        }

        /**
         * Each iab call is moved to the UI thread; the controller is built with this activity and
         * the main WebView.
         */
        @JavascriptInterface
        public void iabOpen(String requestJson) {
            runOnUiThread(() -> {
                if (inAppBrowser == null) {
                    inAppBrowser = new InAppBrowserController(SaludConectadaActivity.this, webView);
                }
                inAppBrowser.open(requestJson);
            });
        }

        /**
         * Calls made before any iabOpen are dropped silently because inAppBrowser is still null.
         */
        @JavascriptInterface
        public void iabClose(String id) {
            runOnUiThread(() -> {
                if (inAppBrowser != null) inAppBrowser.close(id);
            });
        }

        @JavascriptInterface
        public void iabShow(String id) {
            runOnUiThread(() -> {
                if (inAppBrowser != null) inAppBrowser.show(id);
            });
        }

        @JavascriptInterface
        public void iabHide(String id) {
            runOnUiThread(() -> {
                if (inAppBrowser != null) inAppBrowser.hide(id);
            });
        }

        @JavascriptInterface
        public void iabInject(String id, String method, String targetType, String value, String callbackId) {
            runOnUiThread(() -> {
                if (inAppBrowser != null) inAppBrowser.inject(id, method, targetType, value, callbackId);
            });
        }

        /**
         * Only the exact string "light" chooses white icons; any other value, null included,
         * chooses dark icons.
         */
        @JavascriptInterface
        public void setStatusBarStyle(String style) {
            final boolean light = "light".equals(style);
            runOnUiThread(() -> applyStatusBarStyle(light));
        }

        /**
         * The request must have an "id"; the full JSON is left in
         * SaludConectadaPlugin.pendingExecRequests under that id and only the id is broadcast, so
         * the receiving side looks the request up there. Results come back through the
         * SALUDCONECTADA_EXEC_RESULT receiver carrying the same id.
         */
        @JavascriptInterface
        public void cordovaExec(String requestJson) {
            try {
                JSONObject request = new JSONObject(requestJson);
                String id = request.getString("id");
                // Stored before the broadcast so the request is already in the map when any
                // receiver handles the id.
                SaludConectadaPlugin.pendingExecRequests.put(id, requestJson);
                Intent intent = new Intent("SALUDCONECTADA_EXEC_REQUEST");
                intent.setPackage(getPackageName());
                intent.putExtra("id", id);
                sendBroadcast(intent);
            } catch (Exception e) {
                Log.e("SaludConectada", "cordovaExec failed", e);
            }
        }
    }

    // ─── Helpers ─────────────────────────────────

    /**
     * Guard against double-finish using an instance flag.
     */
    private void closeAndNotify() {
        if (isClosing) return;
        isClosing = true;

        // The close event is sent before finish(), and this activity's own receiver also gets it
        // and runs its "close" branch.
        Intent closeIntent = new Intent(BROADCAST_INTENT);
        closeIntent.setPackage(getPackageName());
        closeIntent.putExtra(BROADCAST_EVENT, "{\"type\":\"close\",\"data\":{}}");
        sendBroadcast(closeIntent);
        finish();
    }

    /**
     * Merges the intent params into the config.json asset response.
     */
    private WebResourceResponse mergeConfigResponse(WebResourceResponse original, String paramsJson) {
        // Declared outside the try so the catch block can reuse the bytes already read.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            InputStream is = original.getData();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                baos.write(buffer, 0, length);
            }
            String bodyStr = baos.toString("UTF-8");
            JSONObject configObj = new JSONObject(bodyStr);
            JSONObject paramsObj = new JSONObject(paramsJson);
            // Recursively merge paramsObj into configObj
            deepMerge(configObj, paramsObj);
            // The merged body is always labelled application/json in UTF-8, whatever the original
            // response said.
            byte[] mergedBytes = configObj.toString().getBytes(StandardCharsets.UTF_8);
            return new WebResourceResponse(
                "application/json",
                "UTF-8",
                new ByteArrayInputStream(mergedBytes));
        } catch (Exception e) {
            e.printStackTrace();
            // The original stream has been consumed by now, so the bytes read so far become its
            // data again; after a full read that failed to parse, the page gets the file unmerged.
            original.setData(new ByteArrayInputStream(baos.toByteArray()));
            return original;
        }
    }

    /**
     * Apply JS-requested status bar icon style via WindowInsetsControllerCompat.
     * "light" = white icons (for dark headers), "dark" = dark icons (for light backgrounds).
     */
    private void applyStatusBarStyle(boolean lightStatus) {
        try {
            WindowInsetsControllerCompat insetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (insetsController != null) {
                // isAppearanceLightStatusBars()==true → dark icons; false → white icons.
                //   "light" → !true  = false → white icons
                //   "dark"  → !false = true  → dark icons
                insetsController.setAppearanceLightStatusBars(!lightStatus);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses only when both sides hold a JSONObject at the same key; otherwise the source value
     * replaces the target's, so arrays and scalars are overwritten, not combined. Example: target
     * {"a":{"x":1,"y":2},"b":[1]} merged with {"a":{"y":3},"b":[2]} becomes
     * {"a":{"x":1,"y":3},"b":[2]}, changing target in place.
     */
    private void deepMerge(JSONObject target, JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = source.get(key);
            if (value instanceof JSONObject && target.has(key) && target.get(key) instanceof JSONObject) {
                deepMerge(target.getJSONObject(key), (JSONObject) value);
            } else {
                target.put(key, value);
            }
        }
    }

    /**
     * Back walks the WebView history first and closes through closeAndNotify only when no earlier
     * page is left.
     */
    @Override
    public void onBackPressed() {
        // If the WebView has history, go back in the page history first
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        closeAndNotify();
    }

    /**
     * Receivers are unregistered first so none reach the WebView after teardown; errors from
     * unregisterReceiver, such as a receiver already removed, are ignored.
     */
    @Override
    protected void onDestroy() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ignored) {}
            receiver = null;
        }
        if (execResultReceiver != null) {
            try {
                unregisterReceiver(execResultReceiver);
            } catch (Exception ignored) {}
            execResultReceiver = null;
        }
        if (broadcasterEventReceiver != null) {
            try {
                unregisterReceiver(broadcasterEventReceiver);
            } catch (Exception ignored) {}
            broadcasterEventReceiver = null;
        }
        // The in-app browser is destroyed before the main WebView it was given is torn down.
        if (inAppBrowser != null) {
            inAppBrowser.destroy();
            inAppBrowser = null;
        }
        teardownWebView();
        super.onDestroy();
    }

    /**
     * Clears the field before anything else so later null checks see it as gone, then stops
     * loading, removes the JS object and swaps in a plain client so the onPageStarted injections
     * no longer run.
     */
    private void teardownWebView() {
        WebView wv = webView;
        if (wv == null) return;
        webView = null;

        wv.stopLoading();
        wv.removeJavascriptInterface("SaludConectadaBridge");
        wv.setWebChromeClient(null);
        wv.setWebViewClient(new WebViewClient());
        // Blanking the page and detaching the view from its parent come before destroy(), which
        // has to be the final call on this WebView.
        wv.loadUrl("about:blank");

        ViewGroup parent = (ViewGroup) wv.getParent();
        if (parent != null) {
            parent.removeView(wv);
        }
        wv.removeAllViews();
        wv.destroy();
    }
}
