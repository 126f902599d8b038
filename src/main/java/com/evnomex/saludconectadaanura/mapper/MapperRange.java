/*
 * Gives the display scale for a named measurement as a JSONObject holding integer min and max
 * values, or null when the key has no case or building the object fails. calcularRangoMedida
 * switches on the key and calls one private builder. Each builder constructs a new object, so a
 * caller changing the result does not affect later calls. The long grouped case sends the listed
 * score, risk and index keys to one shared 0 to 100 scale.
 */
package com.evnomex.saludconectadaanura.mapper;

import org.json.JSONException;
import org.json.JSONObject;

public class MapperRange {

    /**
     * A null key makes the String switch throw NullPointerException, which the catch turns into a
     * null return. For example, "pulso" yields min 0 and max 140.
     */
    public static JSONObject calcularRangoMedida(String key) {
        try {
            switch (key) {
                case "pulso":
                    return getRangoPulso();
                case "imc":
                    return getRangoIMC();
                case "tension_diastolica":
                    return getRangoTensionDiastolica();
                case "tension_sistolica":
                    return getRangoTensionSistolica();
                case "estres":
                    return getRangoEstres();
                case "capacidad_vascular":
                    return getRangoCapacidadVascular();
                case "forma_corporal":
                    return getRangoFormaCorporal();
                case "hrv":
                    return getRangoHRV();
                case "frecuencia_respiratoria":
                    return getRangoFrecuenciaRespiratoria();
                case "trabajo_cardiaco":
                    return getRangoTrabajoCardiaco();
                // Every key in this group, including cintura_estatura, depresion and ansiedad,
                // gets the same range.
                case "risk_score":
                case "vital_score":
                case "physio_score":
                case "physical_score":
                case "mental_score":
                case "riesgo_avc":
                case "riesgo_cardiovascular":
                case "riesgo_infarto":
                case "riesgo_diabetes2":
                case "riesgo_higado_graso":
                case "riesgo_hemoglobina":
                case "riesgo_hipercolesterolemia":
                case "riesgo_glucosa_sangre":
                case "riesgo_hipertrigliceridemia":
                case "riesgo_hipertension":
                case "indice_general_salud":
                case "cintura_estatura":
                case "depresion":
                case "ansiedad":
                    return getRangoGeneralSalud();
            }
        } catch (Exception e) {
            // Any exception, including a JSONException from put, returns null here. That is the
            // same result as a key without a case, so callers must check for null.
            return null;
        }

        // Reached when the key matches no case, since the switch has no default.
        return null;
    }

    private static JSONObject getRangoTensionDiastolica() throws JSONException {
        // put returns the same JSONObject, so the calls chain and the one object holds both keys.
        return new JSONObject().put("min", 0).put("max", 120);
    }

    private static JSONObject getRangoTensionSistolica() throws JSONException {
        return new JSONObject().put("min", 0).put("max", 180);
    }

    private static JSONObject getRangoPulso() throws JSONException {
        return new JSONObject().put("min", 0).put("max", 140);
    }

    private static JSONObject getRangoIMC() throws JSONException {
        return new JSONObject().put("min", 0).put("max", 60);
    }

    private static JSONObject getRangoFrecuenciaRespiratoria() throws JSONException {
        return new JSONObject().put("min", 0).put("max", 35);
    }

    /**
     * This is the only range here that does not start at 0.
     */
    private static JSONObject getRangoEstres() throws JSONException {
        return new JSONObject().put("min", 1).put("max", 6);
    }

    /**
     * Shared by every key in the grouped case above, so changing it rescales all of them at once.
     */
    private static JSONObject getRangoGeneralSalud() throws JSONException {
        return new JSONObject().put("min", 0).put("max", 100);
    }

    private static JSONObject getRangoHRV() throws JSONException {
        return new JSONObject().put("min", 0).put("max", 120);
    }

    private static JSONObject getRangoTrabajoCardiaco() throws JSONException {
        return new JSONObject().put("min", 0).put("max", 5);
    }

    private static JSONObject getRangoCapacidadVascular() throws JSONException {
        return new JSONObject().put("min", 0).put("max", 3);
    }

    private static JSONObject getRangoFormaCorporal() throws JSONException {
        return new JSONObject().put("min", 0).put("max", 10);
    }
}
