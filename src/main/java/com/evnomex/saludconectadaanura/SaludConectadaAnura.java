/*
 * Bridges Cordova JavaScript calls to a native measurement screen. execute routes "iniciarAnura"
 * to iniciarAnura, which validates the connection JSON, packs it with the user JSON and language
 * into an Intent, and starts AnuraActivity for a result. onActivityResult later turns that result
 * into a success or an error on the stored callback. "isAnuraActive" answers at once with 1 or 0
 * from a camera capability check. The isLaunch flag and callbackAnura are shared state: the flag
 * blocks a second launch until errorAnura or successAnura clears it.
 */
package com.evnomex.saludconectadaanura;

import ai.dordevik.anurasdk.camera.CameraCapability;
import ai.dordevik.anurasdk.camera.CameraInfo;

import android.app.Activity;
import android.content.Intent;

import com.evnomex.saludconectadaanura.activity.AnuraActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaludConectadaAnura extends CordovaPlugin {
  private static final String TAG = "saludconectadaanura";
  /**
   * Request code passed to startActivityForResult and matched in onActivityResult, so results
   * meant for other activities are ignored.
   */
  private int requestCodeAnura = 1;
  private boolean isLaunch = false;
  /**
   * Callback that receives the eventual result; every execute call replaces it, so it always holds
   * the most recent call's context.
   */
  private CallbackContext callbackAnura;

  @Override
  public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
    Activity context = cordova.getActivity();
    callbackAnura = callbackContext;

    if (action.equals("iniciarAnura")) {
      this.iniciarAnura(context, args);
    } else if (action.equals("isAnuraActive")) {
      this.isAnuraActive(context, callbackContext);
    }
    
    return true;
  }

  /**
   * Answers 0 when the device has no camera that passes both the frame-rate check and the
   * minimum-resolution check (the two flags are combined with bitwise OR), and 1 otherwise; either
   * answer is sent as a success.
   */
  public static void isAnuraActive(Activity context, CallbackContext callbackContext) throws JSONException {
     if (CameraCapability.createCameraCapabilityInstance(context.getApplicationContext())
          .getAnuraSupportedCameras(CameraInfo.CAMERA_CHECK_FPS_FLAG | CameraInfo.CAMERA_CHECK_MIN_PIXEL_FLAG)
          .isEmpty()) {
       callbackContext.success(0);
     } else {
       callbackContext.success(1);
     }
  }

  public void iniciarAnura(Activity context, JSONArray args) throws JSONException {
    JSONObject dataCon = null;
    JSONObject dataUser = null;
    String languageAnura = "";

    // A missing first argument, a missing key, or a value that isEmptyString rejects all end in
    // error 100 and stop before any launch.
    try {
        dataCon = args.getJSONObject(0);
        if (isEmptyString(dataCon.getString("license")) ||
            isEmptyString(dataCon.getString("study")) ||
            isEmptyString(dataCon.getString("partnerId"))
        ) {
            sendErrorParamsAnura(100, "dataConnection is empty or missing fields");
            return;
        }   
    } catch (Exception e) {
      sendErrorParamsAnura(100, "dataConnection is empty or missing fields");
      return;
    }

    // Language is optional; a missing key falls back to an empty string.
    try {
        languageAnura = dataCon.getString("language");
    } catch (Exception e) {
        languageAnura = "";
    }

    try {
        // While a launch is pending, a repeated call neither launches again nor answers its own
        // callback.
        if (!isLaunch) {
            dataUser = args.getJSONObject(1);
            Intent intent = new Intent(context.getApplicationContext(), AnuraActivity.class);
            intent.putExtra("dataConnection", dataCon.toString());
            intent.putExtra("userData", dataUser.toString());
            intent.putExtra("language", languageAnura);
            isLaunch = true;
            // Registers this plugin so Cordova routes the activity result back to
            // onActivityResult; it has to come before startActivityForResult.
            cordova.setActivityResultCallback(this);
            context.startActivityForResult(intent, requestCodeAnura);
        } 
    } catch (Exception e) { 
       // A missing second argument sends error 101; if building that error itself fails, error 100
       // is tried instead.
       try {
          sendErrorParamsAnura(101, "dataUser is empty or missing fields");
       } 
       catch (Exception e1) {
          sendErrorParamsAnura(100, "dataConnection is empty or missing fields");
       }
    }
 }

  @Override
  public void onActivityResult (int requestCode, int responseCode, Intent data) {
    super.onActivityResult(requestCode, responseCode, data);

    if (requestCode == requestCodeAnura) {
      // A result that arrives without an Intent reaches neither callback.
      if (responseCode == Activity.RESULT_OK && data != null) {
        try {
          // Both extras must hold valid JSON text; a parse failure is only logged, and the
          // callback gets no answer.
          JSONArray measureData = new JSONArray(data.getStringExtra("measureData"));
          JSONObject userData = new JSONObject(data.getStringExtra("userData"));
          JSONObject responseAnura = new JSONObject();
          responseAnura.put("measureData", measureData);
          responseAnura.put("userData", userData);
          successAnura(responseAnura);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      // A cancellation carries the code and message set by the launched activity; a missing code
      // becomes -1.
      if (responseCode == Activity.RESULT_CANCELED && data != null) {
        try {
          int code = data.getIntExtra("code", -1);
          String messages = data.getStringExtra("message");
          JSONObject objectAnura = new JSONObject();
          objectAnura.put("code", code);
          objectAnura.put("message", messages);
          errorAnura(objectAnura);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private void sendErrorParamsAnura(Integer code, String message) throws JSONException {
      JSONObject objectAnura = new JSONObject();
      objectAnura.put("code", code);
      objectAnura.put("message", message);
      errorAnura(objectAnura);
  }

  /**
   * Treats null, blank text and the literal text null as empty, ignoring surrounding spaces; for
   * example " null " counts as empty.
   */
  private static boolean isEmptyString(String text) {
      return (text == null || text.trim().equals("null") || text.trim().length() <= 0);
  }

  private void errorAnura(JSONObject result) {
    // Clearing the flag before answering lets the next iniciarAnura call launch again;
    // successAnura does the same.
    isLaunch = false;
    callbackAnura.error(result);
  }

  private void successAnura(JSONObject result) {
    isLaunch = false;
    callbackAnura.success(result);
  }
}
