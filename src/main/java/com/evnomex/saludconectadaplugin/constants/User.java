/*
 * Each constant carries a key string returned by getName and toString, which differs from the Java
 * constant name: DATOS_PERSONALES.toString() is "datosPersonales", while name() stays
 * "DATOS_PERSONALES".
 */
package com.evnomex.saludconectadaplugin.constants;

/**
 * Key of the user profile in the key-value store and the names of its parts that the device
 * services read.
 */
public enum User {

    USUARIO("USUARIO"),
    DATOS_PERSONALES("datosPersonales"),
    DATOS_MEDICOS("datosMedicos"),
    FECHA_NACIMIENTO("fechaNacimiento"),
    SEXO("sexo"),
    ETNIA("etnia");

    private final String name;

    User(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return this.getName();
    }
}
