// Stand-in for the SmartOne spirometer's device SDK (com.zalsaren.smartonesdk): compile-level only,
// with just the members the project's files call.
package com.zalsaren.smartonesdk;

import android.content.Context;

public class DeviceManager {

    public enum Command {
        cod_START_TEST,
        cod_STOP_TEST
    }

    private static DeviceManager instance;

    private DeviceManagerCallback deviceManagerCallback;

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public void setDeviceManagerCallback(DeviceManagerCallback deviceManagerCallback) {
        this.deviceManagerCallback = deviceManagerCallback;
    }

    public void startDiscovery(Context context) {
    }

    public void connect(Context context, DeviceInfo deviceInfo) {
    }

    public void disconnect() {
    }

    public void sendCommand(Command command, byte arg1, byte arg2) {
    }

    public void readBatteryCharacteristic() {
    }

    public void startSoftwareUpdateProcedure(byte[] data) {
    }
}
