/*
 * Turns a finished measurement and the user's profile into JSON and returns it to the caller of
 * the current activity. generarDatosMedidas reads named results from MeasurementResults, rounds
 * them, and wraps each one in an object with a shared timestamp plus a color and range from
 * MapperColor and MapperRange. getImc adds a body-mass index worked out from the profile's height
 * and weight, and generarDatosUsuario copies the profile fields. enviarResultadoOK sends both JSON
 * texts as intent extras with RESULT_OK, and enviarResultadoError sends a code and message with
 * RESULT_CANCELED. Both senders finish the activity, so each must be the last call made on it.
 */
package com.evnomex.saludconectadaanura.responsePlugin;

import ai.dordevik.anurasdk.core.result.MeasurementResults;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import com.evnomex.saludconectadaanura.mapper.MapperColor;
import com.evnomex.saludconectadaanura.mapper.MapperRange;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.evnomex.saludconectadaanura.utils.Utils.convertToPercentage;
import static com.evnomex.saludconectadaanura.utils.Utils.replaceNaN;
import static com.evnomex.saludconectadaanura.utils.Utils.roundDecimals;

/**
 * Every member is static and the class holds no state, so each call works only on its arguments
 * and the builders can run in any order before one of the two sending methods.
 */
public class Response {

    /**
     * Reports a failure to the caller with the extras code and message under RESULT_CANCELED; no
     * measurement or profile extras are sent on this path.
     */
    public static void enviarResultadoError(Activity activity,Boolean onlyHR, int errorCode, String errorMsg) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("code", errorCode);
        resultIntent.putExtra("message", errorMsg);
        // setResult has to run before finish, because the result is handed to the caller when the
        // activity finishes; a result set afterwards would not reach it.
        activity.setResult(Activity.RESULT_CANCELED, resultIntent);
        activity.finish();
    }

    /**
     * Reports success with the measurement array under measureData and the profile under userData,
     * both as JSON text rather than objects, so the receiver has to parse them again. Neither
     * argument may be null, since toString is called on each; the two generator methods in this
     * class return a non-null value even when they fail.
     */
    public static void enviarResultadoOK(Activity activity, Boolean onlyHR, JSONArray dataMeasures, JSONObject userData) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("measureData", dataMeasures.toString());
        resultIntent.putExtra("userData", userData.toString());

        activity.setResult(Activity.RESULT_OK, resultIntent);
        activity.finish();
    }

    /**
     * Builds one JSON object per reading, each with value, device, type, unit, date, color and
     * range, and returns them in a fixed order. userData is used only for the body-mass index. A
     * JSONException anywhere while building discards everything built so far, but other runtime
     * exceptions are not caught here and reach the caller.
     */
    public static JSONArray generarDatosMedidas(MeasurementResults result, JSONObject userData) {
        JSONArray dataMeasures = new JSONArray();
        // One timestamp is taken before any object is built and shared by every entry, so all
        // entries from a single call carry the same date.
        Date date = Calendar.getInstance().getTime();
        // The pattern gives milliseconds and a numeric zone offset such as +0100, formatted with
        // the device's default locale and time zone, which is what the lint suppression accepts.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        String formattedDate = simpleDateFormat.format(date);
        try {
            // Each reading is looked up by its result key and passed through replaceNaN before
            // use; most are narrowed to float because MapperColor.calcularColor is called with
            // float values.
            float hr = (float) replaceNaN(result.result("HR_BPM"));
            // Unlike the other keys, the irregular-beat count is rounded first and then passed
            // through replaceNaN.
            float ihb = (float)replaceNaN(roundDecimals(result.result("IHB_COUNT")));
            float br = (float) replaceNaN(result.result("BR_BPM"));
            float sbp = (float) replaceNaN(result.result("BP_SYSTOLIC"));
            float dbp = (float) replaceNaN(result.result("BP_DIASTOLIC"));
            float hrvsdnn = (float) replaceNaN(result.result("HRV_SDNN"));
            // These double readings are already rounded here and are rounded a second time where
            // their objects are built.
            double bprpp = roundDecimals(replaceNaN(result.result("BP_RPP")));
            double bptau = roundDecimals(replaceNaN(result.result("BP_TAU")));
            double msi = roundDecimals(replaceNaN(result.result("MSI")));
            double bpAgephys = roundDecimals(replaceNaN(result.result("AGE")));
            double whtr = roundDecimals(replaceNaN(result.result("WAIST_TO_HEIGHT")));
            double absi = roundDecimals(replaceNaN(result.result("ABSI")));
            double waistCirc = roundDecimals(replaceNaN(result.result("WAIST_CIRCUM")));
            double bpCVD = roundDecimals(replaceNaN(result.result("BP_CVD")));
            double bpHeartAttack = roundDecimals(replaceNaN(result.result("BP_HEART_ATTACK")));
            double bpstroke = roundDecimals(replaceNaN(result.result("BP_STROKE")));
            float hprob10y = (float) replaceNaN(result.result("HPT_RISK_PROB"));
            float dbtprob5y = (float) replaceNaN(result.result("DBT_RISK_PROB"));
            float hcprob1y = (float) replaceNaN(result.result("HDLTC_RISK_PROB"));
            float htgprob3y = (float) replaceNaN(result.result("TG_RISK_PROB"));
            float fatliver = (float) replaceNaN(result.result("FLD_RISK_PROB"));
            float hba1prob = (float) replaceNaN(result.result("HBA1C_RISK_PROB"));
            float fbgprob = (float) replaceNaN(result.result("MFBG_RISK_PROB"));
            float healthScore = (float) replaceNaN(result.result("HEALTH_SCORE"));
            float mentalScore = (float) replaceNaN(result.result("MENTAL_SCORE"));
            float physicalScore = (float) replaceNaN(result.result("PHYSICAL_SCORE"));
            float physioScore = (float) replaceNaN(result.result("PHYSIO_SCORE"));
            float riskScore = (float) replaceNaN(result.result("RISKS_SCORE"));
            float vitalScore = (float) replaceNaN(result.result("VITAL_SCORE"));
            float anxiety = (float) replaceNaN(result.result("SURVEY_ANXIETY_MODERATE"));
            float depression = (float) replaceNaN(result.result("SURVEY_DEPRESSION_MODERATE"));

            // For readings held as float, value is the rounded number while color is computed from
            // the unrounded one, so a pulse of 72.46 is colored as 72.46 whatever its rounded
            // form; range depends only on the type string, never on the reading.
            JSONObject healthScoreObject = new JSONObject();

            // org.json's put throws JSONException for a NaN or infinite double, and the catch at
            // the end then empties the whole array, not just this entry.
            healthScoreObject.put("value", roundDecimals(healthScore));
            healthScoreObject.put("device", "anura");
            healthScoreObject.put("type", "indice_general_salud");
            healthScoreObject.put("unit", "%");
            healthScoreObject.put("date", formattedDate);
            healthScoreObject.put("color", MapperColor.calcularColor("indice_general_salud", healthScore));
            healthScoreObject.put("range", MapperRange.calcularRangoMedida("indice_general_salud"));

            double diastolicBloodpressure = roundDecimals(dbp);
            JSONObject dbpObject = new JSONObject();

            dbpObject.put("value", diastolicBloodpressure);
            dbpObject.put("device", "anura");
            dbpObject.put("type", "tension_diastolica");
            dbpObject.put("unit", "mmHg");
            dbpObject.put("date", formattedDate);
            dbpObject.put("color", MapperColor.calcularColor("tension_diastolica", dbp));
            dbpObject.put("range", MapperRange.calcularRangoMedida("tension_diastolica"));

            double systolicBloodpressure = roundDecimals(sbp);
            JSONObject sbpObject = new JSONObject();

            sbpObject.put("value", systolicBloodpressure);
            sbpObject.put("device", "anura");
            sbpObject.put("type", "tension_sistolica");
            sbpObject.put("unit", "mmHg");
            sbpObject.put("date", formattedDate);
            sbpObject.put("color", MapperColor.calcularColor("tension_sistolica", sbp));
            sbpObject.put("range", MapperRange.calcularRangoMedida("tension_sistolica"));

            double heartRatePpm = roundDecimals(hr);
            JSONObject heartRatePpmObject = new JSONObject();

            heartRatePpmObject.put("value", heartRatePpm);
            heartRatePpmObject.put("device", "anura");
            heartRatePpmObject.put("type", "pulso");
            heartRatePpmObject.put("unit", "ppm");
            heartRatePpmObject.put("date", formattedDate);
            heartRatePpmObject.put("color", MapperColor.calcularColor("pulso", hr));
            heartRatePpmObject.put("range", MapperRange.calcularRangoMedida("pulso"));

            // getImc returns -1 when height or weight is missing or not numeric, and that -1 is
            // stored as the value and colored like a real index through floatValue.
            Double imcValue = getImc(result, userData);
            JSONObject imcObject = new JSONObject();

            imcObject.put("value", imcValue);
            imcObject.put("device", "anura");
            imcObject.put("type", "imc");
            imcObject.put("unit", "");
            imcObject.put("date", formattedDate);
            imcObject.put("color", MapperColor.calcularColor("imc", imcValue.floatValue()));
            imcObject.put("range", MapperRange.calcularRangoMedida("imc"));

            double brBrpm = roundDecimals(br);
            JSONObject brBrpmObject = new JSONObject();

            brBrpmObject.put("value", brBrpm);
            brBrpmObject.put("device", "anura");
            brBrpmObject.put("type", "frecuencia_respiratoria");
            brBrpmObject.put("unit", "brpm");
            brBrpmObject.put("date", formattedDate);
            brBrpmObject.put("color", MapperColor.calcularColor("frecuencia_respiratoria", br));
            brBrpmObject.put("range", MapperRange.calcularRangoMedida("frecuencia_respiratoria"));

            double stress = roundDecimals(msi);
            JSONObject stressObject = new JSONObject();

            stressObject.put("value", stress);
            stressObject.put("device", "anura");
            stressObject.put("type", "estres");
            stressObject.put("unit", "ASI");
            stressObject.put("date", formattedDate);
            // Because msi, like the other double readings, was rounded when it was read, the float
            // cast passed to the color call already sees the rounded value, unlike the float
            // readings above.
            stressObject.put("color", MapperColor.calcularColor("estres", (float) msi));
            stressObject.put("range", MapperRange.calcularRangoMedida("estres"));


            double bpHeartAttackRound = roundDecimals(bpHeartAttack);
            JSONObject bpHeartAttackObject = new JSONObject();

            bpHeartAttackObject.put("value", bpHeartAttackRound);
            bpHeartAttackObject.put("device", "anura");
            bpHeartAttackObject.put("type", "riesgo_infarto");
            bpHeartAttackObject.put("unit", "%");
            bpHeartAttackObject.put("date", formattedDate);
            bpHeartAttackObject.put("color", MapperColor.calcularColor("riesgo_infarto", (float) bpHeartAttack));
            bpHeartAttackObject.put("range", MapperRange.calcularRangoMedida("riesgo_infarto"));


            double cvdRound = roundDecimals(bpCVD);
            JSONObject cvdObject = new JSONObject();

            cvdObject.put("value", cvdRound);
            cvdObject.put("device", "anura");
            cvdObject.put("type", "riesgo_cardiovascular");
            cvdObject.put("unit", "%");
            cvdObject.put("date", formattedDate);
            cvdObject.put("color", MapperColor.calcularColor("riesgo_cardiovascular", (float) bpCVD));
            cvdObject.put("range", MapperRange.calcularRangoMedida("riesgo_cardiovascular"));


            double bpstrokeRound = roundDecimals(bpstroke);
            JSONObject bpstrokeObject = new JSONObject();

            bpstrokeObject.put("value", bpstrokeRound);
            bpstrokeObject.put("device", "anura");
            bpstrokeObject.put("type", "riesgo_avc");
            bpstrokeObject.put("unit", "%");
            bpstrokeObject.put("date", formattedDate);
            bpstrokeObject.put("color", MapperColor.calcularColor("riesgo_avc", (float) bpstroke));
            bpstrokeObject.put("range", MapperRange.calcularRangoMedida("riesgo_avc"));


            double hrvsdnnRound = roundDecimals(hrvsdnn);
            JSONObject hrvsdnnObject = new JSONObject();

            hrvsdnnObject.put("value", hrvsdnnRound);
            hrvsdnnObject.put("device", "anura");
            hrvsdnnObject.put("type", "hrv");
            hrvsdnnObject.put("unit", "ms");
            hrvsdnnObject.put("date", formattedDate);
            hrvsdnnObject.put("color", MapperColor.calcularColor("hrv", hrvsdnn));
            hrvsdnnObject.put("range", MapperRange.calcularRangoMedida("hrv"));


            double ihbRound = roundDecimals(ihb);
            JSONObject ihbObject = new JSONObject();

            ihbObject.put("value", ihbRound);
            ihbObject.put("device", "anura");
            ihbObject.put("type", "latidos_irregulares");
            ihbObject.put("unit", "");
            ihbObject.put("date", formattedDate);
            // Putting null removes the key in org.json, so this entry has no color or range key at
            // all rather than JSON nulls; the body-age and waist-circumference entries are built
            // the same way.
            ihbObject.put("color", null);
            ihbObject.put("range", null);


            double bpAgephysRound = roundDecimals(bpAgephys);
            JSONObject bpAgephysObject = new JSONObject();

            bpAgephysObject.put("value", bpAgephysRound);
            bpAgephysObject.put("device", "anura");
            bpAgephysObject.put("type", "edad_corporal");
            bpAgephysObject.put("unit", "year");
            bpAgephysObject.put("date", formattedDate);
            bpAgephysObject.put("color", null);
            bpAgephysObject.put("range", null);


            double bprppRound = roundDecimals(bprpp);
            JSONObject bprppObject = new JSONObject();

            bprppObject.put("value", bprppRound);
            bprppObject.put("device", "anura");
            bprppObject.put("type", "trabajo_cardiaco");
            bprppObject.put("unit", "dB");
            bprppObject.put("date", formattedDate);
            bprppObject.put("color", MapperColor.calcularColor("trabajo_cardiaco", (float) bprpp));
            bprppObject.put("range", MapperRange.calcularRangoMedida("trabajo_cardiaco"));


            double bptauRound = roundDecimals(bptau);
            JSONObject bptauObject = new JSONObject();

            bptauObject.put("value", bptauRound);
            bptauObject.put("device", "anura");
            bptauObject.put("type", "capacidad_vascular");
            bptauObject.put("unit", "s");
            bptauObject.put("date", formattedDate);
            bptauObject.put("color", MapperColor.calcularColor("capacidad_vascular", (float) bptau));
            bptauObject.put("range", MapperRange.calcularRangoMedida("capacidad_vascular"));


            double whtrRound = roundDecimals(whtr);
            JSONObject whtrObject = new JSONObject();

            whtrObject.put("value", whtrRound);
            whtrObject.put("device", "anura");
            whtrObject.put("type", "cintura_estatura");
            whtrObject.put("unit", "%");
            whtrObject.put("date", formattedDate);
            whtrObject.put("color", MapperColor.calcularColor("cintura_estatura", (float) whtr));
            whtrObject.put("range", MapperRange.calcularRangoMedida("cintura_estatura"));


            double absiRound = roundDecimals(absi);
            JSONObject absiObject = new JSONObject();

            absiObject.put("value", absiRound);
            absiObject.put("device", "anura");
            absiObject.put("type", "forma_corporal");
            absiObject.put("unit", "");
            absiObject.put("date", formattedDate);
            absiObject.put("color", MapperColor.calcularColor("forma_corporal", (float) absi));
            absiObject.put("range", MapperRange.calcularRangoMedida("forma_corporal"));


            double waistCircRound = roundDecimals(waistCirc);
            JSONObject waistCircObject = new JSONObject();

            waistCircObject.put("value", waistCircRound);
            waistCircObject.put("device", "anura");
            waistCircObject.put("type", "circunferencia_cintura");
            waistCircObject.put("unit", "cm");
            waistCircObject.put("date", formattedDate);
            waistCircObject.put("color", null);
            waistCircObject.put("range", null);


            // The risk probabilities keep their rounded reading as the value with unit %, without
            // the convertToPercentage step that the composite scores get further down.
            double hprob10yRound = roundDecimals(hprob10y);
            JSONObject hprob10yObject = new JSONObject();

            hprob10yObject.put("value", hprob10yRound);
            hprob10yObject.put("device", "anura");
            hprob10yObject.put("type", "riesgo_hipertension");
            hprob10yObject.put("unit", "%");
            hprob10yObject.put("date", formattedDate);
            hprob10yObject.put("color", MapperColor.calcularColor("riesgo_hipertension", hprob10y));
            hprob10yObject.put("range", MapperRange.calcularRangoMedida("riesgo_hipertension"));


            double dbtprob5yRound = roundDecimals(dbtprob5y);
            JSONObject dbtprob5yObject = new JSONObject();

            dbtprob5yObject.put("value", dbtprob5yRound);
            dbtprob5yObject.put("device", "anura");
            dbtprob5yObject.put("type", "riesgo_diabetes2");
            dbtprob5yObject.put("unit", "%");
            dbtprob5yObject.put("date", formattedDate);
            dbtprob5yObject.put("color", MapperColor.calcularColor("riesgo_diabetes2", dbtprob5y));
            dbtprob5yObject.put("range", MapperRange.calcularRangoMedida("riesgo_diabetes2"));


            double hcprob1yRound = roundDecimals(hcprob1y);
            JSONObject hcprob1yObject = new JSONObject();

            hcprob1yObject.put("value", hcprob1yRound);
            hcprob1yObject.put("device", "anura");
            hcprob1yObject.put("type", "riesgo_hipercolesterolemia");
            hcprob1yObject.put("unit", "%");
            hcprob1yObject.put("date", formattedDate);
            hcprob1yObject.put("color", MapperColor.calcularColor("riesgo_hipercolesterolemia", hcprob1y));
            hcprob1yObject.put("range", MapperRange.calcularRangoMedida("riesgo_hipercolesterolemia"));


            double htgprob3yRound = roundDecimals(htgprob3y);
            JSONObject htgprob3yObject = new JSONObject();

            htgprob3yObject.put("value", htgprob3yRound);
            htgprob3yObject.put("device", "anura");
            htgprob3yObject.put("type", "riesgo_hipertrigliceridemia");
            htgprob3yObject.put("unit", "%");
            htgprob3yObject.put("date", formattedDate);
            htgprob3yObject.put("color", MapperColor.calcularColor("riesgo_hipertrigliceridemia", htgprob3y));
            htgprob3yObject.put("range", MapperRange.calcularRangoMedida("riesgo_hipertrigliceridemia"));

            double fatliverRound = roundDecimals(fatliver);
            JSONObject fatliverObject = new JSONObject();

            fatliverObject.put("value", fatliverRound);
            fatliverObject.put("device", "anura");
            fatliverObject.put("type", "riesgo_higado_graso");
            fatliverObject.put("unit", "%");
            fatliverObject.put("date", formattedDate);
            fatliverObject.put("color", MapperColor.calcularColor("riesgo_higado_graso", fatliver));
            fatliverObject.put("range", MapperRange.calcularRangoMedida("riesgo_higado_graso"));

            double hba1probRound = roundDecimals(hba1prob);
            JSONObject hba1probObject = new JSONObject();

            hba1probObject.put("value", hba1probRound);
            hba1probObject.put("device", "anura");
            hba1probObject.put("type", "riesgo_hemoglobina");
            hba1probObject.put("unit", "%");
            hba1probObject.put("date", formattedDate);
            hba1probObject.put("color", MapperColor.calcularColor("riesgo_hemoglobina", hba1prob));
            hba1probObject.put("range", MapperRange.calcularRangoMedida("riesgo_hemoglobina"));

            double fbgprobRound = roundDecimals(fbgprob);
            JSONObject fbgprobObject = new JSONObject();

            fbgprobObject.put("value", fbgprobRound);
            fbgprobObject.put("device", "anura");
            fbgprobObject.put("type", "riesgo_glucosa_sangre");
            fbgprobObject.put("unit", "%");
            fbgprobObject.put("date", formattedDate);
            fbgprobObject.put("color", MapperColor.calcularColor("riesgo_glucosa_sangre", fbgprob));
            fbgprobObject.put("range", MapperRange.calcularRangoMedida("riesgo_glucosa_sangre"));


            double mentalScoreRound = roundDecimals(mentalScore);
            JSONObject mentalScoreObject = new JSONObject();

            // The value goes through convertToPercentage with 5 as its second argument, but the
            // color is computed from the raw mentalScore, so MapperColor's thresholds for this
            // type apply to the unconverted number. The physical, physio, risk and vital scores
            // follow the same split, while the general health index is not converted.
            mentalScoreObject.put("value", (convertToPercentage(mentalScoreRound, 5)));
            mentalScoreObject.put("device", "anura");
            mentalScoreObject.put("type", "mental_score");
            mentalScoreObject.put("unit", "%");
            mentalScoreObject.put("date", formattedDate);
            mentalScoreObject.put("color", MapperColor.calcularColor("mental_score", mentalScore));
            mentalScoreObject.put("range", MapperRange.calcularRangoMedida("mental_score"));

            // Anxiety and depression keep their rounded reading as the value with no conversion,
            // even though their unit is also %.
            double anxietyRound = roundDecimals(anxiety);
            JSONObject anxietyObject = new JSONObject();

            anxietyObject.put("value", anxietyRound);
            anxietyObject.put("device", "anura");
            anxietyObject.put("type", "ansiedad");
            anxietyObject.put("unit", "%");
            anxietyObject.put("date", formattedDate);
            anxietyObject.put("color", MapperColor.calcularColor("ansiedad", anxiety));
            anxietyObject.put("range", MapperRange.calcularRangoMedida("ansiedad"));

            double depressionRound = roundDecimals(depression);
            JSONObject depressionObject = new JSONObject();

            depressionObject.put("value", depressionRound);
            depressionObject.put("device", "anura");
            depressionObject.put("type", "depresion");
            depressionObject.put("unit", "%");
            depressionObject.put("date", formattedDate);
            depressionObject.put("color", MapperColor.calcularColor("depresion", depression));
            depressionObject.put("range", MapperRange.calcularRangoMedida("depresion"));

            double physicalRound = roundDecimals(physicalScore);
            JSONObject physicalObject = new JSONObject();

            physicalObject.put("value", (convertToPercentage(physicalRound, 5)));
            physicalObject.put("device", "anura");
            physicalObject.put("type", "physical_score");
            physicalObject.put("unit", "%");
            physicalObject.put("date", formattedDate);
            physicalObject.put("color", MapperColor.calcularColor("physical_score", physicalScore));
            physicalObject.put("range", MapperRange.calcularRangoMedida("physical_score"));


            double physioRound = roundDecimals(physioScore);
            JSONObject physioObject = new JSONObject();


            physioObject.put("value", (convertToPercentage(physioRound, 5)));
            physioObject.put("device", "anura");
            physioObject.put("type", "physio_score");
            physioObject.put("unit", "%");
            physioObject.put("date", formattedDate);
            physioObject.put("color", MapperColor.calcularColor("physio_score", physioScore));
            physioObject.put("range", MapperRange.calcularRangoMedida("physio_score"));

            double riskRound = roundDecimals(riskScore);
            JSONObject riskObject = new JSONObject();

            riskObject.put("value", (convertToPercentage(riskRound, 5)));
            riskObject.put("device", "anura");
            riskObject.put("type", "risk_score");
            riskObject.put("unit", "%");
            riskObject.put("date", formattedDate);
            riskObject.put("color", MapperColor.calcularColor("risk_score", riskScore));
            riskObject.put("range", MapperRange.calcularRangoMedida("risk_score"));

            double vitalRound = roundDecimals(vitalScore);
            JSONObject vitalObject = new JSONObject();

            vitalObject.put("value", (convertToPercentage(vitalRound, 5)));
            vitalObject.put("device", "anura");
            vitalObject.put("type", "vital_score");
            vitalObject.put("unit", "%");
            vitalObject.put("date", formattedDate);
            vitalObject.put("color", MapperColor.calcularColor("vital_score", vitalScore));
            vitalObject.put("range", MapperRange.calcularRangoMedida("vital_score"));

            // These chained puts set the order of entries in the returned array; an object built
            // above appears in the result only if it is listed in one of these calls.
            dataMeasures.put(healthScoreObject).put(dbpObject).put(sbpObject).put(heartRatePpmObject).put(mentalScoreObject).put(physicalObject).put(physioObject).put(riskObject).put(vitalObject);
            dataMeasures.put(imcObject).put(bpAgephysObject).put(hba1probObject).put(fbgprobObject).put(htgprob3yObject).put(hcprob1yObject).put(hprob10yObject).put(bprppObject).put(bptauObject);
            dataMeasures.put(whtrObject).put(absiObject).put(brBrpmObject).put(depressionObject).put(anxietyObject);
            dataMeasures.put(waistCircObject).put(fatliverObject).put(stressObject);
            dataMeasures.put(hrvsdnnObject).put(ihbObject).put(bpHeartAttackObject).put(bpstrokeObject).put(cvdObject);
        } catch (JSONException e) {
            // Only the stack trace is printed, so the caller receives an empty array with no other
            // sign that building failed; an empty measureData is the failure case to check for.
            e.printStackTrace();
            dataMeasures = new JSONArray();
        }
        return dataMeasures;
    }

    /**
     * Averages one signal from a JSON map of signal name to an array of planes, each plane holding
     * a Data array and possibly a Multiplier. The loop keeps overwriting, so the Data of the last
     * plane is used, while the multiplier comes from the last plane that has one, or from the
     * argument if none does. With planes {Data, Multiplier 10} followed by {Data} only, the second
     * plane's data is divided by 10. A name that is not present gives -1.
     */
    private static float getSignalsDataValue(JSONObject signalsData, String index, Double multiplier) throws JSONException {
        if (signalsData.has(index)) {
            JSONArray values = null;
            try{
                JSONArray level = signalsData.getJSONArray(index);

                for(int i=0; i<level.length(); i++ ) {
                    JSONObject plane = level.getJSONObject(i);
                    values = plane.getJSONArray("Data");

                    if (plane.has("Multiplier")) {
                        multiplier = plane.getDouble("Multiplier");
                    }
                }
            }
            catch (Exception ignored) {
            }

            return (float) getAverageValue(values, multiplier);
        }

        return -1;
    }

    /**
     * Returns the mean of the array divided by multiplier, or -1 when the array is empty or
     * multiplier is zero or negative. For [120, 130, 110] with multiplier 10, the sum 360 is
     * divided by the length 3 to give 120 and then by 10 to give 12. A genuine result of -1 cannot
     * be told apart from the fallback.
     */
    private static double getAverageValue(JSONArray jArray, Double multiplier) {
        double avgValue = -1;
        if (jArray.length()>0 && !(multiplier <= 0)) {
            double signal_value = 0;
            try	{
                for (int i = 0; i < jArray.length(); i++) {
                    double tmp = jArray.getDouble(i);
                    signal_value += tmp;
                }
            } catch (Exception ex) {
                // A non-numeric entry stops the sum; the partial sum is still averaged
            }
            signal_value /= jArray.length();
            signal_value /= multiplier;
            avgValue = signal_value;
        }

        return avgValue;
    }

    /**
     * Computes weight divided by the square of height in metres, reading both from the profile as
     * text and accepting a comma as decimal separator. With height "175" and weight "70,5", the
     * weight becomes 70.5 and the result is 70.5 / (1.75 × 1.75) = 70.5 / 3.0625 ≈ 23.02 before
     * roundDecimals.
     */
    private static double getImc(MeasurementResults result, JSONObject userData) {
        Float height = null ;
        Float weight = null;

        try {
            height = Float.parseFloat(userData.getString("height").replace(",", "."));
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            // A missing key or a value that is not a number yields -1 as the index instead of
            // failing the whole measurement array.
            return -1;
        }

        try {
            weight = Float.parseFloat(userData.getString("weight").replace(",", "."));
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }

        // Height is divided by 100 twice, so it is taken as centimetres; a height given in metres,
        // such as 1.75, would give an index ten thousand times larger.
        return roundDecimals(weight/((height / 100)*(height / 100)));
    }

    /**
     * Copies eight profile fields by name into a new object, each read with getString, plus an
     * edited flag. If any of the eight is missing, the whole copy is dropped and an empty object
     * is returned. edited is read in its own try block so that a missing or non-boolean value
     * falls back to false without dropping the copy.
     */
    public static JSONObject generarDatosUsuario(JSONObject userData) {
        try {
            JSONObject userDataJson = new JSONObject();

            userDataJson.put("age", userData.getString("age"));
            userDataJson.put("gender", userData.getString("gender"));
            userDataJson.put("height", userData.getString("height"));
            userDataJson.put("weight", userData.getString("weight"));
            userDataJson.put("smoking", userData.getString("smoking"));
            userDataJson.put("diabetes", userData.getString("diabetes"));
            userDataJson.put("antihypertensive", userData.getString("antihypertensive"));
            userDataJson.put("bloodpressuremedication", userData.getString("bloodpressuremedication"));
            try {
                userDataJson.put("edited", userData.getBoolean("edited"));
            } catch (JSONException e) {
                // Si no se incluye la variable edited, por defecto es "false"
                userDataJson.put("edited", false);
            }

            return userDataJson;
        } catch (JSONException e) {
            // Only the stack trace is printed; the caller gets an empty object, which
            // enviarResultadoOK would still send as the text {}.
            e.printStackTrace();
            return new JSONObject();
        }
    }

}
