/*
 * Implements a Capacitor plugin that lays a second, hidden WebView over the activity's decor view
 * and runs a remote session page inside it. Calls from the app and from that page's JavaScript
 * both go through nativeExecute, which maps an action name to helpers for sessions, rendering
 * layers, screen, brightness, audio, camera and device data. A start fetches a one-time code over
 * HTTPS, encrypts it with the given RSA key and passes it to the page. The page reports back
 * through sendWelrivanResultsToPlugin. initializationLock holds start back until permissions and
 * camera parameters are settled, and welrivanWebViewReadyLock holds work back until the page calls
 * markAsReady.
 */
package es.welrivan.evnomex.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Logger;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Camera and audio-settings permissions share one alias, so getPermissionStates and
 * requestAllPermissions always treat them as a single group.
 */
@CapacitorPlugin(
        name = "WelrivanEvnomex",
        permissions = {
                @Permission(alias = "permissions", strings = {Manifest.permission.CAMERA, Manifest.permission.MODIFY_AUDIO_SETTINGS}),
        }
)
public class WelrivanEvnomexPlugin extends Plugin {
    // Set by the first onPageStarted of the Capacitor WebView so the overlay and paints are built
    // only once, even if that WebView navigates again.
    private boolean initializationLoaded;
    // Guards against load running its setup twice; only the first call replaces the bridge's
    // WebViewClient.
    private boolean pluginLoaded;

    // Static counter for generated shim callback ids, shared by all instances; it advances only
    // when getPluginCallShim receives a null callbackId.
    private static int shimPluginCallIncrement;

    private Activity mContext;
    // Overlay WebView, built on the UI thread during the first page start and null before then;
    // every later action that touches it assumes that setup has already run.
    private CustomSystemWebView welrivanWebView;
    private WebView capacitorWebView;
    // Layer paint passed whenever the overlay goes back to a plain layer; this class only ever
    // assigns null to it, so those layers carry no color filter.
    private Paint hardwarePaint;
    // Holds the ColorMatrix filter from setColorScale; it is applied only when
    // makeSoftwareRendering is asked for the higher-range mode.
    private Paint bwFilterPaint;
    private boolean isSoftwareRendered;

    // Physical screen size in millimetres, filled by screenSize; readers such as screenInches see
    // stale values unless screenSize ran just before.
    private double physicalScreenWidth;
    private double physicalScreenHeight;

    // -1 means the camera parameters have not been read yet. _requestCameraParams checks it to
    // choose between reading the camera and returning the cached fields below.
    private float focalLength = -1;
    private float angleX;
    private float angleY;
    private float sensorX;
    private float sensorY;
    private int imageWidth;
    private int imageHeight;

    // Built on every start by initializePublicKey; encrypt depends on it, so it must not run
    // before a successful start.
    private Cipher publicKeyCipher = null;

    // Reply channel of the session now shown in the overlay; sendWelrivanResultsToPlugin answers
    // it once and then clears it.
    private CustomCallbackContext currentStartSessionCallback = null;
    // Listener waiting for the system permission result; permissionsCallback consumes it and nulls
    // it, so each request is answered at most once.
    private AbstractListener<Object> currentPermissionCallback = null;
    // True only after the permission dialog sent the user to the app settings screen;
    // handleOnResume uses it to retry the permission flow on return.
    private boolean fromPermissionSettings = false;

    // Real display size and scaled density captured at first page start on API 30 and above; they
    // stay 0 elsewhere, and getDeviceProperties then falls back to live metrics.
    private float screenHeight;
    private float screenWidth;
    private float scaledDensity;

    // Its value turns true once the camera-parameter attempt has finished, whatever the outcome.
    // Its monitor also guards building the overlay and the loadUrl issued by start.
    private final AtomicBoolean initializationLock = new AtomicBoolean(false);
    // True once the loaded page has called markAsReady; it is reset to false each time a new page
    // load is started.
    private final AtomicBoolean welrivanWebViewReadyLock = new AtomicBoolean(false);

    // Set once the one-time code has been fetched, and cleared on reload or after results; stop
    // refuses to run while it is false.
    private boolean integrationStarted;
    // Host of the page loaded in the overlay, without scheme; start compares it with the requested
    // host to decide whether to load again.
    private String currentUrl = null;

