/*
 * Exercises the FibriCheckCordovaSDK Cordova plugin on a started Page: initialise, the camera
 * permission check, configuration updates, event callbacks and stopping. initialised starts the
 * page, grants the camera if asked, and runs initialise. Event callbacks are opened with
 * page.cordova and null arguments, and FibriChecker.deliver then feeds events while a measurement
 * runs. received collects every script the page ran for one callback id, so tests check both what
 * arrived and in what order.
 */
package com.melbevik.fibricheck_cordova_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evnomex.misanitas.Page;
import com.melbevik.fibricheck.camerasdk.FibriChecker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FibriCheckCordovaSDKTest {

    /**
     * Callback ids are this name followed by a running number, so the first exec of a page gets
     * FibriCheckCordovaSDK1.
     */
    private static final String SDK = "FibriCheckCordovaSDK";

    private Page page;

    private String call(String action, Object... args) throws Exception {
        // Returns the raw callbackFromNative script of one exec, waiting up to 3000 for it.
        return page.answer(page.cordova(SDK, action, new JSONArray(Arrays.asList(args))), 3000);
    }

    private Page initialised(boolean camera) throws Exception {
        page = Page.start();
        if (camera) {
            // Granting the permission on the application before initialise decides whether
            // startMeasurement is allowed later; without the grant, initialise asks for CAMERA, as
            // the first test checks.
            shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        // initialise is the page's first exec, so its id is FibriCheckCordovaSDK1, and it must
        // answer success with status 1.
        assertTrue(call("initialise").contains("'" + SDK + "1',true,1,"));
        return page;
    }

    private List<String> received(String callbackId) {
        List<String> found = new ArrayList<>();
        // Scans every script the page has run, so callbacks kept open after startMeasurement
        // appear here in delivery order.
        for (String script : page.scripts()) {
            if (script.contains("'" + callbackId + "'")) {
                found.add(script);
            }
        }
        return found;
    }

    private void deliver(Object... event) throws Exception {
        // deliver must report true; it reports false once the measurement is stopped, as the last
        // test shows. settle then lets the resulting callback scripts run before received reads
        // them.
        assertTrue(FibriChecker.deliver(new JSONArray(Arrays.asList(event))));
        page.settle();
    }

    @Test
    public void initialiseAddsThePreviewHostAndAsksForTheCamera() throws Exception {
        initialised(false);
        ViewGroup content = page.activity.findViewById(android.R.id.content);
        // The preview host is the LinearLayout appended last to the content view.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof LinearLayout);
        // Without a prior grant, initialise requests exactly CAMERA.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(page.activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void startMeasurementIsRefusedWithoutTheCameraPermission() throws Exception {
        initialised(false);
        // startMeasurement is the second exec, so its id is FibriCheckCordovaSDK2. Status 9 is
        // Cordova's ERROR, sent with keepCallback false.
        assertEquals("cordova.callbackFromNative('" + SDK + "2',false,9,[\"NO_CAMERA_PERMISSON\"],false);",
                call("startMeasurement"));
    }

    @Test
    public void updateConfigurationAppliesTheGivenKeysAndRefusesBadJson() throws Exception {
        initialised(true);
        // Keys given in the JSON string are applied. Text that isn't valid JSON answers error
        // status 9 carrying the org.json.JSONException message.
        assertTrue(call("updateConfiguration", "{\"sampleTime\":30,\"flashEnabled\":false}").contains(",true,1,"));
        assertTrue(call("updateConfiguration", "{sampleTime").contains(",false,9,[\"org.json.JSONException"));
        // Null arguments open a callback without answering it; the id is kept so the processed
        // measurement can be found later.
        String processed = page.cordova(SDK, "onMeasurementProcessed", null);
        call("startMeasurement");
        deliver("onMeasurementProcessed");

        String script = received(processed).get(0);
        // The callback's argument array holds one string that is itself JSON, so it is parsed
        // twice. Its sampleTime 30 and flashEnabled false show that the update reached the
        // measurement.
        JSONObject measurement = new JSONObject(new JSONArray(script.substring(script.indexOf('['), script.lastIndexOf(']') + 1)).getString(0));
        assertEquals(30, measurement.getInt("sampleTime"));
        assertFalse(measurement.getBoolean("flashEnabled"));
    }

    @Test
    public void registeredEventsReachTheirOpenCallbacks() throws Exception {
        initialised(true);
        String finger = page.cordova(SDK, "onFingerDetected", null);
        String beat = page.cordova(SDK, "onHeartBeat", null);
        String processed = page.cordova(SDK, "onMeasurementProcessed", null);
        String error = page.cordova(SDK, "onMeasurementError", null);
        // All four callbacks are open before startMeasurement, so each event delivered afterwards
        // can reach its own id.
        assertTrue(call("startMeasurement").contains(",true,1,"));

        deliver("onFingerDetected");
        deliver("onHeartBeat", 70);
        deliver("onHeartBeat", 74);
        deliver("onMeasurementError", "TOO_DARK");
        deliver("onMeasurementProcessed");

        // Each event answers once with keepCallback true, so the callbacks stay open. The two
        // heart beats 70 and 74 arrive as strings on the same id, in order.
        assertEquals(Arrays.asList("cordova.callbackFromNative('" + finger + "',true,1,[\"OK\"],true);"), received(finger));
        assertEquals(Arrays.asList("cordova.callbackFromNative('" + beat + "',true,1,[\"70\"],true);",
                "cordova.callbackFromNative('" + beat + "',true,1,[\"74\"],true);"), received(beat));
        assertEquals(Arrays.asList("cordova.callbackFromNative('" + error + "',true,1,[\"TOO_DARK\"],true);"), received(error));
        // The processed measurement is a JSON string inside the array, so its quotes come escaped;
        // it holds heartrate 72.
        assertTrue(received(processed).get(0).contains("\\\"heartrate\\\":72"));
    }

    @Test
    public void stopMeasurementEndsTheEvents() throws Exception {
        initialised(true);
        String beat = page.cordova(SDK, "onHeartBeat", null);
        call("startMeasurement");
        assertTrue(call("stopMeasurement").contains(",true,1,"));
        // After stopMeasurement, deliver reports false, and no heart beat reaches the callback
        // that is still registered.
        assertFalse(FibriChecker.deliver(new JSONArray().put("onHeartBeat").put(72)));
        page.settle();
        assertTrue(received(beat).isEmpty());
    }
}
