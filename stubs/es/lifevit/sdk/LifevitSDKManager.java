// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
// The devices themselves can't be had here: the manager keeps the listeners and the connection state that
// the services set; what a device would send is handed to those listeners by a run through supply().
package es.lifevit.sdk;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import es.lifevit.sdk.bracelet.LifevitSDKAt500HrAlarmTime;
import es.lifevit.sdk.bracelet.LifevitSDKHeartbeatData;
import es.lifevit.sdk.bracelet.LifevitSDKStepData;
import es.lifevit.sdk.listeners.LifevitSDKBraceletListener;
import es.lifevit.sdk.listeners.LifevitSDKDeviceListener;
import es.lifevit.sdk.listeners.LifevitSDKHeartListener;
import es.lifevit.sdk.listeners.LifevitSDKOximeterListener;
import es.lifevit.sdk.listeners.LifevitSDKWeightScaleListener;
import es.lifevit.sdk.weightscale.LifevitSDKWeightScaleData;

public class LifevitSDKManager {

    public final List<LifevitSDKDeviceListener> deviceListeners = new ArrayList<>();
    public LifevitSDKHeartListener heartListener;
    public LifevitSDKOximeterListener oximeterListener;
    public LifevitSDKWeightScaleListener weightScaleListener;
    public LifevitSDKBraceletListener braceletListener;
    public final Map<Integer, String> connectingTo = new HashMap<>();
    public final Map<Integer, String> connected = new HashMap<>();
    public final List<LifevitSDKAt500HrAlarmTime> braceletAlarms = new ArrayList<>();
    public boolean braceletActivity;
    private JSONObject braceletHistory;
    private static LifevitSDKManager last;

    public LifevitSDKManager(Context context) {
        last = this;
    }

    /**
     * What the devices would send, for the manager the app created last, e.g.
     * {"device": 0, "status": 2, "mac": "AA:BB:CC:DD:EE:FF"} (a connection change: 1 connecting, 2 connected, -1 lost),
     * {"device": 0, "error": 3}, {"heart": {"systolic": 135, "diastolic": 85, "pulse": 70}}, {"battery": 80},
     * {"oximeter": {"spo2": 97, "lpm": 72, "pi": 4}}, {"scale": {"type": 0, "weight": 70.5, "fatPercentage": 20, ...}} (a new weighing starts with its
     * "type", the scale's detection; the values alone repeat the last weighing's callback),
     * {"steps": {"steps": 1200, "calories": 50.5, "distance": 0.9}}, {"heartRate": 75} and
     * {"history": {"steps": [{"date": millis, "steps": .., "calories": .., "distance": ..}], "heart": [{"date": millis, "heartRate": ..}]}},
     * which the bracelet hands over when the app asks for its history.
     */
    public static void supply(JSONObject data) throws JSONException {
        // Throws NullPointerException when no manager has been created yet, since last is then
        // null.
        last.deliver(data);
    }

