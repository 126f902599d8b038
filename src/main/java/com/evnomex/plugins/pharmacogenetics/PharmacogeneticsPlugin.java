/*
 * Runs a full-screen activity for the web layer and relays events both ways through an app-local
 * broadcast, so the page and the activity can talk while it is open. open starts the activity,
 * registers the receiver and resolves an "open" event on a call it keeps alive. sendEvent and
 * close broadcast a JSON string holding a type and data. The receiver passes each broadcast to
 * listeners and to the saved call. When the activity returns, a "close" event is emitted, the
 * saved call is released and the receiver is unregistered; handleOnDestroy also unregisters it.
 */
package com.evnomex.plugins.pharmacogenetics;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "Pharmacogenetics", requestCodes = {10004})
public class PharmacogeneticsPlugin extends Plugin {

    private static final String LOG_TAG = "PharmacogeneticsPlugin";
    private static final String BROADCAST_INTENT = "PHARMACOGENETICS_BROADCAST_INTENT";
    private static final String BROADCAST_EVENT = "PHARMACOGENETICS_BROADCAST_EVENT";
    
    // Eventos
    private static final String OPEN_EVENT = "open";
    private static final String CLOSE_EVENT = "close";
    private static final String DATA_LISTENER_EVENT = "data_listener";
    
    // Must match the value in the annotation's requestCodes, or handleOnActivityResult will not
    // recognise the activity's return.
    private static final int PHARMACOGENETICS_REQUEST_CODE = 10004;
    
    // The kept-alive call from open, resolved once per relayed broadcast and once more on close;
    // it is null before open and after the activity returns.
    private PluginCall savedCall;
    // Null whenever no receiver is registered; setupBroadcastReceiver and cleanupBroadcastReceiver
    // both rely on this.
    private BroadcastReceiver rec;

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void open(PluginCall call) {
        // Keeping the call alive lets it be resolved again for each later event instead of only
        // once.
        call.setKeepAlive(true);
        savedCall = call;
        
        try {
            JSObject data = call.getData();
            
            Intent intent = new Intent(getContext(), PharmacogeneticsActivity.class);
            
            // Pasar parámetros si existen
            if (data != null) {
                intent.putExtra("pharmacogenetics_params", data.toString());
            }
            
            startActivityForResult(call, intent, PHARMACOGENETICS_REQUEST_CODE);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            
            // If a receiver is still registered from an earlier open, this does nothing and the
            // old receiver stays in use.
            setupBroadcastReceiver();
            
            // Enviar evento abierto
            JSObject result = new JSObject();
            result.put("type", OPEN_EVENT);
            result.put("data", new JSObject());
            
            notifyListeners(OPEN_EVENT, result);
            // The first resolve does not end the call, because it was kept alive above.
            call.resolve(result);
            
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
                // Resolves right away without waiting for the activity to finish; the close event
                // itself arrives through handleOnActivityResult.
                activity.runOnUiThread(() -> {
                    Intent intent = new Intent(BROADCAST_INTENT);
                    intent.setPackage(getContext().getPackageName());
                    intent.putExtra(BROADCAST_EVENT, "{\"type\":\"" + CLOSE_EVENT + "\",\"data\":{}}");
                    getContext().sendBroadcast(intent);
                });
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Error closing plugin", e);
        }
    }

    @PluginMethod
    public void sendEvent(PluginCall call) {
        try {
            JSObject data = call.getObject("data");
            // The type defaults to "data_listener"; for example {data:{a:1}} is broadcast as
            // {"type":"data_listener","data":{"a":1}}.
            String eventType = call.getString("type", DATA_LISTENER_EVENT);

            JSONObject json = new JSONObject();
            json.put("type", eventType);
            json.put("data", data != null ? new JSONObject(data.toString()) : new JSONObject());

            Intent intent = new Intent(BROADCAST_INTENT);
            // Restricting the intent to this package also delivers it to this plugin's own
            // receiver, so the event is echoed to listeners while the activity is open.
            intent.setPackage(getContext().getPackageName());
            intent.putExtra(BROADCAST_EVENT, json.toString());
            getContext().sendBroadcast(intent);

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
                    // A payload without "type" throws JSONException, so the event is logged and
                    // dropped.
                    JSONObject event = new JSONObject(intent.getStringExtra(BROADCAST_EVENT));
                    String eventType = event.getString("type");

                    JSObject result = new JSObject();
                    result.put("type", eventType);
                    if (event.has("data")) {
                        result.put("data", new JSObject(event.getJSONObject("data").toString()));
                    } else {
                        result.put("data", new JSObject());
                    }

                    // The event's type string is used as the listener name, so the web layer
                    // subscribes by type.
                    notifyListeners(eventType, result);

                    if (savedCall != null && savedCall.isKeptAlive()) {
                        savedCall.resolve(result);
                    }

                } catch (JSONException e) {
                    Log.e(LOG_TAG, "Error processing broadcast", e);
                }
            }
        };

        IntentFilter filter = new IntentFilter(BROADCAST_INTENT);
        // Not exported, so only broadcasts from inside this app reach the receiver.
        ContextCompat.registerReceiver(getContext(), rec, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);

        if (requestCode == PHARMACOGENETICS_REQUEST_CODE) {
            JSObject result = new JSObject();
            result.put("type", CLOSE_EVENT);
            result.put("data", new JSObject());

            notifyListeners(CLOSE_EVENT, result);

            // This is the last resolve, so keep-alive is then turned off and the reference is
            // dropped, ending the call.
            if (savedCall != null && savedCall.isKeptAlive()) {
                savedCall.resolve(result);
                savedCall.setKeepAlive(false);
                savedCall = null;
            }

            cleanupBroadcastReceiver();
            // Runs after the activity closes, when the main WebView may need to lay out its
            // content again.
            requestMainWebViewInsets();
        }
    }

    /**
     * Solicitar que se recalculen los insets de la WebView principal.
     */
    private void requestMainWebViewInsets() {
        if (getBridge() != null && getBridge().getWebView() != null) {
            // Posting waits for the view's message queue, and the bridge is checked again because
            // it may be gone by the time this runs.
            getBridge().getWebView().post(() -> {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().getWebView().requestApplyInsets();
                }
            });
        }
    }


    private void cleanupBroadcastReceiver() {
        if (rec != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered; the error is logged
                // and rec is cleared either way.
                getContext().unregisterReceiver(rec);
            } catch (Exception e) {
                Log.d(LOG_TAG, "Receiver already unregistered");
            }
            rec = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        cleanupBroadcastReceiver();
        super.handleOnDestroy();
    }
}
