/*
 * Enumerates measurement kinds, each with a name and an id that are equal in every constant.
 * Broadcast builds its "nuevaMedida:" keys from getName, while newMeasureTypeByString resolves
 * incoming strings against the id. The two must stay in step for a measurement to round-trip.
 */
package com.evnomex.saludconectadaplugin.constants;

public enum MeasureType {

    CALORIAS("calorias", "calorias"),
    PASOS("pasos", "pasos"),
    DISTANCIA("distancia", "distancia"),
    OXYGENO("oxigeno", "oxigeno"),
    PULSO("pulso", "pulso"),
    /**
     * Strings need not match the constant name: this constant is "tension_sistolica", and
     * RIESGO_DERRAME_CEREBRAL below is "riesgo_avc".
     */
    PRESION_SANGUINEA_ALTA("tension_sistolica", "tension_sistolica"),
    PRESION_SANGUINEA_BAJA("tension_diastolica", "tension_diastolica"),
    PI("pi", "pi"),
    ALTURA("altura", "altura"),
    PESO("peso", "peso"),
    IMC("imc", "imc"),
    GRASA("grasa", "grasa"),
    AGUA("agua", "agua"),
    MUSCULO("musculo", "musculo"),
    GRASA_VISCERAL("grasa_visceral","grasa_visceral"),
    GASTO_CALORICO("gasto_calorico","gasto_calorico"),
    DENSIDAD_OSEA("densidad_osea","densidad_osea"),
    PESO_OSEO("peso_oseo","peso_oseo"),
    PESO_IDEAL("peso_ideal","peso_ideal"),
    PESO_GRASA("peso_grasa","peso_grasa"),
    PESO_SIN_GRASA("peso_sin_grasa","peso_sin_grasa"),
    PESO_ABDOMINAL("peso_abdominal","peso_abdominal"),
    PESO_AGUA("peso_agua","peso_agua"),
    PESO_MUSCULO("peso_musculo","peso_musculo"),
    PROTEINAS("proteinas","proteinas"),
    GRADO_OBESIDAD("grado_obesidad","grado_obesidad"),
    EDAD_CORPORAL("edad_corporal","edad_corporal"),
    TEMPERATURA("temperatura","temperatura"),
    FEV1("fev1","fev1"),
    PORCENTAJE_FEV1("porcentaje_fev1","porcentaje_fev1"),
    VALOR_TEORICO_FEV1("valor_teorico_fev1","valor_teorico_fev1"),
    PEF("pef","pef"),
    PORCENTAJE_PEF("porcentaje_pef","porcentaje_pef"),
    VALOR_TEORICO_PEF("valor_teorico_pef","valor_teorico_pef"),
    FRECUENCIA_RESPIRATORIA("frecuencia_respiratoria","frecuencia_respiratoria"),
    ESTRES("estres","estres"),
    RIESGO_INFARTO("riesgo_infarto","riesgo_infarto"),
    RIESGO_CARDIOVASCULAR("riesgo_cardiovascular","riesgo_cardiovascular"),
    RIESGO_DERRAME_CEREBRAL("riesgo_avc","riesgo_avc"),
    INDICE_GENERAL_SALUD("indice_general_salud","indice_general_salud");

    private String name;
    private String id;

    MeasureType(String name, String id) {
        this.name = name;
        this.id = id;
    }


    /**
     * Does a case-insensitive linear scan on id. Example: "RIESGO_AVC" returns
     * RIESGO_DERRAME_CEREBRAL, but "riesgo_derrame_cerebral" matches no id and returns null. Null
     * input also returns null, because equalsIgnoreCase(null) is false.
     */
    public static MeasureType newMeasureTypeByString(String id) {
        for (MeasureType m : MeasureType.values()) {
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
     * Returns a debug form with both fields; it is not the wire value, so build keys from
     * getName().
     */
    @Override
    public String toString() {
        return "MeasureType{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                '}';
    }
}
