package com.evnomex.plugins.pharmacogenetics;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebViewAssetLoader;

import org.json.JSONArray;
import org.json.JSONObject;

public class PharmacogeneticsActivity extends AppCompatActivity {

    /**
     * Extra key carrying a JSON event with a type and a data field.
     */
    private static final String BROADCAST_EVENT  = "PHARMACOGENETICS_BROADCAST_EVENT";
    /**
     * Broadcast action used both when the bridge sends and when setupBroadcastReceiver filters.
     */
    private static final String BROADCAST_INTENT = "PHARMACOGENETICS_BROADCAST_INTENT";

    private WebView webView;
    private BroadcastReceiver receiver;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resize mode shrinks the window when the keyboard opens, so focused inputs in the page
        // stay visible.
        getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().getDecorView().setFitsSystemWindows(true);
        webView = new WebView(this);
        webView.setFitsSystemWindows(true);
        // Remote debugging of the page is turned on only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webView.addJavascriptInterface(new PharmacogeneticsBridge(), "PharmacogeneticsBridge");

        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .setDomain("pharmacogenetics.local")
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        final String params = getIntent().getStringExtra("pharmacogenetics_params");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The loader returns null for URLs outside its domain, which lets the WebView
                // fetch them normally.
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true for any other host stops the WebView from navigating there, and
                // nothing else opens the link, so the page stays on bundled content.
                return !"pharmacogenetics.local".equals(request.getUrl().getHost());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (params != null) {
                    // Backslashes and single quotes are escaped so the text fits inside a
                    // single-quoted JavaScript string; for example the text {"n":"it's"} is passed
                    // as JSON.parse('{"n":"it\'s"}').
                    String escaped = params.replace("\\", "\\\\").replace("'", "\\'");
                    view.evaluateJavascript(
                            "window.__PHARMACOGENETICS_PARAMS__ = JSON.parse('" + escaped + "');",
                            null);
                }

