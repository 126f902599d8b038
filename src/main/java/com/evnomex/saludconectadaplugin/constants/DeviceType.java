/*
 * Lists device categories, each with a lowercase string value, and converts between the enum and
 * that string.
 */
package com.evnomex.saludconectadaplugin.constants;

public enum DeviceType {

    OXIMETRO("oximetro"),
    TENSIOMETRO("tensiometro"),
    PULSIMETRO("pulsimetro"),
    BASCULA("bascula"),
    ESPIROMETRO("espirometro"),
    TERMOMETRO("termometro");

    private String deviceType;

    DeviceType(String deviceType) {
        this.deviceType = deviceType;
    }


    /**
     * Matches the value case-insensitively, so "Bascula" gives BASCULA; unknown or null input
     * returns null rather than throwing.
     */
    public static DeviceType newDeviceTypeByString(String deviceType) {
        for (DeviceType d : DeviceType.values()) {
            if (d.deviceType.equalsIgnoreCase(deviceType)) {
                return d;
            }
        }
        return null;
    }


    public String getValue() {
        return deviceType;
    }

    @Override
    public String toString() {
        return this.getValue();
    }
}
