/*
 * Defines the fixed string keys for broadcasts, each constant holding one value. Measurement keys
 * are "nuevaMedida:" plus a MeasureType name. Spirometer information keys are
 * "informacionEspirometro:" plus an InformationType name. Several connection keys append a Devices
 * value, and the rest are literals. newBroadcastNuevaMedidaByMeasureType turns a MeasureType into
 * its measurement constant, and getValue or toString give the string that is sent or matched.
 */
package com.evnomex.saludconectadaplugin.constants;

import android.util.Log;

public enum Broadcast {

    /**
     * Values are computed once, when this enum class initializes. That triggers initialization of
     * MeasureType, InformationType and Devices, and none of those refer back to Broadcast.
     * Example: PULSO has name "pulso", so this value is "nuevaMedida:oxigeno" for OXYGENO and
     * "nuevaMedida:pulso" for NUEVA_MEDIDA_PULSO.
     */
    NUEVA_MEDIDA_OXIGENO("nuevaMedida:" + MeasureType.OXYGENO.getName()),
    NUEVA_MEDIDA_SISTOLICA("nuevaMedida:" + MeasureType.PRESION_SANGUINEA_ALTA.getName()),
    NUEVA_MEDIDA_DIASTOLICA("nuevaMedida:" + MeasureType.PRESION_SANGUINEA_BAJA.getName()),
    NUEVA_MEDIDA_PULSO("nuevaMedida:" + MeasureType.PULSO.getName()),
    NUEVA_MEDIDA_CALORIAS("nuevaMedida:" + MeasureType.CALORIAS.getName()),
    NUEVA_MEDIDA_DISTANCIA("nuevaMedida:" + MeasureType.DISTANCIA.getName()),
    NUEVA_MEDIDA_PI("nuevaMedida:" + MeasureType.PI.getName()),
    NUEVA_MEDIDA_PASOS("nuevaMedida:" + MeasureType.PASOS.getName()),
    NUEVA_MEDIDA_ALTURA("nuevaMedida:" + MeasureType.ALTURA.getName()),
    NUEVA_MEDIDA_PESO("nuevaMedida:" + MeasureType.PESO.getName()),
    NUEVA_MEDIDA_IMC("nuevaMedida:" + MeasureType.IMC.getName()),
    NUEVA_MEDIDA_GRASA("nuevaMedida:" + MeasureType.GRASA.getName()),
    NUEVA_MEDIDA_AGUA("nuevaMedida:" + MeasureType.AGUA.getName()),
    NUEVA_MEDIDA_MUSCULO("nuevaMedida:" + MeasureType.MUSCULO.getName()),
    NUEVA_MEDIDA_GASTO_CALORICO("nuevaMedida:" + MeasureType.GASTO_CALORICO.getName()),
    NUEVA_MEDIDA_GRASA_VISCERAL("nuevaMedida:" + MeasureType.GRASA_VISCERAL.getName()),
    NUEVA_MEDIDA_DENSIDAD_OSEA("nuevaMedida:" + MeasureType.DENSIDAD_OSEA.getName()),
    NUEVA_MEDIDA_PESO_AGUA("nuevaMedida:" + MeasureType.PESO_AGUA.getName()),
    NUEVA_MEDIDA_PESO_MUSCULO("nuevaMedida:" + MeasureType.PESO_MUSCULO.getName()),
    NUEVA_MEDIDA_PESO_ABDOMINAL("nuevaMedida:" + MeasureType.PESO_ABDOMINAL.getName()),
    NUEVA_MEDIDA_PESO_GRASA("nuevaMedida:" + MeasureType.PESO_GRASA.getName()),
    NUEVA_MEDIDA_PESO_SIN_GRASA("nuevaMedida:" + MeasureType.PESO_SIN_GRASA.getName()),
    NUEVA_MEDIDA_PESO_IDEAL("nuevaMedida:" + MeasureType.PESO_IDEAL.getName()),
    NUEVA_MEDIDA_PESO_OSEO("nuevaMedida:" + MeasureType.PESO_OSEO.getName()),
    NUEVA_MEDIDA_PROTEINAS("nuevaMedida:" + MeasureType.PROTEINAS.getName()),
    NUEVA_MEDIDA_GRADO_OBESIDAD("nuevaMedida:" + MeasureType.GRADO_OBESIDAD.getName()),
    NUEVA_MEDIDA_EDAD_CORPORAL("nuevaMedida:" + MeasureType.EDAD_CORPORAL.getName()),
    NUEVA_MEDIDA_TEMPERATURA("nuevaMedida:" + MeasureType.TEMPERATURA.getName()),
    NUEVA_MEDIDA_FEV1("nuevaMedida:" + MeasureType.FEV1.getName()),
    NUEVA_MEDIDA_VALOR_TEORICO_FEV1("nuevaMedida:" + MeasureType.VALOR_TEORICO_FEV1.getName()),
    NUEVA_MEDIDA_PORCENTAJE_FEV1("nuevaMedida:" + MeasureType.PORCENTAJE_FEV1.getName()),
    NUEVA_MEDIDA_PEF("nuevaMedida:" + MeasureType.PEF.getName()),
    NUEVA_MEDIDA_FRECUENCIA_RESPIRATORIA("nuevaMedida:" + MeasureType.FRECUENCIA_RESPIRATORIA.getName()),
    NUEVA_MEDIDA_ESTRES("nuevaMedida:" + MeasureType.ESTRES.getName()),
    NUEVA_MEDIDA_RIESGO_INFARTO("nuevaMedida:" + MeasureType.RIESGO_INFARTO.getName()),
    NUEVA_MEDIDA_RIESGO_CARDIOVASCULAR("nuevaMedida:" + MeasureType.RIESGO_CARDIOVASCULAR.getName()),
    /**
     * The value follows the MeasureType name, not this constant's name, so it is
     * "nuevaMedida:riesgo_avc".
     */
    NUEVA_MEDIDA_RIESGO_DERRAME_CEREBRAL("nuevaMedida:" + MeasureType.RIESGO_DERRAME_CEREBRAL.getName()),
    NUEVA_MEDIDA_INDICE_GENERAL_SALUD("nuevaMedida:" + MeasureType.INDICE_GENERAL_SALUD.getName()),
    NUEVA_MEDIDA_VALOR_TEORICO_PEF("nuevaMedida:" + MeasureType.VALOR_TEORICO_PEF.getName()),
    NUEVA_MEDIDA_PORCENTAJE_PEF("nuevaMedida:" + MeasureType.PORCENTAJE_PEF.getName()),    
    GUARDADO("Guardado"),
    INFORMACION_ESPIROMETRO_ACTUAL_PORCENTAJE("informacionEspirometro:" + InformationType.ACTUAL_PORCENTAJE.getName()),
    INFORMACION_ESPIROMETRO_MENSAJE_RESULTADO("informacionEspirometro:" + InformationType.MENSAJE_RESULTADO.getName()),