    @Override
    public void load() {
        if(pluginLoaded) {
            return;
        }

        pluginLoaded = true;
        // The subclass calls super first, so the bridge keeps its normal page handling, and adds a
        // hook on the first page start.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (!initializationLoaded) {
                    initializationLoaded = true;
                    mContext = getActivity();
                    hardwarePaint = null;
                    isSoftwareRendered = false;
                    currentStartSessionCallback = null;

                    //inicializamos el filtro de escala de grises
                    bwFilterPaint = new Paint();
                    bwFilterPaint.setAntiAlias(false);

                    // Default filter scales each RGB channel by 1.1 and leaves alpha alone: a
                    // channel value of 200 becomes 220, while 240 would give 264 and is clamped to
                    // 255.
                    setColorScale(1.1f, 1.1f, 1.1f, 1.0f);

                    requestScreenNativeData();

                    //creamos las webviews de la app nativa
                    mContext.runOnUiThread(() -> {
                        // Built under the same monitor that start's loadUrl runnable takes, so
                        // that load cannot interleave with creating the view.
                        synchronized (initializationLock) {
                            capacitorWebView = bridge.getWebView();

                            welrivanWebView = new CustomSystemWebView(mContext);
                            setSettings(welrivanWebView);
                            welrivanWebView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            // Stays hidden until _startSessionWithOtp makes it visible;
                            // sendWelrivanResultsToPlugin hides it again.
                            welrivanWebView.setVisibility(View.GONE);

                            // Exposes this object's @JavascriptInterface methods (nativeExecute,
                            // sendWelrivanResultsToPlugin, markAsReady) to the overlay page under
                            // this name.
                            welrivanWebView.addJavascriptInterface(WelrivanEvnomexPlugin.this, "WelrivanEvnomexInterface");

                            ((FrameLayout) getActivity().getWindow().getDecorView()).addView(welrivanWebView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void handleOnResume() {
        // Retries the permission and camera setup only when returning from the settings screen
        // that the permission dialog opened.
        if (fromPermissionSettings) {
            requestPermissionsAndLoadCameraParams(null);
        }
    }

    @PluginMethod
    public void start(PluginCall call) {
        try {
            // Arguments are packed in the fixed order patientId, rsaPublicKey, endpointHost, lang,
            // which the private start reads by index; missing values are then caught by
            // checkValidStringParam.
            JSONArray params = new JSONArray(new String[]{
                    call.getString("patientId"),
                    call.getString("rsaPublicKey"),
                    call.getString("endpointHost"),
                    call.getString("lang")
            });
            // Begins the permission and camera-parameter flow first, because execute("start")
            // waits for that flow to set initializationLock.
            requestPermissionsAndLoadCameraParams(null);
            execute("start", params, call);
        }
        catch (JSONException e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            JSONArray params = new JSONArray(new String[]{
                    call.getString("patientId")
            });
            execute("stop", params, call);
        }
        catch (JSONException e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void _onDraw(PluginCall call) {
        try {
            JSONArray params = new JSONArray(new String[]{
                    call.getString("canvasDrawComm")
            });
            execute("_onDraw", params, call);
        }
        catch (JSONException e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    // Only "start" waits, and only while initializationLock is still false. The calling thread
    // blocks until requestPermissionsAndLoadCameraParams notifies the monitor.
    public boolean execute(String action, JSONArray data, PluginCall call) {
        synchronized(initializationLock) {
            if(!initializationLock.get() && action.equals("start")) {
                try {
                    initializationLock.wait();
                } catch (InterruptedException e) {}
            }
        }

        // fromPluginCall is true and callbackId is null, so the reply goes back through the
        // PluginCall and not into the overlay page.
        return nativeExecute(action, data.toString(), null, true, call);
    }

    @JavascriptInterface
    public boolean nativeExecute(String action, String data, String callbackId, boolean fromPluginCall, PluginCall call) {
        // Chooses the reply channel: a plugin call wraps the PluginCall, and a page call routes
        // results to callbackId inside welrivanWebView.
        CustomCallbackContext callbackContext = fromPluginCall ? (new CustomCallbackContext(call)) : (new CustomCallbackContext(callbackId, welrivanWebView, mContext));
        try {
            // data must be JSON array text. A parse or argument error anywhere below returns false
            // without answering the callback.
            JSONArray args = new JSONArray(data);

            switch (action) {
                // API methods
                case "requestPermissions":
                    _requestPermissions(call, new AbstractListener<Object>() {
                        @Override
                        public void success(Object data) {
                            callbackContext.success();
                        }

                        @Override
                        public void error(String errorMessage) {
                            callbackContext.error(errorMessage);
                        }
                    });
                    break;

                case "start":
                    start(args, callbackContext);
                    break;

                case "stop":
                    stop(args, callbackContext);
                    break;

                case "getDeviceInfo":
                    getDeviceProperties(callbackContext);
                    break;

                case "getNativeAppVersion":
                    callbackContext.success(getNativeAppVersion());
                    break;

                case "makeSoftwareRendering":
                    // An optional second argument holds a JSON color scale; when it is JSON null,
                    // the current scale on bwFilterPaint is kept.
                    if(args.length() == 2) {
                        String arg = args.isNull(1) ? null : args.getString(1);
                        callbackContext.success(makeSoftwareRendering(args.getBoolean(0), arg));
                    } else {
                        callbackContext.success(makeSoftwareRendering(args.getBoolean(0)));
                    }

                    break;

                case "makeHardwareRendering":
                    makeHardwareRendering();
                    callbackContext.success();
                    break;

                case "isSoftwareRendered":
                    callbackContext.success(isSoftwareRendered() ? 1 : 0);
                    break;

                case "enableNotifyRendering":
                    enableNotifyRendering();
                    callbackContext.success();
                    break;

                case "disableNotifyRendering":
                    disableNotifyRendering();
                    callbackContext.success();
                    break;

                case "clearWelrivanWebviewData":
                    //limpiamos datos de evnomex en java directamente
                    clearWelrivanWebviewData();
                    callbackContext.success();
                    break;

                case "showKeyboard":
                    showKeyboard();
                    callbackContext.success();
                    break;

                case "getNativeCameraParams":
                    requestCameraParams(mContext, callbackContext);
                    break;

                case "listAvailableCameras":
                    callbackContext.success(CameraHelper.listCameras(mContext, args.getBoolean(0)));
                    break;

                case "getNativeCameraFrame":

                    // Defaults are JPEG quality 95 and the front camera as picked by CameraHelper
                    // when no camera id is given.
                    int jpegQuality = args.isNull(0) ? 95 : args.getInt(0);
                    int cameraId = args.isNull(1) ? CameraHelper.getFrontCamera(mContext, false, true) : args.getInt(1);

                    CameraHelper.takeJPEGPictureFromCamera2(mContext, cameraId, callbackContext, jpegQuality);
                    break;

                case "screenSize":
                    screenSize(mContext);
                    callbackContext.success(physicalScreenWidth + "x" + physicalScreenHeight);
                    break;

                case "setOrientation":
                    // Any nonzero flag asks for portrait, and 0 asks for sensor landscape.
                    setOrientation(mContext, args.getInt(0) != 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, callbackContext);
                    break;

                case "screenSizeMaxBrightness":
                    screenSizeMaxBrightness(callbackContext);
                    break;

                case "brightness":
                    getBrightness(callbackContext);
                    break;

                case "setBrightness":
                    // The value arrives as a string parsed to an integer percentage, which
                    // _setBrightness divides by 100.
                    if (args.optString(0, null) != null) {
                        setBrightness(Integer.parseInt(args.getString(0)), callbackContext);
                    } else {
                        callbackContext.error("Invalid arguments");
                    }
                    break;

                case "brightnessMax":
                    setBrightnessMax(callbackContext);
                    break;

                case "getAudioLevel":
                    getAudioLevel(callbackContext);
                    break;

                case "setAudioLevel":
                    // A missing argument becomes 1000000, which setAudioLevel clamps to the stream
                    // maximum, so no value means full volume.
                    setAudioLevel(args.optInt(0, 1000000), callbackContext);
                    break;

                case "_draw":
                    _draw(args.getString(0), callbackContext);
                    break;

                case "_onDraw":
                    _onDraw(args.getString(0), callbackContext);
                    break;

                default:
                    // Unknown actions report false and leave the callback unanswered.
                    return false;
            }

            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    // A parameter is valid only if the index exists, is not JSON null and is not blank text. The
    // error is sent before returning, and since start chains these checks with &&, only the first
    // failing message is sent.
    private boolean checkValidStringParam(JSONArray args, int index, String errorMessage, CustomCallbackContext callbackContext) throws JSONException {
        boolean isValid = (args.length() > index) && !args.isNull(index) && !args.getString(index).isBlank();

        if(!isValid) {
            callbackContext.error(errorMessage);
        }

        return isValid;
    }

    private void start(JSONArray args, CustomCallbackContext callbackContext) throws JSONException {
        if(!(
                checkValidStringParam(args, 0, "Patient id not provided", callbackContext) &&
                checkValidStringParam(args, 1, "RSA public key not provided", callbackContext) &&
                checkValidStringParam(args, 2, "Endpoint host not provided", callbackContext) &&
                checkValidStringParam(args, 3, "Language not provided", callbackContext)
        )){
            return;
        }

        // The id is URL-encoded once and that encoded form is used both in the OTP query and in
        // the page calls.
        String patientId = Uri.encode(args.getString(0));
        String rsa = args.getString(1);
        String welrivanHost = args.getString(2);
        String evnomexLang = args.getString(3);

        //si ha cambiado la url cargamos una nueva
        if (currentUrl == null || !currentUrl.equals(welrivanHost)) {
            // Clears the ready flag and integrationStarted before the new load, so later steps
            // wait for the new page's markAsReady; notify wakes one thread waiting on this
            // monitor.
            synchronized (welrivanWebViewReadyLock) {
                welrivanWebViewReadyLock.set(false);
                welrivanWebViewReadyLock.notify();
                integrationStarted = false;
            }

            currentUrl = welrivanHost;
            mContext.runOnUiThread(() -> {
                synchronized (initializationLock) {
                    welrivanWebView.loadUrl("https://" + currentUrl);
                }
            });
        }

        //inicializamos la llave pública
        try {
            // The key is rebuilt on every start. A bad key ends start with an error after the page
            // load has already been queued.
            initializePublicKey(rsa);
        }
        catch (Exception e) {
            Logger.error(e.getMessage());
            callbackContext.error("RSA public key initialization error");
            return;
        }

        //ocultamos barras delante de la webview
        mContext.runOnUiThread(() -> {
            // Hides the status and navigation bars and lets content draw under them, so the
            // overlay can fill the whole screen.
            Window window = mContext.getWindow();
            WindowCompat.getInsetsController(window, window.getDecorView()).hide(WindowInsetsCompat.Type.systemBars());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                mContext.getWindow().setDecorFitsSystemWindows(false);
            } else {
                mContext.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
        });

        //obtenemos el otp desde el welrivan host
        PureHttpClient.request("https://" + welrivanHost + "/api/evnomex/otp?id=" + patientId, "GET", null, null, welrivanResponse -> {
            try {
                // Any status from 200 to 399 is treated as success and its body parsed as JSON, so
                // a 302 is read as JSON. A 404 replies "Server request error code: 404".
                if (welrivanResponse.getStatusCode() >= 200 && welrivanResponse.getStatusCode() < 400) {
                    JSONObject welrivanJson = welrivanResponse.toJson();
                    // The plaintext "otp" field is encrypted with the cipher from
                    // initializePublicKey before it is passed to the page.
                    String encryptedOtp = encrypt(welrivanJson.getString("otp"));

                    integrationStarted = true;
                    // Runs inside the response callback, so waiting for the ready flag there
                    // blocks that callback's thread and not the caller of start.
                    _startSessionWithOtp(encryptedOtp, patientId, evnomexLang, callbackContext);
                } else {
                    callbackContext.error("Server request error code: " + welrivanResponse.getStatusCode());
                }
            } catch (UnsupportedEncodingException | IllegalBlockSizeException | BadPaddingException e) {
                Logger.error(e.getMessage());
                callbackContext.error("OTP encryption error");
            }
            catch (JSONException | IOException e) {
                callbackContext.error("Server returned invalid json");
            }
        });
    }

    private void stop(JSONArray args, CustomCallbackContext callbackContext) throws JSONException {
        // Waits for the page's markAsReady only when a page has been requested (currentUrl set);
        // with no page ever loaded it goes straight to the checks below.
        synchronized (welrivanWebViewReadyLock) {
            if(!welrivanWebViewReadyLock.get() && currentUrl != null) {
                try {
                    welrivanWebViewReadyLock.wait();
                } catch (InterruptedException e) {}
            }
        }

        // "No previous start" takes precedence, and is returned whenever no code was fetched since
        // the last load or result, even if the id is also missing.
        if(!integrationStarted ||
            args.length() <= 0 ||
            args.isNull(0) ||
            args.getString(0).isBlank()
        ) {
            callbackContext.error(!integrationStarted ? "No previous start" : "Patient id not provided");

            return;
        }

        String patientId = Uri.encode(args.getString(0));

        mContext.runOnUiThread(() -> {
            // JSONObject.quote turns the id into a quoted, escaped JS string literal. success is
            // sent once the script is posted, without waiting for its result.
            welrivanWebView.evaluateJavascript("window.stopSession(" + JSONObject.quote(patientId) + ");", null);
            callbackContext.success();
        });
    }

    // Every outcome of the camera step sets initializationLock and notifies, so a waiting start
    // always resumes. On a permission refusal the flag stays false and a dialog is shown instead,
    // and recovery goes through the settings screen and handleOnResume.
    private void requestPermissionsAndLoadCameraParams(PluginCall call) {
        // Cleared on each attempt, so a later resume retries only if the dialog button was pressed
        // again.
        fromPermissionSettings = false;
        _requestPermissions(call, new AbstractListener<>() {
            @Override
            public void success(Object data) {
                try {
                    _requestCameraParams(mContext, new AbstractListener<JSONObject>() {
                        @Override
                        public void success(JSONObject data) {
                            synchronized (initializationLock) {
                                initializationLock.set(true);
                                initializationLock.notify();
                            }
                        }

                        @Override
                        public void error(String errorMessage) {
                            Logger.error("Error loading camera params: " + errorMessage);

                            synchronized (initializationLock) {
                                initializationLock.set(true);
                                initializationLock.notify();
                            }
                        }
                    });
                }
                catch (JSONException e) {
                    e.printStackTrace();

                    synchronized (initializationLock) {
                        initializationLock.set(true);
                        initializationLock.notify();
                    }
                }
            }

            @Override
            public void error(String errorMessage) {
                Logger.error("Error request camera permission: " + errorMessage);

                // Spanish text is used when the default locale string contains "es_", as in
                // "es_ES"; a bare "es" locale with no region falls back to English.
                boolean isSpanishSettings = Locale.getDefault().toString().toLowerCase().contains("es_");

                //abrimos dialog de "permiso necesario" con opción de ir a los ajustes o reintentar permiso
                AlertDialog noPermissionDialog = new AlertDialog.Builder(mContext)
                        .setTitle(isSpanishSettings ? "Error de permisos" : "Permission error")
                        .setMessage(isSpanishSettings ? "Se necesitan algunos permisos para el correcto funcionamiento de la aplicación." : "Some permissions are needed for the proper functioning of the application.")
                        .setPositiveButton(isSpanishSettings ? "Solicitar de nuevo" : "Request again", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Set before leaving the app so that handleOnResume retries when
                                // the user comes back from settings.
                                fromPermissionSettings = true;
                                Intent appSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                appSettings.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                                mContext.startActivity(appSettings);
                            }
                        })
                        .setCancelable(false)
                        .create();

                // The dialog cannot be dismissed and has a single button, so the only way on is
                // the settings screen.
                noPermissionDialog.show();
            }
        });
    }

    //JS INTERFACE
    @JavascriptInterface
    public boolean sendWelrivanResultsToPlugin(String welrivanResults) {
        // Called from the page JS with a JSON string. An object with "results" is passed back
        // whole as success, and any other object must carry an "error" string. The callback is
        // cleared so each session is answered once, and the page is then hidden and reloaded on
        // the same host with a reset ready flag.
        try {
            JSONObject resultsJson = new JSONObject(welrivanResults);

            if(resultsJson.has("results")) {
                currentStartSessionCallback.success(resultsJson);
            } else {
                currentStartSessionCallback.error(resultsJson.getString("error"));
            }

            currentStartSessionCallback = null;
        }
        catch (JSONException e) {
            // On a parse failure the overlay stays visible and is not reloaded, because the method
            // returns before the UI reset below.
            currentStartSessionCallback.error("Invalid json result: " + welrivanResults);
            currentStartSessionCallback = null;

            return false;
        }

        mContext.runOnUiThread(() -> {
            welrivanWebView.setVisibility(View.GONE);

            synchronized (welrivanWebViewReadyLock) {
                welrivanWebViewReadyLock.set(false);
                welrivanWebViewReadyLock.notify();
                integrationStarted = false;
            }

            welrivanWebView.loadUrl("https://" + currentUrl);
        });

        return true;
    }

    //JS INTERFACE
    @JavascriptInterface
    public void markAsReady() {
        // Passes the top cutout inset to the page as a CSS variable in dp, capped at 20. At
        // density 3.0, 96 px gives 32 dp and is sent as 20px; at density 2.75, 48 px gives 17.45,
        // rounded to 17px.
        mContext.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                DisplayCutout dc = mContext.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();

                // With no cutout, no variable is set, but the page is still marked ready below.
                if (dc != null) {
                    int safeInsetTopPx = dc.getSafeInsetTop();

                    Display display = mContext.getWindowManager().getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getMetrics(displayMetrics);
                    int safeInsetTopDp = Math.round(safeInsetTopPx / displayMetrics.density);

                    //lapping máximo de 20 px
                    if (safeInsetTopDp > 20) {
                        safeInsetTopDp = 20;
                    }

                    welrivanWebView.evaluateJavascript("document.documentElement.style.setProperty('--safe-area-inset-top-android', '" + safeInsetTopDp + "px');", null);
                }
            } else {
                // Below API 28 the inset is always sent as 20px.
                welrivanWebView.evaluateJavascript("document.documentElement.style.setProperty('--safe-area-inset-top-android', '20px');", null);
            }

            // Setting the flag wakes a thread waiting in _startSessionWithOtp or stop; it runs on
            // the UI thread, after the inset script has been posted.
            synchronized (welrivanWebViewReadyLock) {
                welrivanWebViewReadyLock.set(true);
                welrivanWebViewReadyLock.notify();
            }
        });
    }

    // Single-result callback used for permission and camera-parameter outcomes.
    interface AbstractListener<T> {
        void success(T data);
        void error(String errorMessage);
    }

    // Callback that also gets the plugin call, used with the shim call built in getPluginCallShim.
    interface MultiAbstractListener<T, X> {
        void success(T data, X call);
        void error(String errorMessage, X call);
    }

    // Replaces the filter on bwFilterPaint by multiplying each channel; it takes effect on the
    // next setLayerType that uses that paint.
    private void setColorScale(float red, float green, float blue, float alpha) {
        //aplicamos filtro para saturar el color
        ColorMatrix cm = new ColorMatrix();

        //red, green, blue and alpha
        cm.setScale(red, green, blue, alpha);
        bwFilterPaint.setColorFilter(new ColorMatrixColorFilter(cm));
    }

    private int makeSoftwareRendering(boolean enableHigherRangeGrayscale) throws JSONException {
        return makeSoftwareRendering(enableHigherRangeGrayscale, null);
    }

    // gsColorsScale must be a JSON object with numeric r, g, b and a, such as
    // {"r":1.2,"g":1.2,"b":1.2,"a":1}. A missing key throws, and nativeExecute then returns false.
    private int makeSoftwareRendering(boolean enableHigherRangeGrayscale, String gsColorsScale) throws JSONException {
        //si hay nuevo color scale
        if(gsColorsScale != null) {
            JSONObject gsCS = new JSONObject(gsColorsScale);

            setColorScale(
                    BigDecimal.valueOf(gsCS.getDouble("r")).floatValue(),
                    BigDecimal.valueOf(gsCS.getDouble("g")).floatValue(),
                    BigDecimal.valueOf(gsCS.getDouble("b")).floatValue(),
                    BigDecimal.valueOf(gsCS.getDouble("a")).floatValue()
            );
        }

        // Increments the view's drawingId counter and returns the new value. The layer change
        // itself is queued on the UI thread and may apply after this returns.
        int drawingId = ++welrivanWebView.drawingId;
        mContext.runOnUiThread(() -> {
            // true gives a hardware layer filtered by bwFilterPaint, false gives a software layer
            // with hardwarePaint; isSoftwareRendered becomes true in both cases.
            welrivanWebView.setLayerType(enableHigherRangeGrayscale ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, enableHigherRangeGrayscale ? bwFilterPaint : hardwarePaint);
        });

        isSoftwareRendered = true;

        return drawingId;
    }

    private void enableNotifyRendering() {
        welrivanWebView.notifyRendering = true;
    }

    private void disableNotifyRendering() {
        welrivanWebView.notifyRendering = false;
    }

    // Turns notification off first, then restores the hardware layer with hardwarePaint, which
    // drops the bwFilterPaint filter.
    private void makeHardwareRendering() {
        disableNotifyRendering();
        mContext.runOnUiThread(() -> {
            welrivanWebView.setLayerType(View.LAYER_TYPE_HARDWARE, hardwarePaint);
        });
        isSoftwareRendered = false;
    }

    private boolean isSoftwareRendered() {
        return isSoftwareRendered;
    }

    // Pixels become millimetres as pixels / dpi × 25.4, so 1080 px at 420 xdpi is about 65.3 mm.
    // The real size comes from getRealSize through reflection and includes the system bars; if
    // that call fails the point stays 0×0 and both sizes become 0.
    private void screenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);

        // includes window decorations (statusbar bar/menu bar)
        Point screenSize = new Point();
        try {
            Display.class.getMethod("getRealSize", Point.class)
                    .invoke(display, screenSize);
        } catch (Exception ignore) {
        }

        double width = screenSize.x;
        double height = screenSize.y;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        physicalScreenWidth = width / metrics.xdpi * 25.4;
        physicalScreenHeight = height / metrics.ydpi * 25.4;
    }

    // Diagonal in inches from the stored millimetres: 65.3 × 140 mm gives about 154.5 mm, or 6.08
    // in.
    private double screenInches() {
        return Math.sqrt(physicalScreenWidth*physicalScreenWidth + physicalScreenHeight*physicalScreenHeight)/25.4;
    }

    private void getBrightness(CustomCallbackContext callbackContext) {
        mContext.runOnUiThread(() -> {
            callbackContext.success(_getBrightness(mContext));
        });
    }

    private void setBrightness(int value, CustomCallbackContext callbackContext) {
        mContext.runOnUiThread(() -> {
            _setBrightness(mContext, value);
            callbackContext.success();
        });
    }

    private void setBrightnessMax(CustomCallbackContext callbackContext) {
        mContext.runOnUiThread(() -> {
            _setBrightness(mContext, 100);
            callbackContext.success();
        });
    }

    // Raises brightness to full, then returns the physical size as "WxH" in millimetres using
    // unformatted doubles, such as "65.31428571428572x140.0".
    private void screenSizeMaxBrightness(CustomCallbackContext callbackContext) {
        mContext.runOnUiThread(() -> {
            _setBrightness(mContext, 100);
            screenSize(mContext);
            callbackContext.success(physicalScreenWidth + "x" + physicalScreenHeight);
        });
    }

    private void getAudioLevel(CustomCallbackContext callbackContext) throws JSONException {
        AudioManager am = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        JSONObject res = new JSONObject();
        // getStreamMinVolume exists only from API 28, so older devices report 0 as the minimum.
        res.put("min", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? am.getStreamMinVolume(AudioManager.STREAM_MUSIC) : 0);
        res.put("current", am.getStreamVolume(AudioManager.STREAM_MUSIC));
        res.put("max", am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        callbackContext.success(res);
    }

    private void setAudioLevel(int value, CustomCallbackContext callbackContext) {
        AudioManager am = (AudioManager) mContext.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Values above the stream maximum are clamped down, and flag 0 changes the volume without
        // showing system UI.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.min(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), value), 0);

        callbackContext.success();
    }

    // Rotation is requested only on screens of at most 7.9 inches, and only when the target
    // differs from the current orientation. In that case the reply waits for the next layout of
    // the Capacitor WebView, and the one-shot listener removes itself. A 10.1-inch tablet, or an
    // orientation that already matches, is answered at once.
    private void setOrientation(Activity activity, int orientation, CustomCallbackContext callbackContext) {
        screenSize(activity);
        int currentOrientation = this.mContext.getResources().getConfiguration().orientation;

        //en tablets no cambiamos la orientación
        if(screenInches() <= 7.9 && (
                (currentOrientation == Configuration.ORIENTATION_LANDSCAPE && orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ||
                        (currentOrientation == Configuration.ORIENTATION_PORTRAIT && orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
        )) {
            this.mContext.runOnUiThread(() -> {
                capacitorWebView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        capacitorWebView.removeOnLayoutChangeListener(this);
                        callbackContext.success();
                    }
                });
                // The listener is added before requesting rotation, so the layout that the
                // rotation causes is the one that answers.
                this.mContext.setRequestedOrientation(orientation);
            });
        } else {
            callbackContext.success();
        }
    }

    // isVirtual is true when the fingerprint contains "generic" or the product contains "sdk". The
    // screen fields are added only on API 30 and above.
    private void getDeviceProperties(CustomCallbackContext callbackContext) throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("version", Build.VERSION.RELEASE);
        deviceInfo.put("platform", "Android");
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("isVirtual", Build.FINGERPRINT.contains("generic") || Build.PRODUCT.contains("sdk"));
        deviceInfo.put("serial", Build.SERIAL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // create metrics object
            DisplayMetrics metrics = new DisplayMetrics();

            // get real metrics
            Objects.requireNonNull(mContext.getDisplay()).getRealMetrics(metrics);

            // get width and height of screen
            float heightPixels = (screenHeight > 0) ?  screenHeight : metrics.heightPixels;
            // Sizes captured at first page start win whenever they are positive, so the reported
            // dimension reflects the orientation at startup and not the current one.
            float widthPixels = (screenWidth > 0) ?  screenWidth : metrics.widthPixels;
            float density = metrics.density;
            float scaledDensity = (this.scaledDensity > 0) ?  this.scaledDensity : metrics.scaledDensity;
            float densityDpi = metrics.densityDpi;

            // Versión Android con la que se está ejecutando la aplicación.
            int osVersion = Build.VERSION.SDK_INT;

            // Pixel sizes are truncated to int, for example "1080x2400".
            deviceInfo.put("screenDimension", (int)widthPixels + "x" + (int)heightPixels);
            deviceInfo.put("density", density + " (" + scaledDensity + " scaled)");
            deviceInfo.put("densityDpi", densityDpi);
            deviceInfo.put("osVersion", osVersion);

            Display.Mode[] modes = mContext.getDisplay().getSupportedModes();
            JSONArray displaysMode = new JSONArray();
            if (modes != null) {
                for (Display.Mode mode : modes) {
                    if (mode != null) {
                        displaysMode.put(mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight() + " " + mode.getRefreshRate() + "hz (id: " + mode.getModeId() + ")");
                    }
                }
            }
            deviceInfo.put("displayModes", displaysMode);
        }

        callbackContext.success(deviceInfo);
    }

    // Cache, form data, history and SSL choices are cleared on the overlay only. Cookies and web
    // storage are cleared through app-wide singletons, which also affects the Capacitor WebView.
    private void clearWelrivanWebviewData() {
        mContext.runOnUiThread(() -> {
            welrivanWebView.clearCache(true);
            welrivanWebView.clearFormData();
            welrivanWebView.clearHistory();
            welrivanWebView.clearSslPreferences();

            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();

            WebStorage.getInstance().deleteAllData();
        });
    }

    // A negative screenBrightness means the window follows the system setting, reported as -1.
    // Otherwise the 0–1 fraction becomes a percentage, so 0.5 gives 50.
    private int _getBrightness(Activity activity) {
        WindowManager.LayoutParams layoutpars = activity.getWindow().getAttributes();
        if(layoutpars.screenBrightness < 0) {
            return -1;
        } else {
            return Math.round(layoutpars.screenBrightness * 100);
        }
    }

    private void _setBrightness(Activity activity, int value) {
        Window window = activity.getWindow();

        WindowManager.LayoutParams layoutpars = window.getAttributes();

        // Percent to fraction, so 75 becomes 0.75; no clamping is done here.
        layoutpars.screenBrightness = value / (float)100;

        window.setAttributes(layoutpars);
    }

    // Runs the script in the Capacitor WebView and replies with its JSON-encoded result string.
    private void _draw(String jsDrawCommands, CustomCallbackContext callbackContext) {
        mContext.runOnUiThread(() -> {
            capacitorWebView.evaluateJavascript(jsDrawCommands, callbackContext::success);
        });
    }

    // Same as _draw, but the script runs in the overlay WebView.
    private void _onDraw(String jsDrawCommands, CustomCallbackContext callbackContext) {
        mContext.runOnUiThread(() -> {
            welrivanWebView.evaluateJavascript(jsDrawCommands, callbackContext::success);
        });
    }

    // Waits for the page's ready flag, then calls window.startSessionWithOtp. A
    // "credentials-changed" result clears the flag, reloads the page and retries off the UI
    // thread, answering any pending session callback with a cancellation error first. Any other
    // result shows the overlay and stores callbackContext for sendWelrivanResultsToPlugin.
    private void _startSessionWithOtp(String otpString, String patientId, String evnomexLang, CustomCallbackContext callbackContext) {
        synchronized (welrivanWebViewReadyLock) {
            if(!welrivanWebViewReadyLock.get()) {
                try {
                    welrivanWebViewReadyLock.wait();
                } catch (InterruptedException e) {}
            }
        }

        mContext.runOnUiThread(() -> {
            welrivanWebView.evaluateJavascript("window.startSessionWithOtp(" + JSONObject.quote(otpString) + ", " + JSONObject.quote(patientId) + ", " + JSONObject.quote(evnomexLang) + ");", result -> {
                // evaluateJavascript returns the result JSON-encoded, so a string result arrives
                // with its surrounding quotes.
                if (result.equals("\"credentials-changed\"")) {
                    synchronized (welrivanWebViewReadyLock) {
                        welrivanWebViewReadyLock.set(false);
                        welrivanWebViewReadyLock.notify();
                    }

                    welrivanWebView.reload();

                    // The retry runs through bridge.execute because its wait must not block the UI
                    // thread, where markAsReady sets the flag that ends the wait.
                    bridge.execute(() -> {
                        if (currentStartSessionCallback != null) {
                            currentStartSessionCallback.error("Cancelled from Evnomex");
                        }
                        currentStartSessionCallback = callbackContext;
                        _startSessionWithOtp(otpString, patientId, evnomexLang, callbackContext);
                    });
                } else {
                    welrivanWebView.setVisibility(View.VISIBLE);
                    currentStartSessionCallback = callbackContext;
                }
            });
        });
    }

    // SHOW_FORCED toggling shows the keyboard when hidden, but hides it when it is already
    // showing.
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Service.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // Returns the versionName, or an empty string if the package lookup fails; it is also appended
    // to the overlay's user agent.
    private String getNativeAppVersion() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private void setSettings(CustomSystemWebView webview) {
        // Not focusable from keys, but touch can focus it, and descendants are blocked from taking
        // focus.
        webview.setFocusable(false);
        webview.setFocusableInTouchMode(true);
        webview.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        webview.setDefaultFocusHighlightEnabled(false);

        String customUserAgent = webview.getSettings().getUserAgentString();
        // Appends a marker and the app version to the default user agent, so the remote page can
        // tell it runs in this overlay.
        webview.getSettings().setUserAgentString(customUserAgent + " Evnomex WelrivanWebview v" + getNativeAppVersion());
        webview.getSettings().setDatabaseEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setSupportMultipleWindows(false);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.getSettings().setSupportZoom(false);
        webview.getSettings().setDisplayZoomControls(false);

        //optimization
        webview.getSettings().setOffscreenPreRaster(true);

        // Mixed content is always allowed, so the https page can load http resources.
        webview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setLoadWithOverviewMode(true);

        // Starts with a hardware layer and hardwarePaint, which is still null when this runs.
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, hardwarePaint);
        // Marks the renderer important and keeps that priority even while the view is hidden
        // (false).
        webview.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);

        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin, and the final true keeps that grant for
                // later requests.
                callback.invoke(origin, true, true);
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                for (String s : request.getResources()) {
                    Logger.info("WelrivanEvnomexPlugin", "Requested resource: " + s);
                }
                // Requested resources are only logged; the same fixed set of media resources is
                // granted to every request.
                request.grant(new String[] { PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_MIDI_SYSEX });
            }
        });
    }

    // The first call reads the front camera through the legacy Camera API on a new HandlerThread
    // and reports from that thread. Later calls reply at once from the cached fields. Because a
    // failure before focalLength is set leaves it at -1, the next call tries again.
    private void _requestCameraParams(Activity activity, AbstractListener<JSONObject> callback) throws JSONException {
        if(focalLength == -1) {
            HandlerThread handlerThread = new HandlerThread("CameraConfigThread");
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());

            handler.post(() -> {
                try {
                    int cameraId = CameraHelper.getFrontCamera(activity, true, true);

                    if (cameraId != -1) {
                        Camera camera = Camera.open(cameraId);

                        if (camera != null) {
                            Camera.Parameters params = camera.getParameters();

                            focalLength = params.getFocalLength();
                            angleX = params.getHorizontalViewAngle();
                            angleY = params.getVerticalViewAngle();
                            // Sensor width equals tan(angle/2) × 2 × focal. For 60° and 4 mm focal
                            // that is 0.577 × 2 × 4 ≈ 4.62 mm, in the same unit as the focal
                            // length.
                            sensorX = (float) (Math.tan(Math.toRadians(angleX / 2.0f)) * 2.0 * focalLength);
                            sensorY = (float) (Math.tan(Math.toRadians(angleY / 2.0f)) * 2.0 * focalLength);

                            camera.stopPreview();
                            camera.release();
                        }

                        //obtenemos maxResolution sin el open
                        Size maxResolution = CameraHelper.getCameraMaxResolution(activity, cameraId, true);

                        // The resolution is read even if Camera.open returned null, and then the
                        // focal fields are reported with their earlier values.
                        imageWidth = maxResolution.getWidth();
                        imageHeight = maxResolution.getHeight();

                        JSONObject cameraParams = new JSONObject();
                        cameraParams.put("focal", focalLength);
                        cameraParams.put("angleX", angleX);
                        cameraParams.put("angleY", angleY);
                        cameraParams.put("sensorX", sensorX);
                        cameraParams.put("sensorY", sensorY);
                        cameraParams.put("cameraMaxWidth", imageWidth);
                        cameraParams.put("cameraMaxHeight", imageHeight);

                        callback.success(cameraParams);
                    } else {
                        callback.error("cameraId -1");
                    }
                } catch (Exception e) {
                    callback.error(e.getMessage());
                }
            });
        }
        else {
            JSONObject cameraParams = new JSONObject();

            cameraParams.put("focal", focalLength);
            cameraParams.put("angleX", angleX);
            cameraParams.put("angleY", angleY);
            cameraParams.put("sensorX", sensorX);
            cameraParams.put("sensorY", sensorY);
            cameraParams.put("cameraMaxWidth", imageWidth);
            cameraParams.put("cameraMaxHeight", imageHeight);

            callback.success(cameraParams);
        }
    }

    // Routes the camera-parameter listener's outcome to the caller's callback context.
    private void requestCameraParams(Activity activity, CustomCallbackContext callbackContext) throws JSONException {
        _requestCameraParams(activity, new AbstractListener<JSONObject>() {
            @Override
            public void success(JSONObject data) {
                callbackContext.success(data);
            }

            @Override
            public void error(String errorMessage) {
                callbackContext.error(errorMessage);
            }
        });
    }

    // Runs once at first page start, on API 30 and above only; getDeviceProperties prefers these
    // values when they are positive.
    private void requestScreenNativeData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // create metrics object
            DisplayMetrics metrics = new DisplayMetrics();

            // get real metrics
            Objects.requireNonNull(mContext.getDisplay()).getRealMetrics(metrics);

            // get width and height of screen
            screenHeight = metrics.heightPixels;
            screenWidth = metrics.widthPixels;
            scaledDensity = metrics.scaledDensity;
        }
    }

    // ENCRYPT
    private void initializePublicKey(String rsaPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        // The key must be Base64 (no line wrapping) of an X.509 SubjectPublicKeyInfo DER encoding.
        byte[] pubBytes = Base64.decode(rsaPublicKey, Base64.NO_WRAP);
        X509EncodedKeySpec spec = new X509EncodedKeySpec(pubBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(spec);

        publicKeyCipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-512AndMGF1Padding");

        // The explicit parameters set SHA-512 as both the OAEP digest and the MGF1 hash, with an
        // empty label, rather than leaving MGF1 to the provider default.
        OAEPParameterSpec oaepParameterSpec = new OAEPParameterSpec("SHA-512", "MGF1", new MGF1ParameterSpec("SHA-512"), PSource.PSpecified.DEFAULT);
        publicKeyCipher.init(Cipher.ENCRYPT_MODE, publicKey, oaepParameterSpec);
    }

    private String encrypt(String data) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException {
        // A single doFinal limits the input to one RSA block: with a 2048-bit key and SHA-512 OAEP
        // that is 256 − 2×64 − 2 = 126 bytes.
        byte[] encrypted = publicKeyCipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

        // URL_SAFE without NO_WRAP breaks lines every 76 characters, and removing "\n" yields one
        // token; a 256-byte ciphertext becomes 344 characters.
        return Base64.encodeToString(encrypted, Base64.URL_SAFE).replace("\n", "");
    }

    // Every alias must be GRANTED for success; the first one that is not gives an error. The
    // pending listener is cleared either way, and the call argument is not read.
    @PermissionCallback
    private void permissionsCallback(PluginCall call) {
        if (currentPermissionCallback != null) {
            for (Map.Entry<String, PermissionState> entry : getPermissionStates().entrySet()) {
                if (entry.getValue() != PermissionState.GRANTED) {
                    currentPermissionCallback.error("Permission not granted");
                    currentPermissionCallback = null;

                    return;
                }
            }

            currentPermissionCallback.success(null);
            currentPermissionCallback = null;
        }
    }
    // Collects the aliases that are not yet granted. If none remain, it answers at once on the
    // caller's thread. Otherwise it stores callback as the single pending listener, overwriting
    // any earlier one, and requests all permissions; when call is null it uses a shim whose
    // outcomes route to permissionsCallback.
    private void _requestPermissions(PluginCall call, AbstractListener<Object> callback) {
        ArrayList<String> pendingPermissions = new ArrayList<>();

        for (Map.Entry<String, PermissionState> entry : getPermissionStates().entrySet()) {
            if (entry.getValue() != PermissionState.GRANTED) {
                pendingPermissions.add(entry.getKey());
            }
        }

        if (!pendingPermissions.isEmpty()) {
            PluginCall permissionsPluginCall = call != null ? call : getPluginCallShim(
                    "permissionsCallback",
                    new MultiAbstractListener<Object, CustomPluginCall>() {
                        @Override
                        public void success(Object data, CustomPluginCall pluginCall) {
                            permissionsCallback(pluginCall);
                        }

                        @Override
                        public void error(String errorMessage, CustomPluginCall pluginCall) {
                            permissionsCallback(null);
                        }
                    }
            );

            currentPermissionCallback = callback;

            requestAllPermissions(permissionsPluginCall, "permissionsCallback");

            return;
        }

        callback.success(null);
    }
    // Builds a PluginCall from the bridge's private msgHandler, read by reflection, so permissions
    // can be requested with no JS caller. It returns null if the field cannot be read.
    private PluginCall getPluginCallShim(@Nullable String callbackId, @Nullable MultiAbstractListener multiCallback) {
        try {
            // A null callbackId gives "shim0", "shim1" and so on from the static counter; this
            // class always passes "permissionsCallback".
            String callbackIdParam =  callbackId == null ? "shim" + shimPluginCallIncrement++ : callbackId;
            Field handlerField = bridge.getClass().getDeclaredField("msgHandler");
            handlerField.setAccessible(true);

            MessageHandler handler = (MessageHandler) handlerField.get(bridge);

            if (multiCallback != null) {
                return new CustomPluginCall(handler, "WelrivanEvnomex", callbackIdParam,"", null, multiCallback);
            } else {
                return new PluginCall(handler, "WelrivanEvnomex", callbackIdParam,"", null);
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }
}
