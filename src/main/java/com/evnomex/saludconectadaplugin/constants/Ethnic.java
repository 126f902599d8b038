/*
 * Maps ethnicity options to their camel-case string values and back.
 */
package com.evnomex.saludconectadaplugin.constants;

public enum Ethnic {

    CAUCASIAN("caucasian"),
    AFRICAN("africanAmerican"),
    NORTHEASTASIAN("northEastAsian"),
    SOUTHEASTASIAN("southEastAsian"),
    OTHER("other");

    private String ethnic;

    Ethnic(String ethnic) {
        this.ethnic = ethnic;
    }

    public String getValue() {
        return ethnic;
    }

    /**
     * Matches the value case-insensitively, e.g. "AFRICANAMERICAN" gives AFRICAN; no match or null
     * input returns null.
     */
    public static Ethnic newEthnicByString(String ethnic) {
        for (Ethnic e : Ethnic.values()) {
            if (e.ethnic.equalsIgnoreCase(ethnic)) {
                return e;
            }
        }
        return null;
    }
    @Override
    public String toString() {
        return ethnic;
    }
}
