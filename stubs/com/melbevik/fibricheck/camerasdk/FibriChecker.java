// Stand-in for the FibriCheck camera SDK's FibriChecker, which measures the heart rhythm with the phone's
// camera and flash (a device path that can't run here). It keeps the settings the plug-in sets and passes
// on the events a run delivers with deliver(...) to the listener of the started checker; the processed
// measurement is made from the samples and heart beats delivered since start().
package com.melbevik.fibricheck.camerasdk;

import android.content.Context;
import android.view.ViewGroup;

import com.melbevik.fibricheck.camerasdk.listeners.FibriListener;
import com.melbevik.fibricheck.camerasdk.measurement.MeasurementData;

import org.json.JSONArray;
import org.json.JSONException;

public class FibriChecker {

    private static FibriChecker started;

    public int sampleTime = 60;
    public boolean flashEnabled = true;
    public boolean gravEnabled = true;
    public boolean gyroEnabled = true;
    public boolean accEnabled = true;
    public boolean rotationEnabled = true;
    public boolean movementDetectionEnabled = true;
    public int fingerDetectionExpiryTime = 10000;
    public int pulseDetectionExpiryTime = 10000;
    public boolean waitForStartRecordingSignal = false;

    private FibriListener listener;
    private MeasurementData data;

    public void setFibriListener(FibriListener listener) {
        this.listener = listener;
    }

    public void start() {
        data = new MeasurementData();
        data.measurementTimestamp = System.currentTimeMillis();
        data.sampleTime = sampleTime;
        data.flashEnabled = flashEnabled;
        started = this;
    }

    public void stop() {
        if (started == this) {
            started = null;
        }
    }

    /**
     * Delivers one event of the camera measurement to the started checker's listener: the event's
     * name followed by its values, e.g. ["onHeartBeat", 72], ["onSampleReady", 0.5, 118]. For
     * "onMeasurementProcessed" the measurement is made from what was delivered since start().
     * Returns false when no checker is started.
     */
    public static boolean deliver(JSONArray event) throws JSONException {
        FibriChecker checker = started;
        if (checker == null || checker.listener == null) {
            return false;
        }
        FibriListener l = checker.listener;
        MeasurementData m = checker.data;
        switch (event.getString(0)) {
            case "onSampleReady":
                m.ppg.add(event.getDouble(1));
                m.raw.add(event.getDouble(2));
                l.onSampleReady(event.getDouble(1), event.getDouble(2));
                break;
            case "onFingerDetected": l.onFingerDetected(); break;
            case "onFingerRemoved": l.onFingerRemoved(event.getDouble(1), event.getDouble(2), event.getDouble(3)); break;
            case "onCalibrationReady": l.onCalibrationReady(); break;
            case "onHeartBeat":
                m.heartBeats.add(event.getInt(1));
                l.onHeartBeat(event.getInt(1));
                break;
            case "onTimeRemaining": l.onTimeRemaining(event.getInt(1)); break;
            case "onMeasurementFinished": l.onMeasurementFinished(); break;
            case "onMeasurementStart": l.onMeasurementStart(); break;
            case "onFingerDetectionTimeExpired": l.onFingerDetectionTimeExpired(); break;
            case "onPulseDetected": l.onPulseDetected(); break;
            case "onPulseDetectionTimeExpired": l.onPulseDetectionTimeExpired(); break;
            case "onMovementDetected": l.onMovementDetected(); break;
            case "onMeasurementProcessed":
                int sum = 0;
                for (int beat : m.heartBeats) {
                    sum += beat;
                }
                m.heartrate = m.heartBeats.isEmpty() ? 0 : Math.round((float) sum / m.heartBeats.size());
                l.onMeasurementProcessed(m);
                break;
            case "onMeasurementError": l.onMeasurementError(event.getString(1)); break;
            default:
                throw new JSONException("unknown event " + event.getString(0));
        }
        return true;
    }

    public static class FibriBuilder {

        public FibriBuilder(Context context, ViewGroup preview) {
        }

        public FibriChecker build() {
            return new FibriChecker();
        }
    }
}
