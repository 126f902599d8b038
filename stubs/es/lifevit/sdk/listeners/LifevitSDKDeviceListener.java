// Stand-in for the Lifevit SDK (a vendor SDK for physical Bluetooth devices that no registry here serves):
// only the members the app calls.
package es.lifevit.sdk.listeners;

public interface LifevitSDKDeviceListener {
    void deviceOnConnectionError(int deviceType, int errorCode);

    void deviceOnConnectionChanged(int deviceType, int status);
}
