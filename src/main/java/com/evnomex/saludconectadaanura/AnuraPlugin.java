/*
 * Offers camera-based measurement to the web layer. isAnuraActive reports whether any camera
 * passes the SDK's checks. iniciarAnura checks the connection and user data, then starts
 * AnuraActivity with them as JSON strings. anuraResult turns the activity's result into a resolve,
 * or a reject with a string error code. The isLaunch flag stops a second launch while one is
 * running.
 */
package com.evnomex.saludconectadaanura;

import ai.dordevik.anurasdk.camera.CameraCapability;
import ai.dordevik.anurasdk.camera.CameraInfo;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.evnomex.saludconectadaanura.activity.AnuraActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "Anura")
public class AnuraPlugin extends Plugin {

    private static final String LOG_TAG = "AnuraPlugin";

    /**
     * Set when the activity is started and cleared in anuraResult or when starting fails.
     */
    private boolean isLaunch = false;

    @PluginMethod
    public void isAnuraActive(PluginCall call) {
        try {
            CameraCapability cameraCapability = CameraCapability.createCameraCapabilityInstance(getContext());

            // The flags are ORed, so only cameras that pass both the frame-rate and minimum-pixel
            // checks are returned.
            List<CameraInfo> cam = cameraCapability.getAnuraSupportedCameras(
                    CameraInfo.CAMERA_CHECK_FPS_FLAG | CameraInfo.CAMERA_CHECK_MIN_PIXEL_FLAG
            );

            JSObject result = new JSObject();
            // Returned as a number, 1 or 0, not a boolean.
            result.put("active", !cam.isEmpty() ? 1 : 0);

            call.resolve(result);

        } catch (Exception e) {
            // Any failure during the check reports 0 instead of rejecting the call.
            JSObject result = new JSObject();
            result.put("active", 0);
            call.resolve(result);
        }
    }

    @PluginMethod
    public void iniciarAnura(PluginCall call) {
        try {
            JSObject dataConnection = call.getObject("connection");
            JSObject dataUser = call.getObject("userData");

            if (dataConnection == null) {
                // Code "100" marks bad connection data and "101" bad user data.
                call.reject("dataConnection is empty or missing fields", "100");
                return;
            }

            String license   = dataConnection.optString("license", "");
            String study     = dataConnection.optString("study", "");
            String partnerId = dataConnection.optString("partnerId", "");

            // optString with "" as the default treats a missing key the same as an empty value.
            if (license.isEmpty() || study.isEmpty() || partnerId.isEmpty()) {
                call.reject("dataConnection is empty or missing fields", "100");
                return;
            }

            if (dataUser == null) {
                call.reject("dataUser is empty or missing fields", "101");
                return;
            }

            // While a launch is running, a further call starts nothing and is neither resolved nor
            // rejected here.
            if (!isLaunch) {
                isLaunch = true;
                String language = dataConnection.optString("language", "");

                Intent intent = new Intent(getContext(), AnuraActivity.class);
                intent.putExtra("dataConnection", dataConnection.toString());
                intent.putExtra("userData", dataUser.toString());
                intent.putExtra("language", language);

                // The string names the @ActivityCallback method below, which receives this call
                // back.
                startActivityForResult(call, intent, "anuraResult");
            }

        } catch (Exception e) {
            isLaunch = false;
            call.reject("Error starting Anura: " + e.getMessage(), "100");
        }
    }

    @ActivityCallback
    private void anuraResult(PluginCall call, ActivityResult result) {
        // The flag is cleared before the null check, so a lost call does not block the next
        // launch.
        isLaunch = false;

        if (call == null) return;

        int resultCode = result.getResultCode();
        Intent data = result.getData();

        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                // measureData must parse as a JSON array and userData as an object; a parse
                // failure or a missing extra gives code "105".
                JSONArray measureDataArray =
                        new JSONArray(data.getStringExtra("measureData"));

                JSONObject userDataJson =
                        new JSONObject(data.getStringExtra("userData"));

                JSObject jsResult = new JSObject();
                // The array is wrapped in a temporary object under "arr" so it can go through
                // fromJSONObject, then taken back out.
                jsResult.put(
                        "measureData",
                        JSObject.fromJSONObject(
                                new JSONObject().put("arr", measureDataArray)
                        ).optJSONArray("arr")
                );
                jsResult.put(
                        "userData",
                        JSObject.fromJSONObject(userDataJson)
                );

                call.resolve(jsResult);

            } catch (Exception e) {
                call.reject("Error processing Anura results", "105");
            }

        } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
            // Without a "code" extra the reject code becomes "-1".
            int code = data.getIntExtra("code", -1);
            String message = data.getStringExtra("message");

            call.reject(
                    message != null ? message : "Anura cancelled",
                    String.valueOf(code)
            );

        } else {
            // Covers every other case, such as RESULT_OK with no data, or a cancel with no data.
            call.reject("Anura cancelled", "106");
        }
    }
}
