/*
 * Cordova entry point that turns a startChat call from JavaScript into a launch of ChatActivity
 * and reports how the activity closed. execute keeps the callback context. startChat reads the
 * first argument's JSON object, copies its fields into intent extras and starts the activity for a
 * result. onActivityResult answers the stored callback with "OK" for RESULT_OK and "Canceled" for
 * any other result code.
 */
package com.daldario.chat;

import android.app.Activity;
import android.content.Intent;

import com.daldario.chat.utils.Constants;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaldarioChatPlugin extends CordovaPlugin {
    /**
     * The request code for the chat launch; onActivityResult answers without checking it.
     */
    private static final int CHAT_REQUEST = 4431;

    private static final String NAME_PARAM = "name";
    private static final String LASTNAME_PARAM = "lastName";
    private static final String NICKNAME_PARAM = "nickName";

    private static final String SERVER_URL_PARAM = "serverUrl";
    private static final String SERVER_ERROR_URL_PARAM = "serverErrorUrl";
    private static final String TOKEN_PARAM = "token";
    private static final String SERVICE_NAME_PARAM = "serviceName";
    private static final String EMAIL_PARAM = "email";
    private static final String CLIENTID_PARAM = "clientId";
    private static final String SUBJECT_PARAM = "subject";
    private static final String LANGUAGE_PARAM = "lang";

    /**
     * Kept between execute and onActivityResult. A second startChat replaces it, so only the
     * latest caller receives the result.
     */
    CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("startChat")) {
            this.callbackContext = callbackContext;
            startChat(args);
            // Returning true tells Cordova the action was accepted; the answer is sent later from
            // onActivityResult, while false leaves any other action unhandled.
            return true;
        }
        return false;
    }

    private void startChat(JSONArray args) {
        // The exception propagates out of execute, and the callback is stored but never answered.
        if (args == null)
            throw new IllegalArgumentException("Los parámetros enviados no son correctos.");

        try {
            JSONObject args0 = args.getJSONObject(0);
            // getString throws JSONException for a missing key, which becomes an
            // IllegalArgumentException below, so these six fields are required.
            String name = args0.getString(NAME_PARAM);
            String lastName = args0.getString(LASTNAME_PARAM);
            String nickName = args0.getString(NICKNAME_PARAM);
            String serverUrl = args0.getString(SERVER_URL_PARAM);
            String token = args0.getString(TOKEN_PARAM);
            String serviceName = args0.getString(SERVICE_NAME_PARAM);

            if (args0.has(LANGUAGE_PARAM)) {
                // The language must be in Constants before the launch because the activity applies
                // its locale in attachBaseContext, ahead of onCreate.
                Constants.setPluginLanguage(args0.getString(LANGUAGE_PARAM));
            }

            String serverErrorUrl = null;
            // The optional fields are read only when present and otherwise stay null, so no extra
            // is added for them.
            if (args0.has(SERVER_ERROR_URL_PARAM))
                serverErrorUrl = args0.getString(SERVER_ERROR_URL_PARAM);

            String email = null;
            if (args0.has(EMAIL_PARAM))
                email = args0.getString(EMAIL_PARAM);

            String clientId = null;
            if (args0.has(CLIENTID_PARAM))
                clientId = args0.getString(CLIENTID_PARAM);

            String subject = null;
            if (args0.has(SUBJECT_PARAM))
                subject = args0.getString(SUBJECT_PARAM);

            Intent intent = new Intent(cordova.getActivity(), ChatActivity.class);
            if (name != null)
                intent.putExtra("extra.user.name", name);
            if (lastName != null)
                intent.putExtra("extra.user.lastname", lastName);
            if (nickName != null)
                intent.putExtra("extra.user.nickname", nickName);
            if (serverUrl != null)
                intent.putExtra("extra.server.url", serverUrl);
            if (serverErrorUrl != null)
                intent.putExtra("extra.error.server.url", serverErrorUrl);
            if (token != null)
                intent.putExtra("extra.auth.token", token);
            if (serviceName != null)
                intent.putExtra("extra.chat.service.name", serviceName);
            if (email != null)
                intent.putExtra("extra.user.email", email);
            if (clientId != null)
                intent.putExtra("extra.client.id", clientId);
            if (subject != null)
                intent.putExtra("extra.chat.subject", subject);

            // Launching through cordova routes the result back to this plugin's onActivityResult.
            cordova.startActivityForResult(this, intent, CHAT_REQUEST);

        } catch (JSONException e) {
            // Any JSON error, such as a missing required field or a missing first element,
            // surfaces as an IllegalArgumentException carrying the original message.
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (callbackContext != null) {
            // Any result other than RESULT_OK, including the RESULT_CANCELED set on a validation
            // error or an expired session, is reported as "Canceled".
            callbackContext.success(resultCode == Activity.RESULT_OK ? "OK" : "Canceled");
        }
    }
}
