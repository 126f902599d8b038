package com.evnomex.saludconectadaanura;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import ai.dordevik.anurasdk.network.DeepFXClient;

import com.evnomex.saludconectadaanura.activity.AnuraActivity;
import com.evnomex.saludconectadaanura.activity.ConfigActivity;
import com.evnomex.saludconectadaanura.server.TokenAnura;
import com.evnomex.saludconectadaanura.utils.Utils;
import com.github.angads25.toggle.LabeledSwitch;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays the device's and the user's side of the Anura screens under Robolectric, for the tests and the start
 * example: a front camera, the screen the app started for a result, the profile form, and the measurement
 * behind the licence check, whose result goes back to the activity that started the screen.
 */
public final class AnuraRun {

    private AnuraRun() {
    }

    /** A start-example step: {"anura": "camera", "fps": n} | {"anura": "screen", "form": {...}} | {"anura": "measure", "results": {...}}. */
    public static void step(Activity caller, JSONObject step) throws Exception {
        String what = step.getString("anura");
        if (what.equals("camera")) {
            addFrontCamera("1", step.optInt("fps", 30));
            return;
        }
        Intent started = shadowOf(caller).getNextStartedActivityForResult().intent;
        ActivityController<AnuraActivity> screen;
        if (what.equals("measure")) {
            screen = runScreen(started, false);
            Map<String, Double> results = new HashMap<>();
            JSONObject given = step.getJSONObject("results");
            for (Iterator<String> keys = given.keys(); keys.hasNext(); ) {
                String key = keys.next();
                results.put(key, given.getDouble(key));
            }
            measureBehindLicenceCheck(screen.get(), results);
        } else {
            screen = runScreen(started, true);
            if (step.has("form")) {
                fillForm(step.getJSONObject("form"));
            }
        }
        returnResult(caller, started, screen);
    }

    /** Registers a front camera with 1280x720 frames at up to fps frames a second. */
    public static void addFrontCamera(String id, int fps) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, fps)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1280, 720)).build());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /** Runs the AnuraActivity the app started, with or without the camera permission granted. */
    public static ActivityController<AnuraActivity> runScreen(Intent started, boolean cameraAllowed) {
        Application app = RuntimeEnvironment.getApplication();
        if (cameraAllowed) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        }
        ActivityController<AnuraActivity> screen = Robolectric.buildActivity(AnuraActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            shadowOf(app).getNextStartedActivity(); // the permission dialog, left unanswered
        }
        return screen;
    }

    /** Fills and saves the profile form the AnuraActivity opened: height, weight, sex (0|1) and the switches. */
    public static ConfigActivity fillForm(JSONObject form) {
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class, opened).setup().get();
        ((EditText) view(config, "altura")).setText(form.optString("altura", "170"));
        ((EditText) view(config, "peso")).setText(form.optString("peso", "70"));
        ((Spinner) view(config, "genero")).setSelection(form.optInt("genero", 0));
        for (String name : new String[]{"fumar", "diabetico", "medicacion", "hipertension"}) {
            ((LabeledSwitch) view(config, name)).setOn(form.optBoolean(name, false));
        }
        view(config, "connect_btn").performClick();
        ShadowLooper.idleMainLooper();
        return config;
    }

    /**
     * Behind the licence check: the screen, stopped at the camera permission before it asked the server anything,
     * is given what the check leaves behind when the server accepts (the user's data, the token store) and goes on
     * where the code goes on then. A face is in view and the cloud answers with the given results.
     */
    public static void measureBehindLicenceCheck(AnuraActivity screen, Map<String, Double> cloudResults) throws Exception {
        FaceLandmarker.setFaceInView(face());
        DeepFXClient.getInstance().setMeasurementResults(cloudResults);
        try {
            goOnBehindLicenceCheck(screen);
            for (int s = 0; s < 60 && !screen.isFinishing(); s++) {
                ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            }
        } finally {
            FaceLandmarker.setFaceInView(null);
            DeepFXClient.getInstance().setMeasurementResults(null);
        }
    }

    /** The screen, stopped before the licence check, goes on where it goes on once the server has accepted. */
    public static void goOnBehindLicenceCheck(AnuraActivity screen) throws Exception {
        String userData = screen.getIntent().getStringExtra("userData");
        String license = new JSONObject(screen.getIntent().getStringExtra("dataConnection")).getString("license");
        set(screen, "datosUsuarioIn", new JSONObject(userData));
        set(screen, "datosUsuario", Utils.getDatosLoginNew(userData));
        set(screen, "tokenStore", new TokenAnura("anura_config", license, "1.0.1", screen.getApplicationContext()));
        Method goOn = AnuraActivity.class.getDeclaredMethod("startAfterCheckServer");
        goOn.setAccessible(true);
        goOn.invoke(screen);
    }

    /** Hands the finished screen's result to the activity that started it, and closes the screen. */
    public static void returnResult(Activity caller, Intent started, ActivityController<AnuraActivity> screen) {
        Activity done = screen.get();
        if (done.isFinishing()) {
            shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        }
        screen.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** 478 face-mesh landmarks of a face in the middle of the frame, pupils (468, 473) 35% of its width apart. */
    static List<NormalizedLandmark> face() {
        List<NormalizedLandmark> points = new ArrayList<>();
        for (int i = 0; i < 478; i++) {
            double angle = 2 * Math.PI * i / 478;
            points.add(NormalizedLandmark.create((float) (0.5 + 0.2 * Math.cos(angle)), (float) (0.48 + 0.25 * Math.sin(angle)), 0f));
        }
        points.set(468, NormalizedLandmark.create(0.325f, 0.42f, 0f));
        points.set(473, NormalizedLandmark.create(0.675f, 0.42f, 0f));
        return points;
    }

    private static View view(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
