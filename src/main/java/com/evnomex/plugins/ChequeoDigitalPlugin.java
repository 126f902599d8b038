/*
 * Launches a separate Android activity from JavaScript and streams events back to one long-lived
 * Cordova callback. An "open" call stores that callback, starts ChequeoDigitalActivity for a
 * result, registers a broadcast receiver limited to this app, and reports an "open" event. "event"
 * calls go out as broadcasts inside the app, and the receiver turns them back into callback
 * results. When the launched activity returns, a final "close" event is sent and the callback is
 * released, so nothing reaches JavaScript unless "open" came first.
 */
package com.evnomex.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.content.ContextCompat;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChequeoDigitalPlugin extends CordovaPlugin {
    private static final String OPEN_EVENT = "open";
    private static final String CLOSE_EVENT = "close";
    /**
     * The outgoing broadcast and the receiver's filter share this action, and BROADCAST_EVENT
     * names the extra that carries the JSON text; if either side changes alone, events are lost.
     */
    private static final String BROADCAST_INTENT = "BROADCAST_INTENT";
    private static final String BROADCAST_EVENT = "BROADCAST_EVENT";
    protected static final String LOG_TAG = "ChequeoDigitalPlugin";

    /**
     * Holds the callback from the latest "open" call, and every event result goes here; it is null
     * before the first open and after a close event.
     */
    private CallbackContext sharedCallback;
    private BroadcastReceiver rec;

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {

        // Every branch returns true, so Cordova never rejects an action, and an unknown action or
        // an "event" with an empty array gets no result.
        if (action.equals(OPEN_EVENT)) {
            // This is stored before open() so the "open" event reaches this call; a callback from
            // an earlier open is replaced and gets nothing more.
            this.sharedCallback = callbackContext;
            open(callbackContext);
        } else if (action.equals(CLOSE_EVENT)) {
            close(callbackContext);
        } else if (action.equals("event") && data.length() > 0) {
            try {
                // Only the first element is used, and it must be a JSON object; this call's own
                // callbackContext never answers, because the relayed event arrives on the shared
                // callback.
                sendBroadCastEvent(data.getJSONObject(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return true;
    }

    private void open(final CallbackContext callbackContext) {
        try {
            // The launch runs on a pool thread, so the receiver setup and the "open" event below
            // may finish before the activity appears.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    Intent intent = new Intent(cordova.getActivity(), ChequeoDigitalActivity.class);
                    cordova.startActivityForResult(ChequeoDigitalPlugin.this, intent, 0);
                    cordova.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            setupBroadcastReceiver();
            sendEvent(createEvent(OPEN_EVENT, null), true, PluginResult.Status.OK);
        } catch (Exception e) {
            LOG.d(LOG_TAG, "Error opening plugin: " + e.getMessage());
        }
    }


    private void close(final CallbackContext callbackContext) {
        try {
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    cordova.getActivity().finish();
                }
            });
            // OK is sent once the task is queued, so the error branch covers only failures while
            // scheduling, not failures inside finish().
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
        } catch (Exception e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, e.getMessage()));
        }
    }

    private void setupBroadcastReceiver() {
        // This guard keeps repeated open calls from registering a second receiver, which would
        // deliver each event twice.
        if (rec != null) {
            return;
        }
        // Relays broadcast events to the JavaScript callback, keeping it alive
        rec = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // It expects text such as {"type":"progress","data":{"step":2}}; if "type" is
                    // missing, or "data" is absent or not an object, the parse throws and the
                    // event is dropped.
                    JSONObject ev = new JSONObject(intent.getStringExtra(BROADCAST_EVENT));
                    String type = ev.getString("type");
                    JSONObject dataEvent = ev.getJSONObject("data");
                    JSONObject event = createEvent(type, dataEvent);
                    sendEvent(event, true, PluginResult.Status.OK);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BROADCAST_INTENT);
        // API 33 and later take the flag directly, and older versions use ContextCompat; both are
        // not-exported, so only broadcasts from this app arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            cordova.getActivity().registerReceiver(rec, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(cordova.getActivity(), rec, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    private void sendBroadCastEvent(JSONObject data){
        Intent intent = new Intent(BROADCAST_INTENT);
        intent.setPackage(cordova.getActivity().getPackageName());
        intent.putExtra(BROADCAST_EVENT, data.toString());
        cordova.getActivity().sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (rec != null) {
            cordova.getActivity().unregisterReceiver(rec);
            rec = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any request or result code ends the session: keepCallback false closes the JavaScript
        // callback and clears sharedCallback, so broadcasts are dropped until the next open.
        sendEvent(createEvent(CLOSE_EVENT, null), false, PluginResult.Status.OK);
    }

    private JSONObject createEvent(String type, JSONObject data) {
        JSONObject event = null;
        try {
            event = new JSONObject();
            event.put("type", type);
            // Android's org.json removes a key that is put with null, so createEvent("close",
            // null) yields {"type":"close"} with no data field.
            event.put("data", data);
        } catch (JSONException e) {
            LOG.d(LOG_TAG, "Error creating event");
        }
        return event;
    }

    private void sendEvent(JSONObject event, boolean keepCallback, PluginResult.Status status) {
        // When there is no event, or no open session, the event is discarded without any error.
        if (event != null && sharedCallback != null) {
            PluginResult result = new PluginResult(status, event);
            result.setKeepCallback(keepCallback);
            sharedCallback.sendPluginResult(result);
            if(!keepCallback){
                sharedCallback = null;
            }
        }
    }
}
