/*
 * Plays the devices' side of Bluetooth LE under Robolectric. Calls go in order: on enables the
 * adapter and grants permissions, and bond pairs a device. The app then opens its GATT connection,
 * connect fills that latest connection with services and reports it connected, and send pushes
 * values through the app's own GATT callback. written reads back what the app wrote, and step maps
 * one JSON step onto these calls and prints what happened.
 */
package com.evnomex.misanitas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth LE devices' side for runs and tests: Robolectric's Bluetooth shadows are the phone's
 * stack; this turns it on, pairs devices, offers a device's GATT services to the connection the app
 * opened and delivers the bytes the device sends. Start example step: {"ble": "on"}, {"ble": "bond",
 * "name", "address"}, {"ble": "connect", "address", "services": {"180A": ["2A29"], ...}} or {"ble":
 * "notify", "address", "characteristic", "bytes": [...]} (16-bit ids or full UUIDs).
 */
public class BleHost {

    /**
     * Every helper goes through the application's BluetoothManager, so all of them see the same
     * shadowed adapter and the same devices.
     */
    public static BluetoothAdapter adapter() {
        Application app = RuntimeEnvironment.getApplication();
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Bluetooth is on and the user has allowed the app to scan and connect. */
    public static void on() {
        shadowOf(adapter()).setEnabled(true);
        // The permissions are granted to the whole application, so any later check for them
        // succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION");
    }

    /** A device paired with the phone. */
    public static BluetoothDevice bond(String name, String address) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Replaces the bonded set rather than adding to it, so only the last bonded device is
        // paired.
        shadowOf(adapter()).setBondedDevices(Collections.singleton(device));
        return device;
    }

    public static UUID uuid(String id) {
        // A four-character id is a 16-bit Bluetooth id expanded with the Bluetooth base UUID, e.g.
        // "180A" becomes 0000180A-0000-1000-8000-00805f9b34fb. Any other length must already be a
        // full UUID string, or fromString throws.
        return UUID.fromString(id.length() == 4 ? "0000" + id + "-0000-1000-8000-00805f9b34fb" : id);
    }

    /** The device offers its services ({service: [characteristics]}) on the app's last connection and connects. */
    public static BluetoothGatt connect(String address, JSONObject services) throws Exception {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Uses the last GATT the app opened on this device, so the app must have called
        // connectGatt first; with none, get(-1) throws.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // Every characteristic gets all four properties, so the app may read, write, subscribe to
        // or be indicated on any of them.
        int properties = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE;
        for (Iterator<String> ids = services.keys(); ids.hasNext(); ) {
            String id = ids.next();
            BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            JSONArray characteristics = services.getJSONArray(id);
            for (int i = 0; i < characteristics.length(); i++) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(characteristics.getString(i)),
                        properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                // Each characteristic carries a 2902 descriptor and an empty value, so the app can
                // write that descriptor and read the characteristic before any notification
                // arrives.
                characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
                characteristic.setValue(new byte[0]);
                service.addCharacteristic(characteristic);
            }
            shadowOf(gatt).addDiscoverableService(service);
        }
        // Services are registered before the connection is reported, so they are already there
        // when the app reacts to it.
        shadowOf(gatt).notifyConnection(address);
        return gatt;
    }

    /** A notification or indication the device sends on one of its characteristics; none reaches a connection the app ended. */
    public static boolean send(BluetoothGatt gatt, String characteristicId, int... bytes) {
        // Returns false rather than throwing, so a step can report that nothing was delivered and
        // go on.
        if (!shadowOf(gatt).isConnected()) {
            return false;
        }
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Each int is cast to a byte, so 0 to 255 and -128 to 127 both work; 255 and -1 send
            // the same byte.
            value[i] = (byte) bytes[i];
        }
        // The first service holding the characteristic wins. The app's own callback is invoked
        // directly on the calling thread.
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid(characteristicId));
            if (characteristic != null) {
                characteristic.setValue(value);
                shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
                return true;
            }
        }
        // An unknown characteristic means the step is wrong, not that a notification was lost, so
        // it throws.
        throw new IllegalArgumentException("no characteristic " + characteristicId);
    }

    /** What the app last wrote to the device (a characteristic or a descriptor). */
    public static byte[] written(BluetoothGatt gatt) {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /** A start example step. */
    public static void step(JSONObject call) throws Exception {
        String step = call.getString("ble");
        // A copy without the "ble" key is printed, so the echo shows only the step's arguments.
        JSONObject shown = new JSONObject(call.toString());
        shown.remove("ble");
        System.out.println("> ble " + step + " " + shown);
        BluetoothGatt gatt;
        byte[] before = null;
        if (step.equals("on")) {
            on();
            return;
        } else if (step.equals("bond")) {
            bond(call.getString("name"), call.getString("address"));
            return;
        } else if (step.equals("connect")) {
            gatt = connect(call.getString("address"), call.getJSONObject("services"));
        } else {
            // A notify step targets the device's latest GATT, as connect does. before records the
            // last written bytes, so only a write made during delivery is printed.
            List<BluetoothGatt> gatts = shadowOf(adapter().getRemoteDevice(call.getString("address"))).getBluetoothGatts();
            gatt = gatts.get(gatts.size() - 1);
            before = written(gatt);
            JSONArray bytes = call.getJSONArray("bytes");
            int[] value = new int[bytes.length()];
            for (int i = 0; i < value.length; i++) {
                value[i] = bytes.getInt(i);
            }
            if (!send(gatt, call.getString("characteristic"), value)) {
                System.out.println("ble: the device is not connected to the app: nothing delivered");
            }
        }
        // Compares array references. For connect, before is null, so any recorded write is
        // printed; for notify, output appears only if a new array was recorded.
        if (written(gatt) != before) {
            System.out.println("ble: the app wrote " + Arrays.toString(written(gatt)) + " to the device");
        }
    }
}
