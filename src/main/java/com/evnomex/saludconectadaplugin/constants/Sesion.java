/*
 * Lists session-related keys, with DAO holding "SESION", and resolves a key string back to its
 * constant.
 */
package com.evnomex.saludconectadaplugin.constants;

public enum Sesion {

    DAO("SESION"),
    AccesToken("access_token"),
    UsuarioId("usuarioId"),
    UsuarioLogin("usuarioLogin"),
    Password("password"),
    EndPoint("endPoint"),
    ClientBasic("clientBasic");

    public static final String PARAM_NAME = "sesion";
    private final String sesion;

    Sesion(String sesion) {
        this.sesion = sesion;
    }



    /**
     * Matches the value, not the constant name: "access_token" gives AccesToken, while
     * "AccesToken" returns null. Null input also returns null.
     */
    public static Sesion newsesionByString(String sesion) {
        for (Sesion r : Sesion.values()) {
            if (r.getValue().equalsIgnoreCase(sesion)) {
                return r;
            }
        }
        return null;
    }


    public String getValue() {
        return sesion;
    }

    @Override
    public String toString() {
        return this.getValue();
    }



}
