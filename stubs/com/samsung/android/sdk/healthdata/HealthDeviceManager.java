// Stand-in for the Samsung Health data SDK's device manager (see HealthDataStore): the devices are
// the phone itself and those supplied under "devices".
package com.samsung.android.sdk.healthdata;

import android.os.Build;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HealthDeviceManager {

    public HealthDeviceManager(HealthDataStore store) {
    }

    public HealthDevice getLocalDevice() {
        return new HealthDevice(Build.MODEL, Build.MANUFACTURER);
    }

    /** Null for a device the app doesn't know. */
    public HealthDevice getDeviceByUuid(String uuid) {
        JSONObject devices = HealthDataStore.host.optJSONObject("devices");
        JSONObject device = devices == null ? null : devices.optJSONObject(uuid);
        return device == null ? null : new HealthDevice(device.optString("model"), device.optString("manufacturer"));
    }

    public List<HealthDevice> getAllDevices() {
        List<HealthDevice> all = new ArrayList<>();
        all.add(getLocalDevice());
        JSONObject devices = HealthDataStore.host.optJSONObject("devices");
        for (Iterator<String> it = devices == null ? null : devices.keys(); it != null && it.hasNext(); ) {
            all.add(getDeviceByUuid(it.next()));
        }
        return all;
    }
}
