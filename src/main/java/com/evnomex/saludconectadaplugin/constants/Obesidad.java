/*
 * Its single constant DAO carries the store key, returned both by getValue and by toString, so the
 * constant can stand wherever that key string is expected.
 */
package com.evnomex.saludconectadaplugin.constants;

/**
 * Key under which the last Obesidad record is kept in the key-value store.
 */
public enum Obesidad {

    DAO("OBESIDAD");

    private final String value;

    Obesidad(String value) {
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
