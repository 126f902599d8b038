// Stand-in for the Samsung Health data SDK's device (see HealthDataStore).
package com.samsung.android.sdk.healthdata;

public class HealthDevice {
    private final String model;
    private final String manufacturer;

    HealthDevice(String model, String manufacturer) {
        this.model = model;
        this.manufacturer = manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getManufacturer() {
        return manufacturer;
    }
}
