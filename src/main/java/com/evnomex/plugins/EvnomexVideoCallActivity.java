/*
 * Hosts a full-screen WebView that loads a video-call page served from app assets and gives that
 * page native services through a JavaScript interface. Page calls arrive in VideoCallBridge on a
 * WebView binder thread and are usually moved to the UI thread. Each call either answers at once
 * or stores its callback id in a pending field. The answer later goes back by evaluating a
 * window.__* resolver with that id, from onActivityResult, onRequestPermissionsResult or a worker
 * thread. Events travel out and in as in-package broadcasts whose extra holds JSON {type,data},
 * buffered while paused and flushed on resume.
 */
package com.evnomex.plugins;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pending*CallbackId fields use -1 to mean nothing is outstanding. Each result handler reads
 * the id, resets it to -1 and only then answers, so a late or repeated result cannot reach the
 * page again. Only one request of each kind is tracked at a time. A second call before the first
 * completes overwrites the stored id, and the earlier id is never answered from this side.
 */
public class EvnomexVideoCallActivity extends AppCompatActivity {

    /**
     * teardownWebView sets this to null before destroying the view. That is why every deferred
     * evaluateJavascript runnable checks it for null: posted runnables can still run after
     * onDestroy.
     */
    private WebView webView;
    /**
     * Both video containers fill the screen and are added after the WebView, so they draw above
     * it. Being non-clickable, they do not consume touches on their own, so taps on their empty
     * areas reach the WebView beneath.
     */
    private FrameLayout subscriberContainer;
    /**
     * Registered in onCreate through setupBroadcastReceiver and unregistered and cleared in
     * onDestroy.
     */
    private BroadcastReceiver receiver;

    // OpenTok Bridge
    private OpenTokBridge openTokBridge;

    // Camera capture
    private Uri pendingCameraOutputUri;

    // Anura Result — pending callback ID from startAnura()
    private int pendingAnuraCallbackId = -1;

    // Share file — pending callback ID from shareFile()
    private int pendingShareCallbackId = -1;

    // Pending callback IDs
    private int pendingCameraCallbackId = -1;
    private int pendingMicrophoneCallbackId = -1;

    // Request codes
    private static final int REQUEST_CAMERA = 100;
    /**
     * These two are runtime-permission request codes, seen only in onRequestPermissionsResult.
     * They are kept apart from REQUEST_CAMERA_PERMISSION_FOR_PICK so a plain permission request
     * and the pick-photo flow resolve differently.
     */
    private static final int REQUEST_MICROPHONE = 101;

    /**
     * One action serves both directions: close() and sendEvent() send it, and
     * setupBroadcastReceiver listens for it. Because sending uses this package and the receiver is
     * registered in the same app, this activity also receives its own outgoing events and injects
     * them back into the page.
     */
    private static final String BROADCAST_INTENT = "VIDEOCALL_BROADCAST_INTENT";
    /**
     * Extra key whose value is a JSON object string with a "type" and a "data" member.
     */
    private static final String BROADCAST_EVENT = "VIDEOCALL_BROADCAST_EVENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ADJUST_RESIZE shrinks the window while the soft keyboard is open, so the page's inputs
        // are laid out above the keyboard instead of under it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        decorView.setFitsSystemWindows(true);

        // Layout: FrameLayout raíz con fitsSystemWindows
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setFitsSystemWindows(true);

