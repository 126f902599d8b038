// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk.listeners;

import es.lifevit.sdk.LifevitSDKOximeterData;

public interface LifevitSDKOximeterListener {
    void oximeterDeviceOnProgressMeasurement(int oxy);

    void oximeterDeviceOnResult(LifevitSDKOximeterData data);
}