    private void deliver(JSONObject data) throws JSONException {
        int device = data.optInt("device", -1);
        if (data.has("status")) {
            int status = data.getInt("status");
            if (status == 2) {
                connected.put(device, data.optString("mac", ""));
            } else if (status == -1) {
                connected.remove(device);
            }
            // A copy is walked so that a listener may add or remove device listeners from inside
            // its callback.
            for (LifevitSDKDeviceListener listener : new ArrayList<>(deviceListeners)) {
                listener.deviceOnConnectionChanged(device, status);
            }
        }
        if (data.has("error")) {
            for (LifevitSDKDeviceListener listener : new ArrayList<>(deviceListeners)) {
                listener.deviceOnConnectionError(device, data.getInt("error"));
            }
        }
        JSONObject heart = data.optJSONObject("heart");
        if (heart != null && heartListener != null) {
            heartListener.heartDeviceOnResult(new LifevitSDKHeartData(heart.getInt("systolic"),
                    heart.getInt("diastolic"), heart.getDouble("pulse")));
        }
        if (data.has("battery") && heartListener != null) {
            heartListener.heartDeviceOnBatteryResult(data.getInt("battery"));
        }
        JSONObject oxy = data.optJSONObject("oximeter");
        if (oxy != null && oximeterListener != null) {
            oximeterListener.oximeterDeviceOnResult(new LifevitSDKOximeterData(oxy.getInt("spo2"), oxy.getInt("lpm"), oxy.getInt("pi")));
        }
        JSONObject scale = data.optJSONObject("scale");
        if (scale != null && weightScaleListener != null) {
            LifevitSDKWeightScaleData weighing = new LifevitSDKWeightScaleData();
            // Each public field of the weighing takes the scale key of its own name, or 0 when the
            // key is absent.
            for (java.lang.reflect.Field field : LifevitSDKWeightScaleData.class.getFields()) {
                try {
                    field.setDouble(weighing, scale.optDouble(field.getName(), 0));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            if (scale.has("type")) {
                weightScaleListener.onScaleTypeDetected(scale.getInt("type"));
            }
            weightScaleListener.onScaleMeasurementAllValues(weighing);
        }
        JSONObject steps = data.optJSONObject("steps");
        if (steps != null && braceletListener != null) {
            braceletListener.braceletCurrentStepsReceived(stepData(steps));
        }
        if (data.has("heartRate") && braceletListener != null) {
            braceletListener.braceletHeartDataReceived(data.getInt("heartRate"));
        }
        if (data.has("history")) {
            braceletHistory = data.getJSONObject("history");
        }
    }

    private static LifevitSDKStepData stepData(JSONObject steps) throws JSONException {
        return new LifevitSDKStepData(new Date(steps.optLong("date", System.currentTimeMillis())), steps.getInt("steps"),
                (float) steps.getDouble("calories"), (float) steps.getDouble("distance"));
    }

    public void addDeviceListener(LifevitSDKDeviceListener listener) {
        deviceListeners.add(listener);
    }

    public void removeDeviceListener(LifevitSDKDeviceListener listener) {
        deviceListeners.remove(listener);
    }

    public void setHeartListener(LifevitSDKHeartListener listener) {
        heartListener = listener;
    }

    public void setOximeterListener(LifevitSDKOximeterListener listener) {
        oximeterListener = listener;
    }

    public void setWeightScaleListener(LifevitSDKWeightScaleListener listener) {
        weightScaleListener = listener;
    }

    public void setBraceletListener(LifevitSDKBraceletListener listener) {
        braceletListener = listener;
    }

    /**
     * Both overloads only record the request: no scan or connection starts here, connections
     * change solely through supply(), and the entry stays in connectingTo after the device
     * connects.
     */
    public void connectDevice(int deviceType, long timeout) {
        connectingTo.put(deviceType, null);
    }

    public void connectDevice(int deviceType, long timeout, String macAddress) {
        connectingTo.put(deviceType, macAddress);
    }

    public void disconnectDevice(int deviceType) {
        connectingTo.remove(deviceType);
        connected.remove(deviceType);
    }

    public boolean isDeviceConnected(int deviceType) {
        return connected.containsKey(deviceType);
    }

    public String getDeviceAddress(int deviceType) {
        return connected.get(deviceType);
    }

    /**
     * Ignored here, like the bracelet settings below; the current-steps and heart-beat requests
     * send nothing back, as their answers come only through supply().
     */
    public void setUpWeightScale(int sex, int age, int height, int unit) {
    }

    /** The bracelet answers with the records it holds (those a run supplied), once. */
    public void getBraceletHistorySync() {
        if (braceletHistory == null || braceletListener == null) {
            return;
        }
        try {
            syncHistory();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void syncHistory() throws JSONException {
        JSONObject history = braceletHistory;
        // Cleared before the callbacks, so each supplied history is handed over at most once, even
        // when a listener calls getBraceletHistorySync again from inside a callback.
        braceletHistory = null;
        List<LifevitSDKStepData> steps = new ArrayList<>();
        JSONArray stepRecords = history.optJSONArray("steps");
        for (int i = 0; stepRecords != null && i < stepRecords.length(); i++) {
            steps.add(stepData(stepRecords.getJSONObject(i)));
        }
        List<LifevitSDKHeartbeatData> beats = new ArrayList<>();
        JSONArray heartRecords = history.optJSONArray("heart");
        for (int i = 0; heartRecords != null && i < heartRecords.length(); i++) {
            JSONObject beat = heartRecords.getJSONObject(i);
            beats.add(new LifevitSDKHeartbeatData(new Date(beat.getLong("date")), beat.getInt("heartRate")));
        }
        braceletListener.braceletSyncStepsReceived(steps);
        braceletListener.braceletSyncHeartReceived(beats);
    }

    public void getBraceletCurrentSteps() {
    }

    public void getBraceletHeartBeat() {
    }

    public void setBraceletActivity(boolean running) {
        braceletActivity = running;
    }

    public boolean isUserRunning() {
        return braceletActivity;
    }

    public void enableBraceletAntilost(boolean enable) {
    }

    public void setBraceletDistanceUnit(int unit) {
    }

    public void setBraceletUserWeight(int weight) {
    }

    public void setBraceletUserHeight(int height) {
    }

    public void setBraceletDate(Date date) {
    }

    /**
     * Alarms only accumulate in braceletAlarms; none is sent anywhere.
     */
    public void setBraceletAlarm(LifevitSDKAt500HrAlarmTime alarm) {
        braceletAlarms.add(alarm);
    }
}
