/*
 * Stores a paired device's names and identifiers as mutable strings. Identity is type plus
 * manufacturer only, so two records that differ in name, platform, MAC, UUID or extra still count
 * as the same device in equals, hashCode and any hash-based collection.
 */
package com.evnomex.saludconectadaplugin.vo;

import java.util.Locale;

/**
 * A paired device as kept in the key-value store. Two devices are the same device when type and
 * manufacturer match, ignoring case, as the lookups in DevicesDAOImpl do.
 */
public class Device {

    private String name;
    private String manufacturer;
    private String type;
    private String platform;
    private String mac;
    private String uuid;
    private String extra;

    public Device(String name, String manufacturer, String type, String platform) {
        this.name = name;
        this.manufacturer = manufacturer;
        this.type = type;
        this.platform = platform;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getManufacturer() { return manufacturer; }
    public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getPlatform() { return platform; }
    public void setPlatform(String platform) { this.platform = platform; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getExtra() { return extra; }
    public void setExtra(String extra) { this.extra = extra; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Device)) return false;
        Device other = (Device) o;
        // A null type or manufacturer makes the object unequal to every other instance, even an
        // identical copy, so only the same reference matches it. Example: type "Scale" with
        // manufacturer "Abc" equals type "SCALE" with manufacturer "abc".
        return type != null && type.equalsIgnoreCase(other.type)
                && manufacturer != null && manufacturer.equalsIgnoreCase(other.manufacturer);
    }

    @Override
    public int hashCode() {
        // Both parts are lowercased with Locale.ROOT before hashing, so records that are equal
        // ignoring case get the same hash whatever the device locale; a null part is hashed as the
        // text "null".
        return (String.valueOf(type) + "|" + String.valueOf(manufacturer)).toLowerCase(Locale.ROOT).hashCode();
    }

    @Override
    public String toString() {
        return "Device{name='" + name + "', manufacturer='" + manufacturer + "', type='" + type
                + "', platform='" + platform + "', mac='" + mac + "', uuid='" + uuid + "', extra='" + extra + "'}";
    }
}
