/*
 * Its single constant DAO carries the store key, returned by getValue and also by toString, so the
 * constant can be concatenated or passed wherever the key string is expected.
 */
package com.evnomex.saludconectadaplugin.constants;

/**
 * Key under which the last ReproduccionAsistida record is kept in the key-value store.
 */
public enum ReproduccionAsistida {

    DAO("REPRODUCCIONASISTIDA");

    private final String value;

    ReproduccionAsistida(String value) {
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
