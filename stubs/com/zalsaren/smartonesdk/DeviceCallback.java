// Stand-in for the SmartOne spirometer's device SDK (com.zalsaren.smartonesdk): the callback and value
// types the app uses, with just the members the project's files call.
package com.zalsaren.smartonesdk;

public interface DeviceCallback {
    void flowUpdated(Device device, float flow, int msCounter, boolean testPhase2);
    void resultsUpdated(Results results);
    void testRestarted(Device device);
    void testStarted(Device device);
    void testStopped(Device device);
    void softwareUpdateProgress(float progress, Device.UpdateStatus status, String errorMessage);
}
