/*
 * Holds string constants for device models and for the keys of device description fields, each
 * constant keeping one string read through getValue and toString.
 */
package com.evnomex.saludconectadaplugin.constants;

public enum Devices {

    SMARTONE("Smartone"),
    LIFEVIT("Lifevit"),
    M70C("M70C"),
    BPM200("BPM-200"),
    AT520HR("AT-520HR"),
    BL2000("BL-2000"),
    KRYOS("KRYOS"),
    SO("SO"),
    TEMPAL("Temppal"),
    MB01("STP-MB01-1"),
    OMRON("Omron"),
    HEM9210T("HEM-9210T"),
    AS97("AS97"),
    AS99("AS99"),
    FT95("FT95"),
    /**
     * From here on the values are field keys rather than models. Several model values above carry
     * hyphens or mixed case, e.g. BPM200 is "BPM-200", so callers compare through getValue().
     */
    DEVICES("DISPOSITIVOS"),
    NAME("nombre"),
    TYPE("tipo"),
    MANUFACTURER("fabricante"),
    PLATFORM("plataforma"),
    MAC("mac"),
    UUID("uuid"),
    EXTRA("extra");


    private String value;
    private String name;
    private String type;
    private String manufacturer;
    private String platform;
    private String mac;
    private String uuid;
    private String extra;

    Devices(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }


    @Override
    public String toString() {
        return this.getValue();
    }
}
