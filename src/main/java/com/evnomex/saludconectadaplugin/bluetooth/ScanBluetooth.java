/*
 * Contract for Bluetooth handling: connect to a device given as a BluetoothDevice or as a MAC
 * string, disconnect, and supply a BLE ScanCallback.
 */
package com.evnomex.saludconectadaplugin.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;

public interface ScanBluetooth {

    void connectToDevice(BluetoothDevice device);

    void connectToDeviceByMac(String mac);

    void disconnectDevice();

    ScanCallback creaScanCallback();
}
