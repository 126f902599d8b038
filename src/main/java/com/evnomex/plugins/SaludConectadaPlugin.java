/*
 * Launches SaludConectadaActivity and relays {type, data} events over an app-scoped broadcast, the
 * same way as the video call plugin. It adds a bridge that runs cordova.exec in the main web view:
 * a request JSON stored under an id in pendingExecRequests, followed by an EXEC_REQUEST_INTENT
 * broadcast carrying that id, causes a script to be injected. The script's callbacks come back
 * through cordovaExecResult, which rebroadcasts them on EXEC_RESULT_INTENT. Close is reported once
 * per session through notifyClose, whether it comes from a close broadcast or from the activity
 * returning, guarded by closeNotified.
 */
package com.evnomex.plugins;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must match SALUDCONECTADA_REQUEST_CODE, since handleOnActivityResult checks only that value.
 */
@CapacitorPlugin(name = "SaludConectada", requestCodes = {10003})
public class SaludConectadaPlugin extends Plugin {

    private static final String LOG_TAG = "SaludConectadaPlugin";
    private static final int SALUDCONECTADA_REQUEST_CODE = 10003;
    private BroadcastReceiver rec;

    private static final String BROADCAST_INTENT = "SALUDCONECTADA_BROADCAST_INTENT";
    private static final String BROADCAST_EVENT = "SALUDCONECTADA_BROADCAST_EVENT";

    // These package-visible actions carry relayed broadcaster events (extra "event") and exec
    // results (extra "result") to receivers in this app.
    static final String BROADCASTER_EVENT_INTENT = "SALUDCONECTADA_BROADCASTER_EVENT";
    static final String EXEC_REQUEST_INTENT = "SALUDCONECTADA_EXEC_REQUEST";
    static final String EXEC_RESULT_INTENT = "SALUDCONECTADA_EXEC_RESULT";

    // Pending exec requests keyed by id.
    // A SALUDCONECTADA_EXEC_REQUEST broadcast carrying the id → plugin looks up the request → evaluates JS → relays result.
    static final Map<String, String> pendingExecRequests = new ConcurrentHashMap<>();
    // Registered alongside rec in setupBroadcastReceiver and unregistered with it in
    // cleanupBroadcastReceiver.
    private BroadcastReceiver execReceiver;

    private static final String OPEN_EVENT = "open";
    private static final String CLOSE_EVENT = "close";
    private static final String DATA_LISTENER_EVENT = "data_listener";

    private PluginCall savedCall;
    // Makes notifyClose fire at most once per open.
    private boolean closeNotified;

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void open(PluginCall call) {
        call.setKeepAlive(true);
        this.savedCall = call;
        // Reset so a new session can report close again after a previous one ended.
        this.closeNotified = false;

        try {
            JSObject params = call.getData();
            Intent saludConectadaIntent = new Intent(getContext(), SaludConectadaActivity.class);

            if (params != null) {
                // The activity must read the options as one JSON string under this key.
                saludConectadaIntent.putExtra("saludconectada_params", params.toString());
            }

            startActivityForResult(call, saludConectadaIntent, SALUDCONECTADA_REQUEST_CODE);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            // This also registers the exec receiver, so exec requests are served only while a
            // session is open.
            setupBroadcastReceiver();

            JSObject ret = new JSObject();
            ret.put("type", OPEN_EVENT);
            ret.put("data", new JSObject());
            notifyListeners(OPEN_EVENT, ret);
            call.resolve(ret);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error opening plugin: " + e.getMessage());
            call.reject("Error opening plugin", e);
        }
    }

    @PluginMethod
    public void close(PluginCall call) {
        try {
            Activity activity = getActivity();
            if (activity != null) {
                // The receiver routes this close message to notifyClose rather than the generic
                // path, so close is not emitted twice when the activity result follows.
                activity.runOnUiThread(() -> {
                    Intent closeIntent = new Intent(BROADCAST_INTENT);
                    closeIntent.setPackage(getContext().getPackageName());
                    closeIntent.putExtra(BROADCAST_EVENT, "{\"type\":\"" + CLOSE_EVENT + "\",\"data\":{}}");
                    getContext().sendBroadcast(closeIntent);
                });
            }
            // Resolves once the broadcast is posted, not when it is delivered.
            call.resolve();
        } catch (Exception e) {
            call.reject("Error closing plugin", e);
        }
    }

