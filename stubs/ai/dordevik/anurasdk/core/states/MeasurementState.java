// Stand-in for the Anura SDK's measurement states (vendor SDK, not served).
package ai.dordevik.anurasdk.core.states;

public enum MeasurementState {
    Off, Locked, Idle, Extracting, Hold, ReadyToMeasure, Measuring, Analyzing, Complete, Failure
}
