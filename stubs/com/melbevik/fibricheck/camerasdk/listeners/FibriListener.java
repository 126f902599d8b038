// Stand-in for the FibriCheck camera SDK's FibriListener: the events of a camera heart-rhythm measurement.
package com.melbevik.fibricheck.camerasdk.listeners;

import com.melbevik.fibricheck.camerasdk.measurement.MeasurementData;

public interface FibriListener {
    void onSampleReady(double ppg, double raw);

    void onFingerDetected();

    void onFingerRemoved(double y, double v, double stdDev);

    void onCalibrationReady();

    void onHeartBeat(int heartBeat);

    void onTimeRemaining(int timeRemaining);

    void onMeasurementFinished();

    void onMeasurementStart();

    void onFingerDetectionTimeExpired();

    void onPulseDetected();

    void onPulseDetectionTimeExpired();

    void onMovementDetected();

    void onMeasurementProcessed(MeasurementData measurementData);

    void onMeasurementError(String data);
}