    /**
     * Called by JS injected into the web page to relay the result of a complete
     * cordova.exec() round-trip back to this native plugin.
     * Expected call: { id, status, result }
     */
    @PluginMethod
    public void cordovaExecResult(PluginCall call) {
        try {
            JSONObject resultObj = new JSONObject();
            // org.json removes the key when put is given null, so a call without id relays a
            // result with no id field.
            resultObj.put("id", call.getString("id"));
            resultObj.put("status", call.getString("status"));
            // The result is already a JSON string from the injected sendResult and is forwarded
            // unparsed, e.g. success value {x:1} arrives as "{\"x\":1}".
            resultObj.put("result", call.getString("result", ""));

            Intent relayIntent = new Intent(EXEC_RESULT_INTENT);
            relayIntent.setPackage(getContext().getPackageName());
            relayIntent.putExtra("result", resultObj.toString());
            getContext().sendBroadcast(relayIntent);

            call.resolve();
        } catch (JSONException e) {
            call.reject("Error relaying exec result", e);
        }
    }

    /**
     * Called by JS injected into the web page to relay a direct broadcaster.fireEvent()
     * call back to this native plugin. Expected call: { name, data }
     */
    @PluginMethod
    public void broadcasterEvent(PluginCall call) {
        try {
            JSONObject eventObj = new JSONObject();
            eventObj.put("name", call.getString("name"));
            // Data is the string the injected wrapper produced with JSON.stringify; a null or
            // absent value becomes an empty string.
            eventObj.put("data", call.getString("data", ""));

            Intent relayIntent = new Intent(BROADCASTER_EVENT_INTENT);
            relayIntent.setPackage(getContext().getPackageName());
            relayIntent.putExtra("event", eventObj.toString());
            getContext().sendBroadcast(relayIntent);

            call.resolve();
        } catch (JSONException e) {
            call.reject("Error relaying broadcaster event", e);
        }
    }

    @PluginMethod
    public void sendEvent(PluginCall call) {
        try {
            JSObject data = call.getObject("data");
            // Type defaults to data_listener when the caller omits it.
            String type = call.getString("type", DATA_LISTENER_EVENT);

            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("data", data != null ? new JSONObject(data.toString()) : new JSONObject());

            Intent broadcastIntent = new Intent(BROADCAST_INTENT);
            broadcastIntent.setPackage(getContext().getPackageName());
            broadcastIntent.putExtra(BROADCAST_EVENT, event.toString());
            getContext().sendBroadcast(broadcastIntent);

            call.resolve();
        } catch (JSONException e) {
            call.reject("Error sending event", e);
        }
    }

    private void setupBroadcastReceiver() {
        if (rec != null) return;

        rec = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent receiverIntent) {
                try {
                    String eventJson = receiverIntent.getStringExtra(BROADCAST_EVENT);
                    JSONObject event = new JSONObject(eventJson);
                    String type = event.getString("type");

                    // Close goes through notifyClose so the kept call is released rather than
                    // resolved as a generic event.
                    if (CLOSE_EVENT.equals(type)) {
                        notifyClose();
                    } else {
                        JSObject data = new JSObject();
                        data.put("type", type);
                        if (event.has("data")) {
                            data.put("data", new JSObject(event.getJSONObject("data").toString()));
                        } else {
                            data.put("data", new JSObject());
                        }

                        notifyListeners(type, data);

                        if (savedCall != null && savedCall.isKeptAlive()) {
                            // Every non-close event resolves the kept call again.
                            savedCall.resolve(data);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Error processing broadcast", e);
                }
            }
        };

        IntentFilter filter = new IntentFilter(BROADCAST_INTENT);
        ContextCompat.registerReceiver(getContext(), rec, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Has its own null guard, so it is safe to reach again on repeated opens.
        setupExecReceiver();
    }

    private void setupExecReceiver() {
        if (execReceiver != null) return;

        execReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent execIntent) {
                String id = execIntent.getStringExtra("id");
                // Broadcasts without an id, or with an id that is unknown or already consumed, are
                // ignored.
                if (id == null) return;
                // remove both fetches and consumes the entry, so a duplicate broadcast for the
                // same id runs the request at most once.
                String argsJson = pendingExecRequests.remove(id);
                if (argsJson == null) return;
                handleCordovaExecRequest(argsJson);
            }
        };