    /**
     * Devices values keep their hyphens, so these strings differ from the constant names; compare
     * against getValue(), never name().
     */
    CONEXION_TENSI_OMRON_HEM_9210T("CONEXION_TENSI_OMRON_" + Devices.HEM9210T.getValue()),
    CONEXION_TENSI_LIFEVIT_BPM200("CONEXION_TENSI_LIFEVIT_" + Devices.BPM200.getValue()),
    CONEXION_OXI_LIFEVIT_M70C("CONEXION_OXI_LIFEVIT_" + Devices.M70C.getValue()),
    CONEXION_PULSERA_LIFEVIT_AT_520HR("CONEXION_PULSERA_LIFEVIT_" + Devices.AT520HR.getValue()),
    CONEXION_BASCULA_LIFEVIT_BL_200("CONEXION_BASCULA_LIFEVIT_" + Devices.BL2000.getValue()),
    CONEXION_BASCULA_LIFEVIT_KRYOS("CONEXION_BASCULA_LIFEVIT_" + Devices.KRYOS.getValue()),
    CONEXION_TERMOMETRO_TEMPAL_STP_MB01_1("CONEXION_TERMOMETRO_TEMPAL_" + Devices.MB01.getValue()),


    CONEXION_PULSERA_BEURER_AS97("CONEXION_PULSERA_BEURER_AS97"),
    CONEXION_PULSERA_BEURER_AS99("CONEXION_PULSERA_BEURER_AS99"),
    CONEXION_TERMOMETRO_BEURER_FT95("CONEXION_TERMOMETRO_BEURER_FT95"),


    BATERIA_TENSI_OMRON("BATERIA_TENSI_OMRON"),
    BATERIA_TERMOMETRO_TEMPAL("BATERIA_TERMOMETRO_TEMPAL"),


    LLAMADA_PERDIDA("llamadaPerdida"),
    CLOSE_BBDD("CLOSE_BBDD");

    private static final String TAG = "Broadcast";
    /**
     * Must equal the prefix written into the NUEVA_MEDIDA_* constants above, or the lookup below
     * finds nothing.
     */
    private static final String NUEVA_MEDIDA = "nuevaMedida:";

    private final String broadcast;

    Broadcast(String broadcast) {
        this.broadcast = broadcast;
    }


    /**
     * Scans all constants linearly, case-insensitively, comparing each value with NUEVA_MEDIDA
     * plus the type's name. Every current MeasureType has a matching constant, so a null result
     * (with an error log) comes back only if a MeasureType is added without a constant here. A
     * null type throws NullPointerException at getName().
     */
    public static Broadcast newBroadcastNuevaMedidaByMeasureType(MeasureType type) {
        for (Broadcast b : Broadcast.values()) {
            if (b.getValue().equalsIgnoreCase(NUEVA_MEDIDA + type.getName())) {
                return b;
            }
        }
        Log.e(TAG, "Error: Invalid Broadcast value for MeasureType: " + type.getName());
        return null;
    }


    public String getValue() {
        return broadcast;
    }

    /**
     * Returns the raw key, so string concatenation and logging yield the broadcast value itself.
     */
    @Override
    public String toString() {
        return this.getValue();
    }
}
