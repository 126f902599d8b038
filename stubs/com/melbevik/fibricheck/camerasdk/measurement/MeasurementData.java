// Stand-in for the FibriCheck camera SDK's MeasurementData: a processed measurement, here made by the
// stand-in FibriChecker from the samples and heart beats delivered during the measurement.
package com.melbevik.fibricheck.camerasdk.measurement;

import java.util.ArrayList;
import java.util.List;

public class MeasurementData {
    public long measurementTimestamp;
    public int heartrate;
    public List<Double> ppg = new ArrayList<>();
    public List<Double> raw = new ArrayList<>();
    public List<Integer> heartBeats = new ArrayList<>();
    public int sampleTime;
    public boolean flashEnabled;
}
