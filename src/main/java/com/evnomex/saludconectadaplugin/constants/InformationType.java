/*
 * Names the kinds of spirometer information, each with a name that Broadcast uses to build keys
 * and an id used for lookup.
 */
package com.evnomex.saludconectadaplugin.constants;

public enum InformationType {


    /**
     * Both constants keep name equal to id. If they diverge, Broadcast keys follow name while
     * newInformationTypeByString matches id.
     */
    ACTUAL_PORCENTAJE("actual_porcentaje","actual_porcentaje"),
    MENSAJE_RESULTADO("mensaje_resultado","mensaje_resultado");

    private String name;
    private String id;

    InformationType(String name, String id) {
        this.name = name;
        this.id = id;
    }


    public static InformationType newInformationTypeByString(String id) {
        for (InformationType m : InformationType.values()) {
            if (m.id.equalsIgnoreCase(id)) {
                return m;
            }
        }
        return null;
    }

    public String getName() {
        return this.name;
    }

    public String getId() {
        return this.id;
    }

    /**
     * Returns a debug form, not the bare value; use getName() when building keys.
     */
    @Override
    public String toString() {
        return "InformationType{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
