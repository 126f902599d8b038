/*
 * Answers one action's outcome to whichever caller it was built for. With a PluginCall it resolves
 * or rejects that call; otherwise it runs cordova.callbackFromNative in the given web view on the
 * UI thread. All public success and error overloads funnel into send.
 */
package es.welrivan.evnomex.plugin;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer of one action: either to a Capacitor PluginCall (an object is resolved as it is, any
 * other value as {"value": ...}, an error rejects with its message) or to the callback id of the page
 * in the hidden web view (cordova.callbackFromNative(id, success, status, [message], false)).
 */
public class CustomCallbackContext {
    private final PluginCall call;
    private final String callbackId;
    private final WebView webView;
    private final Activity activity;

    public CustomCallbackContext(PluginCall call) {
        this(call, null, null, null);
    }

    public CustomCallbackContext(String callbackId, WebView webView, Activity activity) {
        this(null, callbackId, webView, activity);
    }

    private CustomCallbackContext(PluginCall call, String callbackId, WebView webView, Activity activity) {
        this.call = call;
        this.callbackId = callbackId;
        this.webView = webView;
        this.activity = activity;
    }

    public void success() {
        send(true, null);
    }

    public void success(String message) {
        send(true, message);
    }

    public void success(int message) {
        send(true, message);
    }

    public void success(JSONObject message) {
        send(true, message);
    }

    public void success(JSONArray message) {
        send(true, message);
    }

    public void error(String message) {
        send(false, message);
    }

    private void send(boolean ok, Object message) {
        if (call != null) {
            if (!ok) {
                // Only error passes ok as false, and always with a String, so this cast holds.
                call.reject((String) message);
            } else if (message == null) {
                call.resolve();
            } else if (message instanceof JSONObject) {
                try {
                    call.resolve(JSObject.fromJSONObject((JSONObject) message));
                } catch (JSONException e) {
                    call.reject(e.getMessage());
                }
            } else {
                // Strings, ints and arrays are wrapped, so success(5) resolves {"value": 5}.
                call.resolve(new JSObject().put("value", message));
            }
            return;
        }
        // Strings become quoted JavaScript literals, JSON values use their JSON text, and no
        // message gives an empty argument list.
        String value = message == null ? "" : message instanceof String ? JSONObject.quote((String) message) : message.toString();
        // Status 1 is Cordova's OK and 9 its ERROR, and the final false drops the callback after
        // this answer. Example: success("hi") for id "cb1" runs
        // cordova.callbackFromNative("cb1",true,1,["hi"],false);
        String script = "cordova.callbackFromNative(" + JSONObject.quote(callbackId) + "," + ok + "," + (ok ? 1 : 9) + ",[" + value + "],false);";
        // evaluateJavascript must run on the UI thread, so the script is posted there from
        // whatever thread gave the answer.
        activity.runOnUiThread(() -> webView.evaluateJavascript(script, null));
    }
}
