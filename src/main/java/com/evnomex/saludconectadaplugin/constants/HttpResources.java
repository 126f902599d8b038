/*
 * Holds resource path strings, each starting with a slash, returned unchanged by getValue and
 * toString; there is no reverse lookup.
 */
package com.evnomex.saludconectadaplugin.constants;

public enum HttpResources {

    DISPOSITIVOS("/Dispositivos"),
    MEDIDAS("/Medidas"),
    REPRODUCCION("/ReproduccionAsistida"),
    OBESIDAD("/Obesidad"),
    LOCALIZACIONES("/Localizaciones");


    private final String httpEndpoints;

    HttpResources(String httpEndpoints) {
        this.httpEndpoints = httpEndpoints;
    }

    public String getValue() {
        return httpEndpoints;
    }

    @Override
    public String toString() {
        return this.getValue();
    }


}