        IntentFilter execFilter = new IntentFilter(EXEC_REQUEST_INTENT);
        ContextCompat.registerReceiver(getContext(), execReceiver, execFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Evaluates a cordova.exec() request in the web layer and relays the result
     * back via Capacitor's own JSBridge (plugin.cordovaExecResult).
     *
     * If service == "broadcaster", also patches window.broadcaster.fireEvent so that
     * any direct broadcaster.fireEvent() calls are relayed via plugin.broadcasterEvent.
     *
     * @param requestJson JSON string with { id, service, action, args }
     */
    private void handleCordovaExecRequest(String requestJson) {
        try {
            JSONObject req = new JSONObject(requestJson);
            String id = req.getString("id");
            String service = req.getString("service");
            String action = req.getString("action");
            // A missing args field becomes []. The array's JSON text is placed directly into the
            // script as cordova.exec's argument list.
            JSONArray argsArray = req.optJSONArray("args");
            if (argsArray == null) argsArray = new JSONArray();
            String argsStr = argsArray.toString();

            // Escape backslashes and single quotes for safe injection into the JS string literals
            String safeId = id.replace("\\", "\\\\").replace("'", "\\'");
            String safeService = service.replace("\\", "\\\\").replace("'", "\\'");
            String safeAction = action.replace("\\", "\\\\").replace("'", "\\'");

            // For broadcaster calls, also patch fireEvent so that
            // broadcaster.fireEvent() calls are relayed back via plugin.broadcasterEvent.
            String scIntercept = "";
            // Only broadcaster requests install the fireEvent wrapper. The __scRelayInstalled flag
            // keeps it from wrapping itself on later requests, and the wrapper still calls the
            // original fireEvent after relaying.
            if ("broadcaster".equals(service)) {
                scIntercept =
                    "(function(){" +
                    "  if (window.broadcaster && !window.broadcaster.__scRelayInstalled) {" +
                    "    var _orig = window.broadcaster.fireEvent ? window.broadcaster.fireEvent.bind(window.broadcaster) : null;" +
                    "    window.broadcaster.fireEvent = function(name, data) {" +
                    "      try { Capacitor.Plugins.SaludConectada.broadcasterEvent({ name: name, data: (data == null ? '' : JSON.stringify(data)) }); } catch(e) {}" +
                    "      if (_orig) return _orig(name, data);" +
                    "    };" +
                    "    window.broadcaster.__scRelayInstalled = true;" +
                    "  }" +
                    "})();";
            }

            // sendResult is defined in the same script, before cordova.exec() is called.
            String js = scIntercept +
                "(function() {" +
                    "var cbId = '" + safeId + "';" +
                    "function sendResult(status, result) {" +
                        "  var resultStr;" +
                        "  try { resultStr = JSON.stringify(result); } catch(e) { resultStr = String(result); }" +
                        "  Capacitor.Plugins.SaludConectada.cordovaExecResult({ id: cbId, status: status, result: resultStr });" +
                    "}" +
                    "try {" +
                        "  cordova.exec(" +
                            "    function(r) { sendResult('ok', r); }," +
                            "    function(e) { sendResult('error', e); }," +
                            "    '" + safeService + "', '" + safeAction + "', " + argsStr +
                         "  );" +
                    "} catch(e) {" +
                        "  sendResult('error', 'cordova.exec failed: ' + e.message);" +
                    "}" +
                "})();";

            Activity activity = getActivity();
            WebView webView = getBridge().getWebView();
            if (activity != null && webView != null) {
                // evaluateJavascript must run on the UI thread. Without an activity or web view,
                // the already-removed request is dropped and no result is sent.
                activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
            }
        } catch (JSONException e) {
            // A request missing id, service or action ends here, and no exec result is relayed for
            // it.
            Log.e(LOG_TAG, "Error parsing exec request", e);
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent intent) {
        super.handleOnActivityResult(requestCode, resultCode, intent);

        if (requestCode == SALUDCONECTADA_REQUEST_CODE) {
            // Emits close unless the close broadcast already did, then tears down receivers and
            // insets.
            notifyClose();
            cleanupBroadcastReceiver();
            requestMainWebViewInsets();
        }
    }

    // Emits the close event, gives the kept call its final resolve and clears it; later calls in
    // the same session do nothing.
    private void notifyClose() {
        if (!closeNotified) {
            closeNotified = true;

            JSObject ret = new JSObject();
            ret.put("type", CLOSE_EVENT);
            ret.put("data", new JSObject());
            notifyListeners(CLOSE_EVENT, ret);

            if (savedCall != null && savedCall.isKeptAlive()) {
                savedCall.resolve(ret);
                savedCall.setKeepAlive(false);
                savedCall = null;
            }
        }
    }

    private void requestMainWebViewInsets() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }

        // Queued on the web view's thread, and the bridge is checked again because it may be gone
        // when the runnable executes.
        getBridge().getWebView().post(() -> {
            if (getBridge() == null || getBridge().getWebView() == null) {
                return;
            }

            getBridge().getWebView().requestApplyInsets();
        });
    }

    // Each receiver is released independently, so a failure unregistering one still clears the
    // other.
    private void cleanupBroadcastReceiver() {
        if (rec != null) {
            try {
                getContext().unregisterReceiver(rec);
            } catch (Exception e) {
                Log.d(LOG_TAG, "Receiver already unregistered");
            }
            rec = null;
        }
        if (execReceiver != null) {
            try {
                getContext().unregisterReceiver(execReceiver);
            } catch (Exception e) {
                Log.d(LOG_TAG, "Exec receiver already unregistered");
            }
            execReceiver = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Releases both receivers when the plugin is destroyed, even if the activity never
        // returned.
        cleanupBroadcastReceiver();
        super.handleOnDestroy();
    }
}
