/*
 * Connects Cordova JavaScript calls to a FibriChecker camera measurement engine. execute routes
 * each action name to a method; initialise must run first, since it creates the event table, adds
 * a full-screen LinearLayout to the activity, builds the FibriChecker inside it and installs a
 * listener. Each listener callback is forwarded through sendEvent or sendEventWithoutData to the
 * CallbackContext that JavaScript registered under the same event name. startMeasurement,
 * stopMeasurement and updateConfiguration then act on the checker that initialise built.
 */
package com.melbevik.fibricheck_cordova_sdk;

import android.Manifest;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.melbevik.fibricheck.camerasdk.FibriChecker;
import com.melbevik.fibricheck.camerasdk.listeners.FibriListener;
import com.melbevik.fibricheck.camerasdk.measurement.MeasurementData;

import java.util.Hashtable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FibriCheckCordovaSDK extends CordovaPlugin {

    /**
     * Request code handed to cordova.requestPermission; it comes back in
     * onRequestPermissionsResult.
     */
    public static final int CAMERA_REQ_CODE = 0;
    /**
     * Android camera permission string, checked both when initialising and when starting a
     * measurement.
     */
    public static final String CAMERA = Manifest.permission.CAMERA;
    private static final String TAG = "FibriCheck-Cordova-SDK";
    /**
     * Full-screen container that initialise adds to the activity and hands to the FibriChecker
     * builder as its host view.
     */
    private LinearLayout linearLayout;
    private FibriChecker fibriChecker;
    private CallbackContext eventCallback;
    /**
     * Maps an event name such as "onHeartBeat" to the JavaScript callback registered for it. There
     * is one entry per name, so registering the same name again replaces the earlier callback.
     * Hashtable synchronizes each single call.
     */
    Hashtable<String, CallbackContext> callbacks;

    /**
     * Returns true for every recognised action and false otherwise, which Cordova reports to
     * JavaScript as an invalid action. Only updateConfiguration reads data, and a missing first
     * element makes getString throw out of this method.
     */
    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("initialise")) {
            this.initialise(callbackContext);
            return true;
        }
        if (action.equals("startMeasurement")) {
            this.startMeasurement(callbackContext);
            return true;
        }
        if (action.equals("stopMeasurement")) {
            this.stopMeasurement(callbackContext);
            return true;
        }
        if (action.equals("updateConfiguration")) {
            this.updateConfiguration(callbackContext, data.getString(0));
            return true;
        }
        //Handle all events
        if (action.matches("onSampleReady|onFingerDetected|onFingerRemoved|onCalibrationReady|onHeartBeat|onTimeRemaining|onMeasurementFinished|onMeasurementStart|onFingerDetectionTimeExpired|onPulseDetected|onPulseDetectionTimeExpired|onMovementDetected|onMeasurementProcessed|onMeasurementError")) {
            this.registerEventHandler(action, callbackContext);
            return true;
        }

        return false;
    }

    protected void getCameraPermission(int requestCode)
    {
        cordova.requestPermission(this, requestCode, CAMERA);

    }

    /**
     * Only logs. Permission is checked again when startMeasurement runs, so nothing here waits on
     * the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) throws JSONException
    {
        Log.i(TAG, "Return Permissions Result");

    }

    /**
     * Builds the view and the checker on the UI thread, so the callback is answered later from
     * that thread rather than before execute returns.
     */
    private void initialise(final CallbackContext callbackContext) {
        Context context = cordova.getContext();
        // Each call starts an empty table, so handlers registered before a repeated initialise are
        // no longer reached.
        this.callbacks = new Hashtable<>();
        // Inside the anonymous listener, this refers to the listener, so the plugin is captured
        // here to reach sendEvent.
        FibriCheckCordovaSDK self = this;
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    linearLayout = new LinearLayout(context);
                    // MATCH_PARENT in both directions makes the container fill the activity;
                    // addContentView places it over the existing content.
                    ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    linearLayout.setLayoutParams(new LinearLayout.LayoutParams(layoutParams.width, layoutParams.height));
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    cordova.getActivity().addContentView(linearLayout, linearLayout.getLayoutParams());

                    // The request is asynchronous; the checker is built without waiting, and
                    // starting is gated by the check in startMeasurement.
                    if (!cordova.hasPermission(CAMERA))
                    {
                        getCameraPermission(CAMERA_REQ_CODE);
                    }

                    fibriChecker = new FibriChecker.FibriBuilder(linearLayout.getContext(), linearLayout).build();
                    fibriChecker.setFibriListener(new FibriListener() {

                        @Override
                        public void onSampleReady(double ppg, double raw) {
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("ppg", ppg);
                                jsonObj.put("raw", raw);
                                // Sends a JSON string, for example {"ppg":0.5,"raw":120.0}.
                                // JSONObject.put throws for NaN or infinite doubles, and that case
                                // is caught, logged, and no event is sent.
                                self.sendEvent("onSampleReady", jsonObj.toString());
                            } catch (Exception ex) {
                                Log.e(TAG, ex.toString());
                            }
                        }

                        @Override
                        public void onFingerDetected() {
                            self.sendEventWithoutData("onFingerDetected");
                        }

                        @Override
                        public void onFingerRemoved(double y, double v, double stdDev) {
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("y", y);
                                jsonObj.put("v", v);
                                jsonObj.put("stdDev", stdDev);
                                // Same pattern as onSampleReady with three fields; a NaN value
                                // throws JSONException and the event is dropped after logging.
                                self.sendEvent("onFingerRemoved", jsonObj.toString());
                            } catch (JSONException ex) {
                                Log.e(TAG, ex.toString());
                            }
                        }

                        @Override
                        public void onCalibrationReady() {
                            self.sendEventWithoutData("onCalibrationReady");
                        }

                        @Override
                        public void onHeartBeat(int heartBeat) {
                            // The count goes out as a bare string, for example "72", not as a JSON
                            // object.
                            self.sendEvent("onHeartBeat", Integer.toString(heartBeat));
                        }

                        @Override
                        public void onTimeRemaining(int timeRemaining) {
                            self.sendEvent("onTimeRemaining", Integer.toString(timeRemaining));
                        }

                        @Override
                        public void onMeasurementFinished() {
                            self.sendEventWithoutData("onMeasurementFinished");
                        }

                        @Override
                        public void onMeasurementStart() {
                            self.sendEventWithoutData("onMeasurementStart");
                        }

                        @Override
                        public void onFingerDetectionTimeExpired() {
                            self.sendEventWithoutData("onFingerDetectionTimeExpired");
                        }

                        @Override
                        public void onPulseDetected() {
                            self.sendEventWithoutData("onPulseDetected");
                        }

                        @Override
                        public void onPulseDetectionTimeExpired() {
                            self.sendEventWithoutData("onPulseDetectionTimeExpired");
                        }

                        @Override
                        public void onMovementDetected() {
                            self.sendEventWithoutData("onMovementDetected");
                        }

                        @Override
                        public void onMeasurementProcessed(MeasurementData measurementData) {
                            try {
                                Log.i(TAG, "Processed FibriCheck Measurement");
                                Gson googleJson = new Gson();
                                // Gson turns the measurement's fields into JSON text, which is
                                // parsed again as a JSONObject. If Gson's output is not a JSON
                                // object, parsing throws, the exception is logged, and no event is
                                // sent.
                                String jsonOutput = new JSONObject(googleJson.toJson(measurementData)).toString();
                                self.sendEvent("onMeasurementProcessed", jsonOutput);
                            } catch (Exception ex) {
                                Log.e(TAG, ex.toString());
                            }
                        }

                        @Override
                        public void onMeasurementError(String data) {
                            try {
                                // The engine's error text is passed through unchanged as the
                                // payload.
                                self.sendEvent("onMeasurementError", data);
                            } catch (Exception ex) {
                                Log.e(TAG, ex.toString());
                            }
                        }
                    });
                    // Success is reported only after the listener is attached, so events can reach
                    // registered handlers from this point on.
                    callbackContext.success();
                } catch (Error ex) {
                    PluginResult r = new PluginResult(PluginResult.Status.ERROR);
                    r.setKeepCallback(true);
                    // Only Error throwables reach this branch, and JavaScript receives the Error's
                    // toString text.
                    callbackContext.error(ex.toString());
                }
            }
        });
    }

    /**
     * Sends status OK with no payload. Keep-callback leaves the JavaScript callback alive so the
     * same registration receives every later occurrence. Events with no registered handler are
     * dropped.
     */
    private void sendEventWithoutData(String event) {
        if (this.callbacks.containsKey(event)) {
            CallbackContext context = this.callbacks.get(event);
            PluginResult r = new PluginResult(PluginResult.Status.OK);
            r.setKeepCallback(true);
            context.sendPluginResult(r);
        }
    }

    private void sendEvent(String event, String jsonData) {
        if (this.callbacks.containsKey(event)) {
            CallbackContext context = this.callbacks.get(event);
            // The payload travels as a string, so JavaScript must parse it when it holds JSON.
            PluginResult r = new PluginResult(PluginResult.Status.OK, jsonData);
            r.setKeepCallback(true);
            context.sendPluginResult(r);
        }
    }

    /**
     * Stores the callback without replying; the first reply comes when the event first fires.
     */
    private void registerEventHandler(String event, CallbackContext context) {
        this.callbacks.put(event, context);
    }

    /**
     * Permission is checked on the calling thread before anything is queued, so a missing
     * permission fails right away with the code string as spelled. The start itself runs on the UI
     * thread, and any exception there is reported as "Err".
     */
    private void startMeasurement(final CallbackContext callbackContext) {

        if (!cordova.hasPermission(CAMERA))
        {
            callbackContext.error("NO_CAMERA_PERMISSON");
            return;
        }

        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    fibriChecker.start();
                    callbackContext.success();
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                    callbackContext.error("Err");
                }
            }
        });

    }

    /**
     * Runs on the calling thread and reports success as soon as stop returns.
     */
    private void stopMeasurement(CallbackContext callbackContext) {
        fibriChecker.stop();
        callbackContext.success();
    }

    /**
     * Only keys present in the JSON change the checker's fields; absent keys keep their current
     * values. Fields are written one at a time, so a bad value stops the update partway. For
     * {"sampleTime":60.7,"flashEnabled":"yes"}, getInt stores 60, then getBoolean rejects "yes",
     * and an error is returned while sampleTime stays changed.
     */
    private void updateConfiguration(CallbackContext callbackContext, String configString) {
        try {
            JSONObject config = new JSONObject(configString);
            if (config.has("sampleTime")) {
                fibriChecker.sampleTime = config.getInt("sampleTime");
            }
            if (config.has("flashEnabled")) {
                fibriChecker.flashEnabled = config.getBoolean("flashEnabled");
            }
            if (config.has("gravEnabled")) {
                fibriChecker.gravEnabled = config.getBoolean("gravEnabled");
            }
            if (config.has("gyroEnabled")) {
                fibriChecker.gyroEnabled = config.getBoolean("gyroEnabled");
            }
            if (config.has("accEnabled")) {
                fibriChecker.accEnabled = config.getBoolean("accEnabled");
            }
            if (config.has("rotationEnabled")) {
                fibriChecker.rotationEnabled = config.getBoolean("rotationEnabled");
            }
            if (config.has("movementDetectionEnabled")) {
                fibriChecker.movementDetectionEnabled = config.getBoolean("movementDetectionEnabled");
            }
            if (config.has("fingerDetectionExpiryTime")) {
                fibriChecker.fingerDetectionExpiryTime = config.getInt("fingerDetectionExpiryTime");
            }
            if (config.has("pulseDetectionExpiryTime")) {
                fibriChecker.pulseDetectionExpiryTime = config.getInt("pulseDetectionExpiryTime");
            }
            if (config.has("waitForStartRecordingSignal")) {
                fibriChecker.waitForStartRecordingSignal = config.getBoolean("waitForStartRecordingSignal");
            }

            callbackContext.success();
        } catch (final JSONException ex) {
            // JavaScript receives the JSONException text, which names the failing key or the parse
            // problem.
            callbackContext.error(ex.toString());
        }
    }
}
