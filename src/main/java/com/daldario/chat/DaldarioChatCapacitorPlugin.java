/*
 * Exposes a Capacitor plugin method that opens ChatActivity with the caller's options and reports
 * back when that activity closes. startChat copies each supplied option into an Intent extra and
 * starts the activity under request code 4431. handleOnActivityResult then resolves the saved call
 * with "OK" or "Canceled". If no call is saved, the result is passed on to the Cordova interface.
 */
package com.daldario.chat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.daldario.chat.utils.Constants;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposed to JavaScript as "DaldarioChat"; startChat opens ChatActivity and resolves the call once
 * that activity returns.
 */
@CapacitorPlugin(name = "DaldarioChat", requestCodes = {4431})
public class DaldarioChatCapacitorPlugin extends Plugin {
    private static final String LOG_TAG = "DaldarioChatPlugin";
    // Must match the value in the annotation's requestCodes, because handleOnActivityResult acts
    // only on results carrying this code.
    private static final int CHAT_REQUEST = 4431;

    @PluginMethod
    public void startChat(PluginCall call) {
        try {
            // Each option may be absent; getString then returns the null default, and that option
            // is left out of the Intent below.
            String name = call.getString("name", null);
            String lastName = call.getString("lastName", null);
            String nickName = call.getString("nickName", null);
            String serverUrl = call.getString("serverUrl", null);
            String token = call.getString("token", null);
            String serviceName = call.getString("serviceName", null);
            String serverErrorUrl = call.getString("serverErrorUrl", null);
            String email = call.getString("email", null);
            String clientId = call.getString("clientId", null);
            String chatSubject = call.getString("subject", null);
            // With no "lang" key the plugin language falls back to "es".
            String lang = call.getString("lang", "es");
            
            // Set before the Intent is built and the activity launched, so the language is in
            // place by the time ChatActivity starts.
            Constants.setPluginLanguage(lang);
            
            Intent intent = new Intent(getContext(), ChatActivity.class);
            
            // Only non-null values are put as extras, so ChatActivity sees a missing extra rather
            // than a null one for every omitted option.
            if (name != null) intent.putExtra("extra.user.name", name);
            if (lastName != null) intent.putExtra("extra.user.lastname", lastName);
            if (nickName != null) intent.putExtra("extra.user.nickname", nickName);
            if (serverUrl != null) intent.putExtra("extra.server.url", serverUrl);
            if (serverErrorUrl != null) intent.putExtra("extra.error.server.url", serverErrorUrl);
            if (token != null) intent.putExtra("extra.auth.token", token);
            if (serviceName != null) intent.putExtra("extra.chat.service.name", serviceName);
            if (email != null) intent.putExtra("extra.user.email", email);
            if (clientId != null) intent.putExtra("extra.client.id", clientId);
            if (chatSubject != null) intent.putExtra("extra.chat.subject", chatSubject);
            
            // Capacitor saves the call here, which is what lets handleOnActivityResult fetch it
            // later with getSavedCall.
            startActivityForResult(call, intent, CHAT_REQUEST);
        } catch (Exception e) {
            // Any exception while reading options or launching rejects the call with the exception
            // message, so the JavaScript promise does not hang.
            Log.e(LOG_TAG, "Error starting chat", e);
            call.reject("Error starting chat: " + e.getMessage());
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.handleOnActivityResult(requestCode, resultCode, data);
        
        // Results for any other request code get nothing beyond the superclass handling.
        if (requestCode == CHAT_REQUEST) {
            PluginCall savedCall = getSavedCall();
            if (savedCall != null) {
                JSObject ret = new JSObject();
                // Any code other than RESULT_OK, such as the user backing out, is reported as
                // "Canceled".
                ret.put("result", resultCode == Activity.RESULT_OK ? "OK" : "Canceled");
                savedCall.resolve(ret);
                // Releasing the call after resolving keeps a later result with the same code from
                // reaching it again.
                freeSavedCall();
            } else {
                // Started by the Cordova DaldarioChatPlugin, which uses the same request code.
                bridge.cordovaInterface.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
