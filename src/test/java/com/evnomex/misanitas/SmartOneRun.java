/*
 * Runs one smartone step from the start example's JSON: switches the phone's Bluetooth adapter, or
 * plays a spirometer toward the app through the DeviceManager instance for the application. An
 * accept step keeps trying until the app has asked for a connection, settling the page between
 * tries. A frame step parses its hex text into bytes and delivers them as one notification.
 * Unknown step names do nothing.
 */
package com.evnomex.misanitas;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zalsaren.smartonesdk.DeviceInfo;
import com.zalsaren.smartonesdk.DeviceManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example's part for the SmartOne spirometer: switches the phone's Bluetooth and plays the
 * spirometer through the SDK stand-in. Steps: {"smartone": "bluetooth", "on": false},
 * {"smartone": "advertise", "address", "serial", "name"}, {"smartone": "accept", "volumeStep",
 * "software", "bluetooth"} (waits for the app to ask for the connection) and
 * {"smartone": "frame", "hex": "00 05 ..."} (an 18-byte notification frame).
 */
class SmartOneRun {

    static void step(Page page, JSONObject call) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceManager spirometer = DeviceManager.getInstance(app);
        switch (call.getString("smartone")) {
            case "bluetooth":
                // Sets the adapter's enabled state directly on its shadow, with no user dialog.
                shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(call.getBoolean("on"));
                break;
            case "advertise":
                // Only address, serial and name come from the step; the other two constructor
                // values are fixed.
                spirometer.deviceAdvertising(new DeviceInfo(call.getString("address"), "Smartone", "4",
                        call.getString("serial"), call.getString("name")));
                break;
            case "accept":
                // Gives up after 10 seconds of wall-clock time and prints a note instead of
                // failing the run. Each try settles the page and then sleeps 100 ms.
                long end = System.currentTimeMillis() + 10000;
                while (!spirometer.deviceAcceptsConnection(call.getInt("volumeStep"), call.getString("software"), call.getString("bluetooth"))) {
                    if (System.currentTimeMillis() > end) {
                        System.out.println("no connection was asked for");
                        break;
                    }
                    page.settle();
                    Thread.sleep(100);
                }
                break;
            case "frame":
                // Splits on any whitespace, so "00 05 ff" becomes 0x00, 0x05 and 0xff. The cast
                // wraps ff to -1, and a token that is not hex throws NumberFormatException.
                String[] hex = call.getString("hex").trim().split("\\s+");
                byte[] frame = new byte[hex.length];
                for (int i = 0; i < hex.length; i++) {
                    frame[i] = (byte) Integer.parseInt(hex[i], 16);
                }
                // A false answer is only printed, and the run goes on.
                if (!spirometer.deviceNotifies(frame)) {
                    System.out.println("no spirometer connected");
                }
                break;
        }
    }
}