        webView = new WebView(this);
        // Remote inspection of the page is switched on only when the installed app is marked
        // debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Child order sets the drawing order: the WebView at the bottom, subscriber video above
        // it, publisher video on top.
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        subscriberContainer = new FrameLayout(this);
        subscriberContainer.setClickable(false);
        rootLayout.addView(subscriberContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // publisherContainer is declared further down the class. It must be assigned here, before
        // initOpenTokBridge runs, because the bridge receives the container reference when it is
        // constructed.
        publisherContainer = new FrameLayout(this);
        publisherContainer.setClickable(false);
        rootLayout.addView(publisherContainer, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(rootLayout);

        // Media playback without a user gesture lets call audio and video start as soon as streams
        // arrive. Otherwise the page would need a tap first.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Bridge para el WebView
        webView.addJavascriptInterface(new VideoCallBridge(), "VideoCallBridge");

        // Inicializar OpenTokBridge
        initOpenTokBridge();

        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .setDomain("videollamada.local")
                .addPathHandler("/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        // JSON text handed in by whoever launched the activity. When the extra is absent this is
        // null and no parameter object is injected.
        String params = getIntent().getStringExtra("videocall_params");

        // Every resource the page asks for, such as camera or microphone for getUserMedia, is
        // granted at the WebView level. The Android runtime permissions, requested through the
        // bridge methods, still decide whether the device allows access.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                runOnUiThread(() -> request.grant(request.getResources()));
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The loader returns null for URLs outside videollamada.local, and the WebView
                // then fetches those requests normally.
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true cancels the navigation. Only pages on videollamada.local load in
                // this WebView; links to any other host go nowhere.
                return !"videollamada.local".equals(request.getUrl().getHost());
            }

            // Runs on every page load, including reloads, so the whole injection sequence repeats
            // each time in a fixed order: parameters, __nativeBridge, the bridge modules, then the
            // polyfills.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Inject videocall params
                if (params != null) {
                    // Backslashes are doubled before quotes are escaped, so the added \' escapes
                    // are not doubled again. For example, {"n":"O'Hara"} becomes
                    // JSON.parse('{"n":"O\'Hara"}'), and a JSON escape such as \" survives the JS
                    // literal and reaches JSON.parse intact.
                    String escaped = params.replace("\\", "\\\\").replace("'", "\\'");
                    String js = "window.__VIDEOCALL_PARAMS__ = JSON.parse('" + escaped + "');";
                    view.evaluateJavascript(js, null);
                }

                // Inject native bridge object
                String bridgeJS = "window.__nativeBridge = {" +
                        "  platform: 'Android'," +
                        "  close: function() { VideoCallBridge.close(); }," +
                        "  sendEvent: function(json) { VideoCallBridge.sendEvent(json); }," +
                        "  openSettings: function() { VideoCallBridge.openSettings(); }," +
                        "  openUrl: function(url) { VideoCallBridge.openUrl(url); }," +
                        "  shareFile: function(name, mime, base64, cbId) { VideoCallBridge.shareFile(name, mime, base64, cbId); }," +
                        // Async bridge — OpenTok functions call these
                        "  opentokExec: function(action, args, cbId) { VideoCallBridge.opentokExec(action, args, cbId); }," +
                        "  isCameraAuthorized: function() { return VideoCallBridge.isCameraAuthorized(); }," +
                        "  isMicrophoneAuthorized: function() { return VideoCallBridge.isMicrophoneAuthorized(); }," +
                        "  isRemoteNotificationsEnabled: function() { return VideoCallBridge.isRemoteNotificationsEnabled(); }," +
                        "  getCameraAuthorizationStatus: function() { return VideoCallBridge.getCameraAuthorizationStatus(); }," +
                        "  getMicrophoneAuthorizationStatus: function() { return VideoCallBridge.getMicrophoneAuthorizationStatus(); }," +
                        "  requestCameraAuthorization: function(id) { VideoCallBridge.requestCameraAuthorization(id); }," +
                        "  requestMicrophoneAuthorization: function(id) { VideoCallBridge.requestMicrophoneAuthorization(id); }," +
                        "  pickMedia: function(sourceType, cbId) { VideoCallBridge.pickMedia(sourceType, cbId); }," +
                        "  pickFile: function(optionsJson, cbId) { VideoCallBridge.pickFile(optionsJson, cbId); }," +
                        "  anuraIsActive: function(cbId) { VideoCallBridge.anuraIsActive(cbId); }," +
                        "  anuraIniciar: function(connJson, userJson, cbId) { VideoCallBridge.anuraIniciar(connJson, userJson, cbId); }," +
                        "  endVoipCall: function() { VideoCallBridge.endVoipCall(); }," +
                        "  diagnosticAsync: false" +
                        "};";
                // __nativeBridge wraps the VideoCallBridge methods so page code uses one object.
                // Getters return values synchronously because @JavascriptInterface calls block the
                // JS thread until Java returns. The rest pass a callback id and are answered later
                // through window.__* resolvers.
                view.evaluateJavascript(bridgeJS, null);

                // Inject bridge modules from assets/bridges
                // Load bridges first (before polyfills that depend on them)
                try {
                    // If listing throws, or the list is null, only a log is written. The polyfills
                    // below are still injected.
                    String[] bridgeFiles = getAssets().list("bridges");
                    if (bridgeFiles != null) {
                        // Names sort as strings, not numbers, so file names fix load order. For
                        // example, "10.js" runs before "2.js".
                        Arrays.sort(bridgeFiles); // deterministic order
                        for (String file : bridgeFiles) {
                            // Files that fail to read come back as an empty string, and evaluating
                            // that does nothing.
                            if (file.endsWith(".js")) {
                                String script = readBridgeScript("bridges/" + file);
                                view.evaluateJavascript(script, null);
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e("VideoCall", "Failed to list bridge modules", e);
                }

                // Inject polyfills
                String polyfillJS = readBridgeScript("chime-polyfills.js");
                view.evaluateJavascript(polyfillJS, null);
            }
        });

        // Registrar receiver
        setupBroadcastReceiver();

        // Cargar WebView
        webView.loadUrl("https://videollamada.local/evnomex/index.html");
    }

    /**
     * Caches asset contents by path, so each script is read once and reused on later page starts.
     * Failed reads return "" without being cached, so the same path is tried again on the next
     * load.
     */
    private Map<String, String> scriptCache = new HashMap<>();

    private String readBridgeScript(String path) {
        if (scriptCache.containsKey(path)) return scriptCache.get(path);
        try (InputStream is = getAssets().open(path)) {
            byte[] buf = new byte[is.available()];
            is.read(buf);
            String content = new String(buf, StandardCharsets.UTF_8);
            scriptCache.put(path, content);
            return content;
        } catch (Exception e) {
            Log.e("VideoCall", "Failed to read " + path, e);
            // Returning "" instead of null lets callers pass the result straight to
            // evaluateJavascript.
            return "";
        }
    }

    // ──────────────── JavaScript Interface ────────────────

    private class VideoCallBridge {

        /**
         * argsJson must be JSON array text. A parse error, a null bridge or an exception from
         * execute rejects through __otReject with the message, using "unknown error" when the
         * message is null. On success, answering is left to OpenTokBridge with the same
         * callbackId.
         */
        @JavascriptInterface
        public void opentokExec(String action, String argsJson, int callbackId) {
            Log.d("VideoCallBridge", "opentokExec: " + action + " cbId=" + callbackId);
            try {
                JSONArray args = new JSONArray(argsJson);
                if (openTokBridge != null) {
                    openTokBridge.execute(action, args, callbackId);
                    return;
                }
                Log.e("VideoCallBridge", "opentokExec: bridge is null!");
                rejectOnUiThread(callbackId, "OpenTokBridge not initialized");
            } catch (Exception e) {
                Log.e("VideoCallBridge", "opentokExec error: " + action, e);
                rejectOnUiThread(callbackId, e.getMessage() != null ? e.getMessage() : "unknown error");
            }
        }

        /**
         * Broadcasts a close event so other listeners can clean up, then finishes. This activity's
         * own receiver also hears that broadcast and calls finish() again, which has no further
         * effect once finishing.
         */
        @JavascriptInterface
        public void close() {
            // Notify listeners so they can perform cleanup
            Intent i = new Intent(BROADCAST_INTENT);
            i.setPackage(getPackageName());
            i.putExtra(BROADCAST_EVENT, "{\"type\":\"close\",\"data\":{}}");
            sendBroadcast(i);
            finish();
        }

        /**
         * setClassName makes this an explicit broadcast to the named receiver class in this
         * package, with action ACTION_END_CALL. Failures are only logged, and nothing is reported
         * back to the page.
         */
        @JavascriptInterface
        public void endVoipCall() {
            Log.d("VideoCallVoIP", "VideoCallBridge.endVoipCall()");
            try {
                Intent i = new Intent("ACTION_END_CALL");
                i.setClassName(getPackageName(), "com.pushwoosh.calls.PushwooshCallReceiver");
                i.setPackage(getPackageName());
                sendBroadcast(i);
            } catch (Exception e) {
                Log.e("VideoCallVoIP", "endVoipCall failed", e);
            }
        }

        /**
         * Normalises the page's JSON to {type,data}. A missing type becomes "data_listener" and
         * missing data becomes an empty object, so {"data":5} is sent as
         * {"type":"data_listener","data":5}. Text that is not a JSON object is dropped after
         * printing the stack trace. The receiver gets the event too and injects it back into the
         * page; type "close" instead finishes the activity.
         */
        @JavascriptInterface
        public void sendEvent(String jsonStr) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                String type = json.optString("type", "data_listener");
                Object data = json.has("data") ? json.get("data") : new JSONObject();

                JSONObject event = new JSONObject();
                event.put("type", type);
                event.put("data", data);

                Intent intent = new Intent(BROADCAST_INTENT);
                intent.setPackage(getPackageName());
                intent.putExtra(BROADCAST_EVENT, event.toString());
                sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens this app's details screen in system settings, where the user can change
         * permissions already denied.
         */
        @JavascriptInterface
        public void openSettings() {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }

        /**
         * Hands the URL to whichever app handles ACTION_VIEW for it. The call runs on the binder
         * thread that the page call arrived on.
         */
        @JavascriptInterface
        public void openUrl(String urlStr) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
            startActivity(intent);
        }

        // ── Share / export file ──

        @JavascriptInterface
        public void shareFile(String fileName, String mimeType, String base64Data, int callbackId) {
            // The work is posted to the UI thread so that decoding, writing the file and starting
            // the chooser happen there, not on the binder thread.
            runOnUiThread(() -> startShareFile(fileName, mimeType, base64Data, callbackId));
        }

        // ── Permissions ──

        @JavascriptInterface
        public boolean isCameraAuthorized() {
            // Answers synchronously to the page, with no dialog shown.
            return ContextCompat.checkSelfPermission(EvnomexVideoCallActivity.this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public boolean isMicrophoneAuthorized() {
            return ContextCompat.checkSelfPermission(EvnomexVideoCallActivity.this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }

        @JavascriptInterface
        public boolean isRemoteNotificationsEnabled() {
            return NotificationManagerCompat.from(EvnomexVideoCallActivity.this).areNotificationsEnabled();
        }

        /**
         * Reports only two values. "DENIED_ONCE" is returned for every not-granted state,
         * including a permission never asked for.
         */
        @JavascriptInterface
        public String getCameraAuthorizationStatus() {
            return ContextCompat.checkSelfPermission(EvnomexVideoCallActivity.this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    ? "GRANTED" : "DENIED_ONCE";
        }

        @JavascriptInterface
        public String getMicrophoneAuthorizationStatus() {
            return ContextCompat.checkSelfPermission(EvnomexVideoCallActivity.this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                    ? "GRANTED" : "DENIED_ONCE";
        }

        /**
         * If the permission is already granted, it resolves at once with the JS literal 'GRANTED'.
         * Otherwise it stores the id and shows the system dialog, and onRequestPermissionsResult
         * resolves it with the outcome.
         */
        @JavascriptInterface
        public void requestCameraAuthorization(int callbackId) {
            if (ContextCompat.checkSelfPermission(EvnomexVideoCallActivity.this,
                    Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                diagResolveOnUiThread(callbackId, "'GRANTED'");
            } else {
                pendingCameraCallbackId = callbackId;
                ActivityCompat.requestPermissions(EvnomexVideoCallActivity.this,
                        new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
        }

        /**
         * Same flow as the camera request, using RECORD_AUDIO, pendingMicrophoneCallbackId and
         * REQUEST_MICROPHONE.
         */
        @JavascriptInterface
        public void requestMicrophoneAuthorization(int callbackId) {
            if (ContextCompat.checkSelfPermission(EvnomexVideoCallActivity.this,
                    Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                diagResolveOnUiThread(callbackId, "'GRANTED'");
            } else {
                pendingMicrophoneCallbackId = callbackId;
                ActivityCompat.requestPermissions(EvnomexVideoCallActivity.this,
                        new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
            }
        }

        // ── Media picker ──

        @JavascriptInterface
        public void pickMedia(int sourceType, int callbackId) {
            // Only sourceType 1 (SOURCE_CAMERA) takes a photo. Every other value, including 0 and
            // 2, opens the image picker.
            runOnUiThread(() -> startMediaPicker(sourceType, callbackId));
        }

        @JavascriptInterface
        public void pickFile(String optionsJson, int callbackId) {
            runOnUiThread(() -> startFilePicker(optionsJson, callbackId));
        }

        // ── Anura Ritmo Cardiaco ──

        @JavascriptInterface
        public void anuraIsActive(int callbackId) {
            // The reflective SDK lookup and camera query run on a new thread, and the answer is
            // posted to the UI thread as 1 or 0.
            new Thread(() -> {
                boolean supported = checkAnuraSupported();
                anuraResolveActiveOnUiThread(callbackId, supported ? 1 : 0);
            }).start();
        }

        @JavascriptInterface
        public void anuraIniciar(String connJson, String userJson, int callbackId) {
            runOnUiThread(() -> startAnura(connJson, userJson, callbackId));
        }
    }

    // ──────────────── OpenTok Bridge ────────────────

    private FrameLayout publisherContainer;

    /**
     * Inicializa el OpenTokBridge con el WebView y los contenedores de vídeo.
     */
    private void initOpenTokBridge() {
        // Must run after webView and both containers are assigned, since the bridge keeps the
        // references it is given here.
        openTokBridge = new OpenTokBridge(webView, publisherContainer, subscriberContainer);
    }

    // ──────────────── Anura Ritmo Cardiaco ────────────────

    private static final int REQUEST_ANURA = 300;
    /**
     * Codes 200 to 202 identify picker results in onActivityResult. Code 203 is a permission code
     * that resumes the camera pick once permission is granted.
     */
    private static final int REQUEST_PICK_CAMERA = 200;
    private static final int REQUEST_PICK_GALLERY = 201;
    private static final int REQUEST_PICK_FILE = 202;
    private static final int REQUEST_CAMERA_PERMISSION_FOR_PICK = 203;
    /**
     * Only SOURCE_CAMERA is ever compared. SOURCE_PHOTOLIBRARY and SOURCE_SAVEDPHOTOALBUM both
     * fall into the gallery branch.
     */
    private static final int SOURCE_PHOTOLIBRARY = 0;
    private static final int SOURCE_CAMERA = 1;
    private static final int SOURCE_SAVEDPHOTOALBUM = 2;
    /**
     * Class names are kept as strings and loaded with Class.forName, so the app builds and runs
     * without these classes. When they are absent, the page sees isActive 0 or error 102.
     */
    private static final String ANURA_ACTIVITY_CLASS = "com.evnomex.saludconectadaanura.activity.AnuraActivity";
    private static final String ANURA_CAMERA_CAPABILITY_CLASS = "ai.dordevik.anurasdk.camera.CameraCapability";
    private static final String ANURA_CAMERA_INFO_CLASS = "ai.dordevik.anurasdk.camera.CameraInfo";

    /**
     * Comprueba si Anura SDK y el soporte de cámara están disponibles.
     *
     * Lee {@code CAMERA_CHECK_FPS_FLAG} y {@code CAMERA_CHECK_MIN_PIXEL_FLAG} de CameraInfo
     * vía reflexión para no depender del SDK en compilación.
     *
     * Si Anura no está en el classpath ({@link ClassNotFoundException}), devuelve false (IsActive=0).
     */
    private boolean checkAnuraSupported() {
        // The two flag values are combined with bitwise OR into one mask passed to
        // getAnuraSupportedCameras. Support is reported only when that call returns a non-empty
        // List. Any other return value, and any reflection or SDK exception, counts as
        // unsupported.
        try {
            Class<?> cameraCapabilityClass = Class.forName(ANURA_CAMERA_CAPABILITY_CLASS);
            Class<?> cameraInfo = Class.forName(ANURA_CAMERA_INFO_CLASS);
            Object instance = cameraCapabilityClass
                    .getMethod("createCameraCapabilityInstance", Context.class)
                    .invoke(null, getApplicationContext());

            int flagFps = cameraInfo.getField("CAMERA_CHECK_FPS_FLAG").getInt(null);
            int flagPixels = cameraInfo.getField("CAMERA_CHECK_MIN_PIXEL_FLAG").getInt(null);
            int flags = flagFps | flagPixels;

            Method getCameras = instance.getClass()
                    .getMethod("getAnuraSupportedCameras", int.class);
            Object result = getCameras.invoke(instance, flags);
            return result instanceof List && !((List<?>) result).isEmpty();
        } catch (ClassNotFoundException e) {
            Log.w("VideoCall", "Anura SDK not present — isAnuraActive=0");
            return false;
        } catch (Exception e) {
            Log.e("VideoCall", "checkAnuraSupported failed", e);
            return false;
        }
    }

    /**
     * Launches AnuraActivity via startActivityForResult.
     * Result arrives in onActivityResult → resolved via __anuraResolveResult.
     */
    private void startAnura(String connJson, String userJson, int callbackId) {
        // license, study and partnerId must all be non-empty, or the call rejects with code 100. A
        // missing activity class rejects with 102, and any other exception with 100.
        // pendingAnuraCallbackId is set only after both checks pass, so a rejected start leaves
        // any earlier pending id as it was.
        try {
            JSONObject connObj = new JSONObject(connJson);
            JSONObject userObj = new JSONObject(userJson);

            String license = connObj.optString("license", "");
            String study = connObj.optString("study", "");
            String partnerId = connObj.optString("partnerId", "");

            if (license.isEmpty() || study.isEmpty() || partnerId.isEmpty()) {
                rejectAnura(callbackId, 100, "dataConnection is empty or missing fields");
                return;
            }

            Class<?> anuraClass;
            try {
                anuraClass = Class.forName(ANURA_ACTIVITY_CLASS);
            } catch (ClassNotFoundException e) {
                rejectAnura(callbackId, 102, "Anura not available in embedded webview");
                return;
            }

            pendingAnuraCallbackId = callbackId;

            Intent intent = new Intent(this, anuraClass);
            intent.putExtra("dataConnection", connObj.toString());
            intent.putExtra("userData", userObj.toString());
            // The language is read from the connection object, defaulting to an empty string.
            intent.putExtra("language", connObj.optString("language", ""));
            startActivityForResult(intent, REQUEST_ANURA);

        } catch (Exception e) {
            rejectAnura(callbackId, 100, "Error starting Anura: " + e.getMessage());
        }
    }

    /**
     * Handle AnuraActivity result in onActivityResult.
     * Reads the "measureData" / "userData" extras from the intent.
     */
    private void handleAnuraResult(int resultCode, Intent data) {
        // The id is taken and cleared before anything else, so a result arriving with no pending
        // request is ignored.
        int callbackId = pendingAnuraCallbackId;
        pendingAnuraCallbackId = -1;
        if (callbackId < 0) return;

        // On RESULT_OK, measureData must parse as a JSON array and userData as a JSON object. If
        // either fails to parse, the catch rejects with code 105.
        if (resultCode == RESULT_OK && data != null) {
            try {
                String measureStr = data.getStringExtra("measureData");
                String userStr = data.getStringExtra("userData");

                JSONArray measureData = new JSONArray(measureStr);
                JSONObject userData = new JSONObject(userStr);

                JSONObject resultJson = new JSONObject();
                resultJson.put("measureData", measureData);
                resultJson.put("userData", userData);

                resolveAnuraResult(callbackId, resultJson.toString());
            } catch (Exception e) {
                rejectAnura(callbackId, 105, "Error processing Anura results");
            }
        } else if (resultCode == RESULT_CANCELED && data != null) {
            // A cancel that carries data passes on the activity's own code, or -1 if absent, and
            // its message. A cancel without data, or any other result code, falls to code 106.
            int errorCode = data.getIntExtra("code", -1);
            String errorMsg = data.getStringExtra("message");
            rejectAnura(callbackId, errorCode, errorMsg != null ? errorMsg : "Anura cancelled");
        } else {
            rejectAnura(callbackId, 106, "Anura cancelled");
        }
    }

    /**
     * There is no negative-id check here; the id always comes from the page call that asked.
     */
    private void anuraResolveActiveOnUiThread(int callbackId, int active) {
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript("window.__anuraResolveActive(" + callbackId + ", " + active + ")", null);
            }
        });
    }

    /**
     * The result JSON is passed as a quoted JS string literal, so the page receives text and must
     * parse it itself.
     */
    private void resolveAnuraResult(int callbackId, String resultJson) {
        final String escaped = jsString(resultJson);
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript("window.__anuraResolveResult(" + callbackId + ", " + escaped + ")", null);
            }
        });
    }

    /**
     * Negative ids are ignored. The error is sent as a quoted JSON string {"code":…,"message":…},
     * with a fixed fallback string if building the JSON throws.
     */
    private void rejectAnura(int callbackId, int code, String message) {
        if (callbackId < 0) return;
        String errJson;
        try {
            errJson = new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            errJson = "{\"code\":-1,\"message\":\"unknown\"}";
        }
        final String escaped = jsString(errJson);
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript("window.__anuraReject(" + callbackId + ", " + escaped + ")", null);
            }
        });
    }

    // ──────────────── Share / export file (base64) ────────────────

    /** Request code for the system share sheet. */
    private static final int REQUEST_SHARE = 400;

    /**
     * Writes base64 content to app cache and opens ACTION_SEND with Intent.createChooser.
     * Resolves the JS promise when the share sheet is dismissed; rejects it on error.
     */
    private void startShareFile(String fileName, String mimeType, String base64Data, int callbackId) {
        try {
            byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);
            String safeName = (fileName == null || fileName.isEmpty()) ? "file" : fileName;
            // getName keeps only the last path segment, so "a/b/report.pdf" becomes
            // cacheDir/report.pdf. A cache file with the same name is overwritten.
            String baseName = new File(safeName).getName();
            File outFile = new File(getCacheDir(), baseName);

            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                fos.write(bytes);
            }

            // The authority must be "<package>.fileprovider" and that provider must cover the
            // cache directory. Otherwise getUriForFile throws and the page receives a rejection.
            Uri uri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".fileprovider",
                    outFile);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // A null or empty MIME type is sent as application/octet-stream.
            shareIntent.setType(mimeType != null && !mimeType.isEmpty() ? mimeType : "application/octet-stream");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the app chosen from the share sheet open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The id is stored only once the file and intent are ready. Earlier failures reject
            // directly and leave the previous pending id untouched.
            pendingShareCallbackId = callbackId;
            startActivityForResult(Intent.createChooser(shareIntent, "Compartir"), REQUEST_SHARE);
        } catch (Exception e) {
            Log.e("VideoCall", "startShareFile failed", e);
            rejectShareOnUiThread(callbackId, e.getMessage() != null ? e.getMessage() : "share failed");
        }
    }

    /**
     * Ignores negative ids, so a share result with nothing pending produces no page call.
     */
    private void resolveShareOnUiThread(int callbackId) {
        if (callbackId < 0) return;
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript("window.__shareResolve(" + callbackId + ")", null);
            }
        });
    }

    private void rejectShareOnUiThread(int callbackId, String message) {
        if (callbackId < 0) return;
        final String escaped = jsString(message);
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript("window.__shareReject(" + callbackId + ", " + escaped + ")", null);
            }
        });
    }

    // ──────────────── Media Picker ────────────────

    private int pendingPickerCallbackId = -1;

    /**
     * The id is stored first because both the permission detour and launchCamera look it up later.
     * Without camera permission, the request uses code 203 and the flow continues in
     * onRequestPermissionsResult.
     */
    private void startMediaPicker(int sourceType, int callbackId) {
        pendingPickerCallbackId = callbackId;

        if (sourceType == SOURCE_CAMERA) {
            // Camera / selfie — need camera capture
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION_FOR_PICK);
                return;
            }
            launchCamera();
        } else {
            // Gallery / saved photo album — use GET_CONTENT for broadest compatibility
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                // If no app can handle the chooser, the page receives the "No gallery app
                // available" rejection.
                startActivityForResult(Intent.createChooser(intent, "Select image"), REQUEST_PICK_GALLERY);
            } catch (Exception e) {
                rejectMedia(callbackId, "No gallery app available");
            }
        }
    }

    /**
     * Creates a uniquely named vc_capture_*.jpg in the cache dir and exposes it through
     * FileProvider. The write grant lets the camera app fill it. Any failure rejects the id still
     * held in pendingPickerCallbackId.
     */
    private void launchCamera() {
        // Create a temp file in cache and pass its URI via MediaStore EXTRA_OUTPUT
        try {
            File photoFile = File.createTempFile("vc_capture_", ".jpg", getCacheDir());
            pendingCameraOutputUri = FileProvider.getUriForFile(
                    this, getPackageName() + ".fileprovider", photoFile);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraOutputUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_PICK_CAMERA);
        } catch (Exception e) {
            Log.e("VideoCall", "launchCamera failed", e);
            rejectMedia(pendingPickerCallbackId, "Camera not available: " + e.getMessage());
        }
    }

    private void startFilePicker(String optionsJson, int callbackId) {
        pendingPickerCallbackId = callbackId;

        // Parse allowed mime types from options JSON
        String[] mimeTypes = parseMimeTypes(optionsJson);

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if (mimeTypes.length == 1) {
            intent.setType(mimeTypes[0]);
        } else if (mimeTypes.length > 1) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        } else {
            intent.setType("*/*");
        }

        try {
            startActivityForResult(Intent.createChooser(intent, "Select file"), REQUEST_PICK_FILE);
        } catch (Exception e) {
            rejectMedia(callbackId, "No file chooser available");
        }
    }

    /**
     * mimeTypes is a comma-separated string, not an array. For example, "a, b" gives ["a","b"].
     * Null, unparsable or empty options give an empty array.
     */
    private String[] parseMimeTypes(String optionsJson) {
        try {
            JSONObject json = new JSONObject(optionsJson);
            String mimeTypesStr = json.optString("mimeTypes", "");
            if (mimeTypesStr.isEmpty()) return new String[0];
            String[] types = mimeTypesStr.split(",");
            for (int i = 0; i < types.length; i++) {
                types[i] = types[i].trim();
            }
            return types;
        } catch (Exception e) {
            return new String[0];
        }
    }

    /**
     * Dispatches on the request code: Anura first, then share, then the three picker codes. Any
     * other code is ignored after super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Anura result handling
        if (requestCode == REQUEST_ANURA) {
            handleAnuraResult(resultCode, data);
            return;
        }

        // Share file → system share sheet finished (resolve promise; best-effort, no OK result)
        if (requestCode == REQUEST_SHARE) {
            // The share result resolves whatever resultCode says.
            int callbackId = pendingShareCallbackId;
            pendingShareCallbackId = -1;
            resolveShareOnUiThread(callbackId);
            return;
        }

        // Media picker results
        if (requestCode != REQUEST_PICK_CAMERA
                && requestCode != REQUEST_PICK_GALLERY
                && requestCode != REQUEST_PICK_FILE) return;

        // The id is cleared before validating, so every branch below answers at most once.
        int callbackId = pendingPickerCallbackId;
        pendingPickerCallbackId = -1;

        // Any result other than RESULT_OK, including a back press in the picker, rejects with
        // "cancelled".
        if (resultCode != Activity.RESULT_OK) {
            rejectMedia(callbackId, "cancelled");
            return;
        }

        Uri uri;
        // The camera writes to the EXTRA_OUTPUT file, so its URI comes from the stored field.
        // Gallery and file pickers return theirs through data.getData().
        if (requestCode == REQUEST_PICK_CAMERA) {
            uri = pendingCameraOutputUri;
        } else {
            uri = (data != null) ? data.getData() : null;
        }

        if (uri == null) {
            rejectMedia(callbackId, "No file selected");
            return;
        }

        // Read file in background thread
        new Thread(() -> resolveUriToBase64(uri, callbackId)).start();
    }

    /**
     * Runs on a worker thread and loads the whole file into memory. NO_WRAP keeps newlines out of
     * the base64 text that resolveMedia embeds in JS. For the MIME fallback, a URI ending in
     * IMG_1.JPG gives extension "JPG", lowercased to "jpg", which maps to image/jpeg. Unknown
     * types become application/octet-stream.
     */
    private void resolveUriToBase64(Uri uri, int callbackId) {
        try {
            ContentResolver resolver = getContentResolver();

            // Get file name
            String fileName = queryDisplayName(resolver, uri);
            String mimeType = resolver.getType(uri);
            if (mimeType == null) {
                // Fallback: guess from file extension
                String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                if (ext != null && !ext.isEmpty()) {
                    mimeType = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(ext.toLowerCase());
                }
                if (mimeType == null) mimeType = "application/octet-stream";
            }

            byte[] bytes = readAllBytes(resolver, uri);
            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);

            resolveMedia(callbackId, fileName, mimeType, base64);
        } catch (Exception e) {
            Log.e("VideoCall", "resolveUriToBase64 failed", e);
            rejectMedia(callbackId, "Failed to read file: " + e.getMessage());
        }
    }

    /**
     * Falls back to "file" when the query throws, returns no cursor or row, lacks DISPLAY_NAME, or
     * holds an empty name.
     */
    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        String name = "file";
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    String dn = cursor.getString(idx);
                    if (dn != null && !dn.isEmpty()) name = dn;
                }
            }
        } catch (Exception e) {
            // Use default name
        }
        return name;
    }

    /**
     * Copies in 8 KB chunks until read returns -1. A null stream throws, and the caller turns that
     * into a rejection.
     */
    private byte[] readAllBytes(ContentResolver resolver, Uri uri) throws Exception {
        try (InputStream is = resolver.openInputStream(uri)) {
            if (is == null) throw new Exception("Cannot open input stream");
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(chunk)) != -1) {
                buffer.write(chunk, 0, bytesRead);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Name and MIME type are escaped with jsString. The base64 text goes into double quotes
     * unescaped, since its alphabet has no quotes or backslashes.
     */
    private void resolveMedia(int callbackId, String name, String mimeType, String base64) {
        final String escapedName = jsString(name);
        final String escapedMime = jsString(mimeType);
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript(
                        "window.__mediaResolve(" + callbackId + ", " + escapedName + ", " + escapedMime + ", \"" + base64 + "\")",
                        null);
            }
        });
    }

    /**
     * Negative ids are dropped, so rejecting after the pending id was cleared does nothing.
     */
    private void rejectMedia(int callbackId, String message) {
        if (callbackId < 0) return;
        final String escaped = jsString(message);
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript(
                        "window.__mediaReject(" + callbackId + ", " + escaped + ")",
                        null);
            }
        });
    }

    /**
     * Escapes a string for safe embedding in a JS single-quoted literal.
     */
    private String jsString(String s) {
        if (s == null) return "''";
        // Returns a complete quoted literal, quotes included. Backslashes are doubled first so the
        // escapes added afterwards stay single. For example, a\b'c becomes 'a\\b\'c'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
    }

    /**
     * The existence check means a page without __otReject gets no script error.
     */
    private void rejectOnUiThread(int callbackId, String errorMessage) {
        String escaped = jsString(errorMessage);
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript(
                        "if(window.__otReject)window.__otReject(" + callbackId + "," + escaped + ")",
                        null);
            }
        });
    }

    /**
     * jsValue is inserted raw, so callers pass a ready JS expression such as 'GRANTED' with its
     * quotes.
     */
    private void diagResolveOnUiThread(int callbackId, String jsValue) {
        runOnUiThread(() -> {
            if (webView != null) {
                webView.evaluateJavascript(
                        "window.__diagResolve(" + callbackId + ", " + jsValue + ")",
                        null);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read, since each request asks for one permission. An empty
        // array, as from an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        String status = granted ? "'GRANTED'" : "'DENIED_ONCE'";

        // The camera and microphone branches run only with a pending id, and reset it after
        // resolving.
        if (requestCode == REQUEST_CAMERA && pendingCameraCallbackId >= 0) {
            diagResolveOnUiThread(pendingCameraCallbackId, status);
            pendingCameraCallbackId = -1;
        } else if (requestCode == REQUEST_MICROPHONE && pendingMicrophoneCallbackId >= 0) {
            diagResolveOnUiThread(pendingMicrophoneCallbackId, status);
            pendingMicrophoneCallbackId = -1;
        } else if (requestCode == REQUEST_CAMERA_PERMISSION_FOR_PICK) {
            if (granted) {
                launchCamera();
            } else {
                rejectMedia(pendingPickerCallbackId, "Camera permission denied");
                pendingPickerCallbackId = -1;
            }
        }
    }

    // ──────────────── Broadcast Receiver ────────────────

    private final List<String> pendingBroadcastEvents = new ArrayList<>();
    private boolean webViewResumed = false;

    private void setupBroadcastReceiver() {
        // Registered for the activity's whole life, so broadcasts arriving while paused or stopped
        // are still received and buffered.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A missing extra, invalid JSON or absent "type" throws, and the event is only
                    // logged.
                    String eventJson = intent.getStringExtra(BROADCAST_EVENT);
                    JSONObject jsonObject = new JSONObject(eventJson);
                    String type = jsonObject.getString("type");
                    Log.d("VideoCallVoIP", "receiver onReceive type=" + type + " webViewResumed=" + webViewResumed);

                    // A "close" event finishes the activity instead of being passed to the page.
                    if ("close".equals(type)) {
                        finish();
                        return;
                    }

                    dispatchOrBufferEvent(jsonObject.toString());
                } catch (Exception e) {
                    Log.e("VideoCallVoIP", "receiver onReceive failed", e);
                }
            }
        };

        IntentFilter filter = new IntentFilter(BROADCAST_INTENT);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private static final String PUSHWOOSH_CALL_RECEIVER_CLASS = "com.pushwoosh.calls.PushwooshCallReceiver";
    private static final String PUSHWOOSH_CALL_ACTION_END = "ACTION_END_CALL";

    /**
     * Dispatches event only if activity is resumed with active WebView.
     * Otherwise buffers for flush on resume (must have active JS context).
     */
    private void dispatchOrBufferEvent(String eventJson) {
        // Buffered events keep their arrival order, and the list has no size limit.
        if (webViewResumed && webView != null) {
            Log.d("VideoCallVoIP", "dispatch immediate (resumed, webView ready)");
            injectEvent(eventJson);
        } else {
            pendingBroadcastEvents.add(eventJson);
            Log.d("VideoCallVoIP",
                    "buffered event (resumed=" + webViewResumed + " webViewNull=" + (webView == null) + ") pending=" + pendingBroadcastEvents.size());
        }
    }

    private void flushPendingBroadcastEvents() {
        Log.d("VideoCallVoIP",
                "flush called pending=" + pendingBroadcastEvents.size() + " webViewNull=" + (webView == null));
        // With no WebView the events stay buffered.
        if (pendingBroadcastEvents.isEmpty() || webView == null) return;
        List<String> copy = new ArrayList<>(pendingBroadcastEvents);
        // The list is emptied before injecting, so each buffered event is delivered once.
        pendingBroadcastEvents.clear();
        for (String eventJson : copy) {
            Log.d("VideoCallVoIP", "flush injecting buffered event");
            injectEvent(eventJson);
        }
    }

    private void injectEvent(String eventJson) {
        Log.d("VideoCallVoIP", "injectEvent -> evaluateJavascript");
        // eventJson is inserted as a JS object literal, not a string. For example,
        // {"type":"x","data":{}} becomes the argument of _eventHandler and the detail of a window
        // 'pluginEvent' CustomEvent. The Cordova plugin handler is called only when
        // window.cordova.plugins.EvnomexVideoCall exists.
        String escaped = eventJson.replace("'", "\\'");
        String js = "if (window.cordova && window.cordova.plugins && window.cordova.plugins.EvnomexVideoCall) {" +
                "  window.cordova.plugins.EvnomexVideoCall._eventHandler(" + escaped + ");" +
                "}" +
                "window.dispatchEvent(new CustomEvent('pluginEvent', { detail: " + escaped + " }));";
        webView.evaluateJavascript(js, result ->
                Log.d("VideoCallVoIP", "evaluateJavascript returned: " + result));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("VideoCallVoIP", "onResume");
        // The flag is set before flushing, so events arriving from here on are injected directly.
        webViewResumed = true;
        flushPendingBroadcastEvents();
    }

    @Override
    protected void onPause() {
        Log.d("VideoCallVoIP", "onPause");
        webViewResumed = false;
        // Do NOT teardown: broadcasts are buffered while paused and
        // onResume flushes them. WebView/JS context remains intact.
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The bridge is cleaned up first, while the WebView and containers still exist. The
        // receiver is then unregistered so no event arrives during teardown, and any exception
        // from unregistering is ignored.
        if (openTokBridge != null) {
            openTokBridge.cleanup();
            openTokBridge = null;
        }
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (Exception ignored) {}
            receiver = null;
        }
        teardownWebView();
        super.onDestroy();
    }

    private void teardownWebView() {
        if (webView == null) return;

        // The field is nulled first so posted runnables and the event path see null and skip their
        // work.
        WebView toDestroy = webView;
        webView = null;

        toDestroy.stopLoading();
        toDestroy.removeJavascriptInterface("VideoCallBridge");
        toDestroy.setWebChromeClient(null);
        // Swapping in a plain WebViewClient stops onPageStarted from injecting scripts into
        // about:blank.
        toDestroy.setWebViewClient(new WebViewClient());
        toDestroy.loadUrl("about:blank");

        // The view is detached from its parent before destroy(), which expects it to be out of the
        // view hierarchy.
        ViewGroup parent = (ViewGroup) toDestroy.getParent();
        if (parent != null) {
            parent.removeView(toDestroy);
        }

        toDestroy.removeAllViews();
        toDestroy.destroy();
    }

    /**
     * super is not called, so the back key does nothing. The screen closes only through close() or
     * a "close" broadcast.
     */
    @Override
    public void onBackPressed() {
        // Don't allow back
    }
}
