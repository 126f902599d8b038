/*
 * Persists chat session values in the app's default SharedPreferences through a process-wide
 * instance: user id, chat alias, chat id, auth token, secure key and chat service name. initialize
 * must run before getInstance, which otherwise throws IllegalStateException. Setters write with
 * apply(), so the value is in memory at once and written to disk in the background. Getters return
 * null for a key that was never set. generateChatFieldMap packs three of the values under
 * server-side field names.
 */
package com.daldario.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class PreferencesManager {

    /**
     * Storage keys; the last two start with "preference." rather than "preferences.".
     */
    private static final String USER_ID_PREF = "preferences.user.id";
    private static final String CHAT_ALIAS_PREF = "preferences.chat.alias";
    private static final String CHAT_ID_PREF = "preferences.chat.id";
    private static final String CHAT_SECURE_KEY_PREF = "preferences.chat.key.secure";
    private static final String AUTH_TOKEN_PREF = "preference.auth.token";
    private static final String CHAT_SERVICE_PREF = "preference.chat.service";

    /**
     * Field names expected by the server for the map built in generateChatFieldMap.
     */
    private static final String SERVER_USERID_VAR = "userId";
    private static final String SERVER_ALIAS_VAR = "alias";
    private static final String SERVER_SECURE_KEY_VAR = "secureKey";

    private SharedPreferences sharedPreferences;

    private static PreferencesManager sInstance;

    private PreferencesManager(Context context) {
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Calling it again replaces the instance; both instances read the same default preferences
     * file.
     */
    public static void initialize(Context context) {
        sInstance = new PreferencesManager(context);
    }

    public static PreferencesManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("You must call PreferencesManager.initialize" +
                    " in the onCreate method of your custom Application");
        }
        return sInstance;
    }

    public void setUserId(String userId) {
        sharedPreferences.edit().putString(USER_ID_PREF, userId).apply();
    }

    public String getUserId() {
        return sharedPreferences.getString(USER_ID_PREF, null);
    }

    public void setChatAlias(String chatAlias) {
        sharedPreferences.edit().putString(CHAT_ALIAS_PREF, chatAlias).apply();
    }

    public String getChatAlias() {
        return sharedPreferences.getString(CHAT_ALIAS_PREF, null);
    }

    public void setChatId(String chatId) {
        sharedPreferences.edit().putString(CHAT_ID_PREF, chatId).apply();
    }

    public String getChatId() {
        return sharedPreferences.getString(CHAT_ID_PREF, null);
    }

    public void setAuthToken(String authToken) {
        sharedPreferences.edit().putString(AUTH_TOKEN_PREF, authToken).apply();
    }

    public String getAuthToken() {
        return sharedPreferences.getString(AUTH_TOKEN_PREF, null);
    }

    public void setSecureKey(String secureKey) {
        sharedPreferences.edit().putString(CHAT_SECURE_KEY_PREF, secureKey).apply();
    }

    public String getSecureKey() {
        return sharedPreferences.getString(CHAT_SECURE_KEY_PREF, null);
    }

    public void setChatService(String serviceName) {
        sharedPreferences.edit().putString(CHAT_SERVICE_PREF, serviceName).apply();
    }

    public String getChatServiceName() {
        return sharedPreferences.getString(CHAT_SERVICE_PREF, null);
    }

    /**
     * HashMap accepts null values, so a value that was never stored appears as a null entry, not
     * as a missing key.
     */
    public Map<String, String> generateChatFieldMap() {

        Map<String, String> map = new HashMap<>();
        map.put(SERVER_SECURE_KEY_VAR, getSecureKey());
        map.put(SERVER_USERID_VAR, getUserId());
        map.put(SERVER_ALIAS_VAR, getChatAlias());

        return map;
    }

    /**
     * This clears the whole default preferences file, including entries written by other code, not
     * just the keys above.
     */
    public void clear() {
        sharedPreferences.edit().clear().apply();
    }
}