                view.evaluateJavascript(
                        "window.cordova = window.cordova || {};" +
                        "window.cordova.plugins = window.cordova.plugins || {};" +
                        "window.cordova.plugins.Pharmacogenetics = {" +
                            "close: function() { PharmacogeneticsBridge.close(); }," +
                            "sendEvent: function(data) { PharmacogeneticsBridge.sendEvent(JSON.stringify(data)); }" +
                        "};" +

                        "window.cordova.plugins.DaldarioChatPlugin = function() { return {" +
                            "startChat: function(params, successCallback, errorCallback) {" +
                                "PharmacogeneticsBridge.startChat(JSON.stringify(params));" +
                                "if (successCallback) successCallback('OK');" +
                            "}" +
                        "};};" +

                        "window.NativeStorage = {" +
                            "getItem: function(key, success, error) {" +
                                "if (key === 'Pharmacogenetics' && window.__PHARMACOGENETICS_PARAMS__) {" +
                                    "success(window.__PHARMACOGENETICS_PARAMS__);" +
                                "} else { error({code: 2, exception: 'ITEM_NOT_FOUND'}); }" +
                            "}," +
                            "setItem: function(key, value, success, error) {" +
                                "if (success) success();" +
                            "}" +
                        "};" +
                        "window.cordova.plugins.NativeStorage = window.NativeStorage;" +

                        "window.cordova.plugins.diagnostic = {" +
                            "requestMicrophoneAuthorization: function(s) { if (s) s('GRANTED'); }," +
                            "getMicrophoneAuthorizationStatus: function(s) { if (s) s('GRANTED'); }," +
                            "isMicrophoneAuthorized: function(s) { if (s) s(true); }," +
                            "permissionStatus: { GRANTED: 'GRANTED', DENIED_ALWAYS: 'DENIED_ALWAYS' }" +
                        "};" +

                        "if (!window.cordova.exec) {" +
                            "window.cordova.exec = function(success, error, service, action, args) {" +
                                "if (service === 'NativeStorage' && action === 'getItem') {" +
                                    "var key = args[0];" +
                                    "if (key === 'Pharmacogenetics' && window.__PHARMACOGENETICS_PARAMS__) {" +
                                        "success(window.__PHARMACOGENETICS_PARAMS__);" +
                                    "} else { error({code: 2, exception: 'ITEM_NOT_FOUND'}); }" +
                                "} else if (service === 'NativeStorage' && action === 'setItem') {" +
                                    "if (success) success();" +
                                "} else { if (error) error('Plugin not available'); }" +
                            "};" +
                        "}" +
                        "document.addEventListener('DOMContentLoaded', function() {" +
                            "setTimeout(function() {" +
                                "document.dispatchEvent(new Event('deviceready'));" +
                            "}, 50);" +
                        "});",
                        null
                );
            }
        });

        // The receiver is registered before the page loads, so it is in place by the time any
        // bridge call can broadcast.
        setupBroadcastReceiver();
        webView.loadUrl("https://pharmacogenetics.local/pharmacogenetics/index.html");
    }

    private class PharmacogeneticsBridge {
        @JavascriptInterface
        public void close() {
            // Broadcasts a close event before finishing. The receiver here also finishes on it,
            // and any other receiver in the package registered for the action gets it too.
            Intent intent = new Intent(BROADCAST_INTENT);
            intent.setPackage(getPackageName());
            intent.putExtra(BROADCAST_EVENT, "{\"type\":\"close\",\"data\":{}}");
            sendBroadcast(intent);
            finish();
        }

        @JavascriptInterface
        public void sendEvent(String dataJson) {
            try {
                // The page's data is wrapped as type data_listener plus data; text that is not a
                // JSON object fails here and is only logged.
                JSONObject data = new JSONObject(dataJson);
                JSONObject event = new JSONObject();
                event.put("type", "data_listener");
                event.put("data", data);
                Intent intent = new Intent(BROADCAST_INTENT);
                intent.setPackage(getPackageName());
                intent.putExtra(BROADCAST_EVENT, event.toString());
                sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void startChat(String chatParamsArray) {
            try {
                // The shim passes its params argument as it is, so it must be a JSON array whose
                // first element is an object; otherwise parsing fails and no chat is started.
                JSONArray paramsArray = new JSONArray(chatParamsArray);
                JSONObject chatParams = paramsArray.getJSONObject(0);

                Intent intent = new Intent();
                // Explicit intent by class name inside this package; missing fields become empty
                // strings.
                intent.setClassName(getPackageName(), "com.daldario.chat.ChatActivity");
                intent.putExtra("extra.user.name",       chatParams.optString("name", ""));
                intent.putExtra("extra.user.lastname",   chatParams.optString("lastName", ""));
                intent.putExtra("extra.user.nickname",   chatParams.optString("nickName", ""));
                intent.putExtra("extra.user.email",      chatParams.optString("email", ""));
                intent.putExtra("extra.client.id",       chatParams.optString("clientId", ""));
                intent.putExtra("extra.chat.subject",    chatParams.optString("subject", ""));
                intent.putExtra("extra.chat.service.name", chatParams.optString("serviceName", ""));
                intent.putExtra("extra.server.url",      chatParams.optString("serverUrl", ""));
                intent.putExtra("extra.error.server.url", chatParams.optString("serverErrorUrl", ""));
                intent.putExtra("extra.auth.token",      chatParams.optString("token", ""));
                // Language prefers serviceLanguage, then lang, then es; for example lang en with
                // no serviceLanguage gives en.
                intent.putExtra("extra.language",        chatParams.optString("serviceLanguage", chatParams.optString("lang", "es")));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setupBroadcastReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A missing extra or malformed JSON throws and is caught below, so that event
                    // is dropped.
                    String eventJson = intent.getStringExtra(BROADCAST_EVENT);
                    JSONObject event = new JSONObject(eventJson);
                    String type = event.getString("type");

                    if ("close".equals(type)) {
                        finish();
                    } else {
                        // Forward all other events to the page
                        String escaped = event.toString().replace("'", "\\'");
                        // event.toString() is JSON, so it is inserted directly as the detail
                        // object literal of the CustomEvent.
                        webView.evaluateJavascript(
                                "window.dispatchEvent(new CustomEvent('pluginEvent', { detail: " + escaped + " }));",
                                null
                        );
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter filter = new IntentFilter(BROADCAST_INTENT);
        // Not exported, so only broadcasts from this app reach it.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page's history first and leaves the activity only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            receiver = null;
        }
        teardownWebView();
        super.onDestroy();
    }

    private void teardownWebView() {
        if (webView == null) return;
        WebView wv = webView;
        // Clearing the field first makes a second teardown call return at the guard.
        webView = null;
        wv.stopLoading();
        // Removing the bridge and replacing the client stop native calls and the onPageStarted
        // injection while about:blank loads.
        wv.removeJavascriptInterface("PharmacogeneticsBridge");
        wv.setWebChromeClient(null);
        wv.setWebViewClient(new WebViewClient());
        wv.loadUrl("about:blank");
        // The WebView is detached from its parent before destroy is called.
        ViewGroup parent = (ViewGroup) wv.getParent();
        if (parent != null) parent.removeView(wv);
        wv.removeAllViews();
        wv.destroy();
    }
}
