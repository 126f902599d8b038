// Stand-in for the SmartOne spirometer's device SDK (com.zalsaren.smartonesdk): the BLE manager that
// finds, connects and talks to the spirometer. There is no spirometer here, so a run (a test or the
// start example) plays the device through the three "device..." methods at the end: it advertises,
// accepts the connection the app asked for, and sends the notification frames that Parser reads.
package com.zalsaren.smartonesdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

public class DeviceManager {

    private static final String TAG = "SmartOneDeviceManager";

    public enum Command {
        cod_START_TEST,
        cod_STOP_TEST
    }

    private static DeviceManager instance;

    private DeviceManagerCallback deviceManagerCallback;
    private boolean scanning;
    // the spirometer in range (advertising), the one the app asked to connect and the connected one
    private DeviceInfo advertising;
    private DeviceInfo connecting;
    private volatile Device connected;

    public static synchronized DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public void setDeviceManagerCallback(DeviceManagerCallback deviceManagerCallback) {
        this.deviceManagerCallback = deviceManagerCallback;
    }

    /** Scans until a spirometer advertises; one already in range is reported at once. */
    public void startDiscovery(Context context) {
        if (!bluetoothReady(context)) {
            return;
        }
        DeviceInfo inRange;
        synchronized (this) {
            scanning = true;
            inRange = advertising;
        }
        if (inRange != null) {
            deviceAdvertising(inRange);
        }
    }

    /** Asks for a connection; it completes when the device accepts it (deviceAcceptsConnection). */
    public void connect(Context context, DeviceInfo deviceInfo) {
        Log.d(TAG, "connect " + (deviceInfo == null ? null : deviceInfo.getAddress()));
        if (!bluetoothReady(context)) {
            return;
        }
        synchronized (this) {
            scanning = false;
            connecting = deviceInfo;
        }
    }

    /** The phone's Bluetooth: missing or switched off is reported to the app. */
    private boolean bluetoothReady(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (adapter == null) {
            deviceManagerCallback.bluetoothLowEnergieIsNotSupported();
            return false;
        }
        if (!adapter.isEnabled()) {
            deviceManagerCallback.bluetoothIsPoweredOFF();
            return false;
        }
        return true;
    }

    public void disconnect() {
        Device device;
        synchronized (this) {
            scanning = false;
            connecting = null;
            device = connected;
            connected = null;
        }
        if (device != null) {
            deviceManagerCallback.deviceDisconnected(device);
        }
    }

    public synchronized void sendCommand(Command command, byte arg1, byte arg2) {
        // the device answers a command with its notification frames (test started, flow, results, stopped)
        Log.d(TAG, "sendCommand " + command + " " + arg1 + " " + arg2 + (connected == null ? " (not connected)" : ""));
    }

    public void readBatteryCharacteristic() {
        // a battery reading is not part of what a run delivers: Device.getBatteryLevel gives 0
    }

    public void startSoftwareUpdateProcedure(byte[] data) {
        // no firmware update runs against the stand-in
    }

    // ------------------------------------------------
    // What the spirometer does, delivered by a run
    // ------------------------------------------------

    /** The spirometer advertises: reported as discovered while the app scans, kept in range otherwise. */
    public void deviceAdvertising(DeviceInfo deviceInfo) {
        boolean report;
        synchronized (this) {
            advertising = deviceInfo;
            report = scanning;
            scanning = false;
        }
        if (report) {
            deviceManagerCallback.deviceDiscovered(deviceInfo);
        }
    }

    /** The spirometer accepts the connection the app asked for; false when none was asked. */
    public boolean deviceAcceptsConnection(int volumeStep, String softwareVersion, String bluetoothVersion) {
        Device device;
        synchronized (this) {
            if (connecting == null) {
                return false;
            }
            device = new Device(connecting, volumeStep, softwareVersion, bluetoothVersion);
            connecting = null;
            connected = device;
        }
        deviceManagerCallback.deviceConnected(device);
        return true;
    }

    /** A notification frame from the connected spirometer; false when nothing is connected. */
    public boolean deviceNotifies(byte[] frame) {
        Device device = connected;
        if (device == null) {
            return false;
        }
        Parser.parseData(device, frame);
        return true;
    }
}
