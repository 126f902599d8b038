package com.evnomex.saludconectadaanura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.Surface;
import android.view.WindowManager;

import ai.dordevik.anuracream.ui.views.MeasurementView;
import ai.dordevik.anurasdk.core.MeasurementPipeline;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.result.MeasurementResults;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.network.DeepFXClient;
import ai.dordevik.anurasdk.render.Render;
import ai.dordevik.anurasdk.utils.ScreenUtil;

import com.evnomex.misanitas.Page;
import com.evnomex.saludconectadaanura.activity.AnuraActivity;
import com.evnomex.saludconectadaanura.activity.ConfigActivity;
import com.evnomex.saludconectadaanura.mapper.MapperColor;
import com.evnomex.saludconectadaanura.mapper.MapperRange;
import com.evnomex.saludconectadaanura.responsePlugin.Response;
import com.evnomex.saludconectadaanura.utils.Utils;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnuraTest {

    private static final String[] KEYS = {"HR_BPM", "IHB_COUNT", "BR_BPM", "BP_SYSTOLIC", "BP_DIASTOLIC", "HRV_SDNN", "BP_RPP",
            "BP_TAU", "MSI", "AGE", "WAIST_TO_HEIGHT", "ABSI", "WAIST_CIRCUM", "BP_CVD", "BP_HEART_ATTACK", "BP_STROKE",
            "HPT_RISK_PROB", "DBT_RISK_PROB", "HDLTC_RISK_PROB", "TG_RISK_PROB", "FLD_RISK_PROB", "HBA1C_RISK_PROB",
            "MFBG_RISK_PROB", "HEALTH_SCORE", "MENTAL_SCORE", "PHYSICAL_SCORE", "PHYSIO_SCORE", "RISKS_SCORE",
            "VITAL_SCORE", "SURVEY_ANXIETY_MODERATE", "SURVEY_DEPRESSION_MODERATE", "SNR"};

    private static JSONObject connection() throws Exception {
        return new JSONObject().put("license", "LIC-1").put("study", "STUDY-1").put("partnerId", "P1").put("language", "es");
    }

    private static JSONObject user(boolean withSex) throws Exception {
        JSONObject user = new JSONObject().put("age", "1980-05-03").put("height", "175").put("weight", "70,5")
                .put("smoking", "0").put("diabetes", "0").put("bloodpressuremedication", "0").put("antihypertensive", "1");
        return withSex ? user.put("gender", "female") : user.put("gender", "");
    }

    private static Intent startedScreen(Page page) {
        Intent started = shadowOf(page.activity).peekNextStartedActivityForResult().intent;
        assertEquals(AnuraActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void isAnuraActiveTellsWhetherACameraSuitsTheScan() throws Exception {
        Page page = Page.start();
        assertTrue(page.answer(page.capacitor("Anura", "isAnuraActive", null), 3000).contains("\"active\":0"));
        assertTrue(page.answer(page.cordova("SaludConectadaAnura", "isAnuraActive", new JSONArray()), 3000).contains(",[0],"));

        AnuraRun.addFrontCamera("1", 30);
        assertTrue("a 1280x720 camera takes the larger frames", Utils.hasHighResolutionFrontCamera(page.activity));
        assertTrue(page.answer(page.capacitor("Anura", "isAnuraActive", null), 3000).contains("\"active\":1"));
        assertTrue(page.answer(page.cordova("SaludConectadaAnura", "isAnuraActive", new JSONArray()), 3000).contains(",[1],"));
    }

    @Test
    public void iniciarAnuraRejectsMissingConnectionOrUserData() throws Exception {
        Page page = Page.start();
        String noPartner = page.answer(page.capacitor("Anura", "iniciarAnura",
                new JSONObject().put("connection", connection().put("partnerId", "")).put("userData", user(true))), 3000);
        assertTrue(noPartner, noPartner.contains("\"code\":\"100\""));
        String noUser = page.answer(page.capacitor("Anura", "iniciarAnura", new JSONObject().put("connection", connection())), 3000);
        assertTrue(noUser, noUser.contains("\"code\":\"101\""));

        String cordovaNoLicense = page.answer(page.cordova("SaludConectadaAnura", "iniciarAnura",
                new JSONArray().put(connection().put("license", "null")).put(user(true))), 3000);
        assertTrue(cordovaNoLicense, cordovaNoLicense.contains("\"code\":100"));
        String cordovaNoUser = page.answer(page.cordova("SaludConectadaAnura", "iniciarAnura", new JSONArray().put(connection())), 3000);
        assertTrue(cordovaNoUser, cordovaNoUser.contains("\"code\":101"));
        assertNull(shadowOf(page.activity).peekNextStartedActivityForResult());
    }

    @Test
    public void iniciarAnuraStartsTheScreenWhoseRefusedLicenceComesBackToThePage() throws Exception {
        AnuraRun.addFrontCamera("1", 30);
        Page page = Page.start();
        String id = page.capacitor("Anura", "iniciarAnura", new JSONObject().put("connection", connection()).put("userData", user(true)));
        page.settle();
        Intent started = startedScreen(page);
        assertEquals("P1", new JSONObject(started.getStringExtra("dataConnection")).getString("partnerId"));

        ActivityController<AnuraActivity> screen = AnuraRun.runScreen(started, true);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        assertEquals(104, shadowOf(screen.get()).getResultIntent().getIntExtra("code", 0));

        AnuraRun.returnResult(page.activity, started, screen);
        String answer = page.answer(id, 3000);
        assertTrue(answer, answer.contains("\"code\":\"104\"") && answer.contains("INVALID_LICENSE"));
    }

    @Test
    public void profileFormSendsItsDataWithAntihypertensiveBackToTheScanScreen() throws Exception {
        AnuraRun.addFrontCamera("1", 30);
        Page page = Page.start();
        page.capacitor("Anura", "iniciarAnura", new JSONObject().put("connection", connection()).put("userData", user(false)));
        page.settle();
        ActivityController<AnuraActivity> screen = AnuraRun.runScreen(startedScreen(page), true);
        assertFalse("the screen waits for the form", screen.get().isFinishing());

        ConfigActivity form = AnuraRun.fillForm(new JSONObject().put("altura", "180").put("genero", 1).put("hipertension", true));
        assertTrue(form.isFinishing());
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        JSONObject data = new JSONObject(sent.get(sent.size() - 1).getStringExtra("datosUsuarioFormulario"));
        assertEquals("female", data.getString("gender"));
        assertEquals("180", data.getString("height"));
        assertEquals("1", data.getString("antihypertensive"));
        assertEquals("1", Response.generarDatosUsuario(data).getString("antihypertensive"));
        // With the form's data the screen went on to the licence check, which the server refuses.
        assertEquals(104, shadowOf(screen.get()).getResultIntent().getIntExtra("code", 0));
    }

    @Test
    public void rotatingTheProfileFormKeepsTheScanScreenWaitingForIt() throws Exception {
        AnuraRun.addFrontCamera("1", 30);
        Page page = Page.start();
        page.capacitor("Anura", "iniciarAnura", new JSONObject().put("connection", connection()).put("userData", user(false)));
        page.settle();
        ActivityController<AnuraActivity> screen = AnuraRun.runScreen(startedScreen(page), true);
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(ConfigActivity.class, opened).setup().recreate();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void scanPipelineKeepsItsFramesFlowingWhenPreparedAgainOrGivenANewRenderer() throws Exception {
        Page page = Page.start();
        page.capacitor("Anura", "iniciarAnura", new JSONObject().put("connection", connection()).put("userData", user(true)));
        page.settle();
        ActivityController<AnuraActivity> screen = AnuraRun.runScreen(startedScreen(page), false);
        AnuraRun.goOnBehindLicenceCheck(screen.get());
        Field field = AnuraActivity.class.getDeclaredField("measurementPipeline");
        field.setAccessible(true);
        MeasurementPipeline pipeline = (MeasurementPipeline) field.get(screen.get());
        assertEquals(AnuraError.Core.OK, pipeline.prepare(true));
        assertEquals(AnuraError.Core.OK, pipeline.unprepare());
        assertEquals(AnuraError.Core.OK, pipeline.prepare());
        pipeline.updateRender(Render.createGL20Render(new VideoFormat(VideoFormat.ColorFormat.RGBA, 30, 480, 640), false));
        // The new renderer's sink is the chain's end: unpreparing takes it out again.
        assertEquals(AnuraError.Core.OK, pipeline.unprepare());
        assertEquals(AnuraError.Core.OK, pipeline.prepare());

        Map<String, Double> cloud = new HashMap<>();
        cloud.put("HR_BPM", 72.4);
        FaceLandmarker.setFaceInView(AnuraRun.face());
        DeepFXClient.getInstance().setMeasurementResults(cloud);
        for (int s = 0; s < 60 && !screen.get().isFinishing(); s++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
        FaceLandmarker.setFaceInView(null);
        DeepFXClient.getInstance().setMeasurementResults(null);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
    }

    @Test
    public void ageCountsABirthdayPassedDaysAgo() throws Exception {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -40);
        born.add(Calendar.DATE, -10);
        JSONObject data = user(true).put("age", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(born.getTime()));
        assertEquals("40", Utils.getDatosLogin(data.toString()).get("age:1"));
    }

    @Test
    public void landscapeScreenCountsAsLandscapeWhateverItsRotation() {
        RuntimeEnvironment.setQualifiers("+land");
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        assertFalse(ScreenUtil.isPortraitOrientation(app));
    }

    @Test
    public void measurementBehindTheLicenceCheckBringsItsResultsToThePage() throws Exception {
        Page page = Page.start();
        String id = page.cordova("SaludConectadaAnura", "iniciarAnura", new JSONArray().put(connection()).put(user(true)));
        page.settle();
        Intent started = startedScreen(page);
        ActivityController<AnuraActivity> screen = AnuraRun.runScreen(started, false);
        Map<String, Double> cloud = new HashMap<>();
        for (int i = 0; i < KEYS.length; i++) {
            cloud.put(KEYS[i], 1.0 + i);
        }
        cloud.put("HR_BPM", 72.4);
        AnuraRun.measureBehindLicenceCheck(screen.get(), cloud);
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());

        AnuraRun.returnResult(page.activity, started, screen);
        String answer = page.answer(id, 3000);
        JSONObject result = new JSONArray(answer.substring(answer.indexOf('['), answer.lastIndexOf(']') + 1)).getJSONObject(0);
        JSONArray measures = result.getJSONArray("measureData");
        assertEquals(31, measures.length());
        JSONObject pulse = measures.getJSONObject(3);
        assertEquals("pulso", pulse.getString("type"));
        assertEquals(72.4, pulse.getDouble("value"), 1e-6);
        assertEquals("#02e394", pulse.getString("color"));
        assertEquals(140, pulse.getJSONObject("range").getInt("max"));
        assertEquals("1", result.getJSONObject("userData").getString("antihypertensive"));
    }

    @Test
    public void lostNetworkShowsItsPromptOnTheScanScreen() throws Exception {
        Page page = Page.start();
        page.capacitor("Anura", "iniciarAnura", new JSONObject().put("connection", connection()).put("userData", user(true)));
        page.settle();
        ActivityController<AnuraActivity> screen = AnuraRun.runScreen(startedScreen(page), false);
        AnuraRun.goOnBehindLicenceCheck(screen.get());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ConnectivityManager connectivity = (ConnectivityManager) screen.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        ShadowLooper.idleMainLooper();
        MeasurementView view = screen.get().findViewById(screen.get().getResources()
                .getIdentifier("measurement_view", "id", screen.get().getPackageName()));
        assertEquals("Sin conexión a internet", view.getPromptMsg());
        screen.pause().stop().destroy();
    }

    @Test
    public void measuresKeepTheirRulesForMissingValuesBodyMassAndScores() throws Exception {
        Map<String, Double> values = new HashMap<>();
        values.put("MENTAL_SCORE", 4.0);
        JSONArray measures = Response.generarDatosMedidas(new MeasurementResults(values, 5), user(true));
        assertEquals(31, measures.length());
        Map<String, JSONObject> byType = new HashMap<>();
        for (int i = 0; i < measures.length(); i++) {
            byType.put(measures.getJSONObject(i).getString("type"), measures.getJSONObject(i));
        }
        // Missing values become -1 with no colour; 70.5 kg at 175 cm is a body mass index of 23.0.
        assertEquals(-1, byType.get("pulso").getDouble("value"), 0);
        assertEquals("", byType.get("pulso").getString("color"));
        assertEquals(23.0, byType.get("imc").getDouble("value"), 0);
        assertEquals("#02e394", byType.get("imc").getString("color"));
        // Scores are shown as a percentage of 5 but coloured on their own scale.
        assertEquals(80.0, byType.get("mental_score").getDouble("value"), 0);
        assertEquals("#5ce6b9", byType.get("mental_score").getString("color"));
        assertFalse(byType.get("latidos_irregulares").has("color") || byType.get("edad_corporal").has("range"));

        JSONObject noAntihypertensive = user(true);
        noAntihypertensive.remove("antihypertensive");
        assertEquals(0, Response.generarDatosUsuario(noAntihypertensive).length());
        assertEquals(-1, Response.generarDatosMedidas(new MeasurementResults(values, 5),
                new JSONObject().put("height", "175")).getJSONObject(9).getDouble("value"), 0);
        assertEquals(-1, Response.generarDatosMedidas(new MeasurementResults(values, 5),
                new JSONObject().put("height", "").put("weight", "70")).getJSONObject(9).getDouble("value"), 0);
    }

    @Test
    public void coloursAndRangesFollowTheirBands() {
        assertEquals("#fbe289", MapperColor.calcularColor("pulso", 59.9f));
        assertEquals("#02e394", MapperColor.calcularColor("pulso", 60f));
        assertEquals("#fbe289", MapperColor.calcularColor("pulso", 100f));
        assertEquals("#fe4651", MapperColor.calcularColor("riesgo_cardiovascular", -3f));
        assertEquals("#ff8389", MapperColor.calcularColor("riesgo_cardiovascular", 10f));
        assertEquals("#fe4651", MapperColor.calcularColor("hrv", 0f));
        assertEquals("#02e394", MapperColor.calcularColor("hrv", 51.5f));
        assertEquals("", MapperColor.calcularColor("desconocido", 50f));
        assertEquals("", MapperColor.calcularColor("pulso", -1f));

        assertEquals(180, MapperRange.calcularRangoMedida("tension_sistolica").optInt("max"));
        assertEquals(MapperRange.calcularRangoMedida("indice_general_salud").toString(),
                MapperRange.calcularRangoMedida("ansiedad").toString());
        assertNull(MapperRange.calcularRangoMedida("latidos_irregulares"));
        assertNull(MapperRange.calcularRangoMedida(null));
    }
}
