/*
 * Opens a separate video call activity for the web layer and relays JSON events between the two
 * over an app-scoped broadcast. open starts the activity with the call's data as an extra,
 * registers a receiver on BROADCAST_INTENT and keeps the call alive so it can be resolved many
 * times. sendEvent and close send {type, data} messages on that same action, and the receiver
 * turns each such broadcast into a listener notification plus another resolve of the kept call.
 * When the activity returns, handleOnActivityResult emits close, releases the kept call,
 * unregisters the receiver and asks the main web view to reapply insets.
 */
package com.evnomex.plugins;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The request code listed here must equal VIDEOCALL_REQUEST_CODE, since handleOnActivityResult
 * reacts only to that value.
 */
@CapacitorPlugin(name = "EvnomexVideoCall", requestCodes = {10002})
public class EvnomexVideoCallPlugin extends Plugin {

    private static final String LOG_TAG = "EvnomexVideoCallPlugin";
    private static final int VIDEOCALL_REQUEST_CODE = 10002;
    // Null means no receiver is registered; cleanupBroadcastReceiver resets it so a later open
    // registers a fresh one.
    private BroadcastReceiver rec;

    // Broadcast intent constants
    private static final String BROADCAST_INTENT = "VIDEOCALL_BROADCAST_INTENT";
    private static final String BROADCAST_EVENT = "VIDEOCALL_BROADCAST_EVENT";

    // Event type constants
    private static final String OPEN_EVENT = "open";
    private static final String CLOSE_EVENT = "close";
    private static final String DATA_LISTENER_EVENT = "data_listener";

    // The kept-alive open call: resolved with open, again for every received broadcast, and
    // finally with close before being cleared.
    private PluginCall savedCall;

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void open(PluginCall call) {
        // Keep-alive lets the one call be resolved repeatedly; without it the open resolve below
        // would end the call and later events could not reach it.
        call.setKeepAlive(true);
        this.savedCall = call;

        try {
            JSObject params = call.getData();

            // Start EvnomexVideoCallActivity
            Intent videoCallIntent = new Intent(getContext(), EvnomexVideoCallActivity.class);

            // Add parameters as extras
            if (params != null) {
                // All call options travel as a single JSON string under videocall_params, so the
                // activity must parse this key.
                videoCallIntent.putExtra("videocall_params", params.toString());
            }

            // Start activity with result to detect close
            startActivityForResult(call, videoCallIntent, VIDEOCALL_REQUEST_CODE);
            // Called right after starting the activity so the fade replaces the default launch
            // animation.
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

            // Setup broadcast receiver for communication
            setupBroadcastReceiver();

            // Emit open event immediately
            JSObject ret = new JSObject();
            ret.put("type", OPEN_EVENT);
            ret.put("data", new JSObject());
            notifyListeners(OPEN_EVENT, ret);
            // First resolve of the kept call; the call stays alive for later events.
            call.resolve(ret);

        } catch (Exception e) {
            Log.d(LOG_TAG, "Error opening plugin: " + e.getMessage());
            call.reject("Error opening plugin", e);
        }
    }

    @PluginMethod
    public void close(PluginCall call) {
        try {
            // Send close message via broadcast on UI thread
            Activity activity = getActivity();
            if (activity != null) {
                // The message is built by hand in the same {type, data} shape sendEvent produces.
                // When no activity is available nothing is sent, yet the call below still
                // resolves.
                activity.runOnUiThread(() -> {
                    Intent closeIntent = new Intent(BROADCAST_INTENT);
                    closeIntent.setPackage(getContext().getPackageName());
                    closeIntent.putExtra(BROADCAST_EVENT, "{\"type\":\"" + CLOSE_EVENT + "\",\"data\":{}}");
                    getContext().sendBroadcast(closeIntent);
                });
            }

            // Resolves as soon as the broadcast is posted, not when it is delivered.
            call.resolve();

        } catch (Exception e) {
            call.reject("Error closing plugin", e);
        }
    }

    @PluginMethod
    public void sendEvent(PluginCall call) {
        try {
            JSObject data = call.getObject("data");
            // Type defaults to data_listener, e.g. sendEvent({data:{a:1}}) broadcasts
            // {"type":"data_listener","data":{"a":1}}.
            String type = call.getString("type", DATA_LISTENER_EVENT);

            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("data", data != null ? new JSONObject(data.toString()) : new JSONObject());

            Intent broadcastIntent = new Intent(BROADCAST_INTENT);
            // setPackage limits delivery to receivers inside this app, including this plugin's own
            // receiver.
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
            public void onReceive(Context context, Intent intent) {
                try {
                    String eventJson = intent.getStringExtra(BROADCAST_EVENT);
                    JSONObject event = new JSONObject(eventJson);
                    // A missing or non-string type throws JSONException, which is logged, and the
                    // broadcast is dropped.
                    String type = event.getString("type");

                    JSObject data = new JSObject();
                    data.put("type", type);

                    // An absent data field becomes an empty object; a data field that is not an
                    // object throws and is logged.
                    if (event.has("data")) {
                        data.put("data", new JSObject(event.getJSONObject("data").toString()));
                    } else {
                        data.put("data", new JSObject());
                    }

                    // Emit event to listeners
                    notifyListeners(type, data);

                    // Resolve saved call if kept alive
                    if (savedCall != null && savedCall.isKeptAlive()) {
                        // Each received event resolves the same kept call again, so JS callbacks
                        // on open see every event.
                        savedCall.resolve(data);
                    }

                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Error processing broadcast", e);
                }
            }
        };

        IntentFilter filter = new IntentFilter(BROADCAST_INTENT);
        // NOT_EXPORTED keeps other apps from reaching this receiver; ContextCompat handles API
        // levels where the flag does not exist.
        ContextCompat.registerReceiver(getContext(), rec, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent intent) {
        super.handleOnActivityResult(requestCode, resultCode, intent);

        // Results for other request codes are left to the base class only.
        if (requestCode == VIDEOCALL_REQUEST_CODE) {
            // Emit close event
            JSObject ret = new JSObject();
            ret.put("type", CLOSE_EVENT);
            ret.put("data", new JSObject());
            notifyListeners(CLOSE_EVENT, ret);

            // Resolve saved call
            if (savedCall != null && savedCall.isKeptAlive()) {
                savedCall.resolve(ret);
                savedCall.setKeepAlive(false);
                // After this, broadcasts can no longer resolve anything until a new open.
                savedCall = null;
            }

            cleanupBroadcastReceiver();
            requestMainWebViewInsets();
        }
    }

    private void requestMainWebViewInsets() {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }

        // Inset application is queued on the web view's thread, and the bridge is checked again
        // because it may be gone when the runnable executes.
        getBridge().getWebView().post(() -> {
            if (getBridge() == null || getBridge().getWebView() == null) {
                return;
            }

            getBridge().getWebView().requestApplyInsets();
        });
    }

    private void cleanupBroadcastReceiver() {
        // Unregistering a receiver that is not registered throws; the error is only logged, and
        // rec is cleared either way.
        if (rec != null) {
            try {
                getContext().unregisterReceiver(rec);
            } catch (Exception e) {
                Log.d(LOG_TAG, "Receiver already unregistered");
            }
            rec = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unregistering on destroy keeps the receiver from outliving the plugin.
        cleanupBroadcastReceiver();
        super.handleOnDestroy();
    }
}
