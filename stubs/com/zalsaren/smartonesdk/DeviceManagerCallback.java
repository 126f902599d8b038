// Stand-in for the SmartOne spirometer's device SDK (com.zalsaren.smartonesdk): the callback and value
// types the app uses, with just the members the project's files call.
package com.zalsaren.smartonesdk;

public interface DeviceManagerCallback {
    void deviceDiscovered(DeviceInfo deviceInfo);
    void deviceConnected(Device device);
    void deviceDisconnected(Device device);
    void deviceConnectionFailed(DeviceInfo deviceInfo);
    void bluetoothLowEnergieIsNotSupported();
    void bluetoothIsPoweredOFF();
    void accessCoarseLocationPermissionRequired();
}
