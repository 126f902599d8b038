// Stand-in for the SmartOne spirometer's device SDK (com.zalsaren.smartonesdk): the callback and value
// types the app uses, with just the members the project's files call.
package com.zalsaren.smartonesdk;

public class DeviceInfo {

    private final String address;
    private final String manufacturer;
    private final String model;
    private final String serialNumber;
    private final String advertisementDataName;

    public DeviceInfo(String address, String manufacturer, String model, String serialNumber, String advertisementDataName) {
        this.address = address;
        this.manufacturer = manufacturer;
        this.model = model;
        this.serialNumber = serialNumber;
        this.advertisementDataName = advertisementDataName;
    }

    public String getAddress() {
        return address;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getAdvertisementDataName() {
        return advertisementDataName;
    }
}
