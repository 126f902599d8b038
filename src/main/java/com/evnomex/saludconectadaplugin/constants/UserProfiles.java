/*
 * Defines the GENERICO and CARDIO user profiles, a PARAM_NAME key and a lenient parser.
 */
package com.evnomex.saludconectadaplugin.constants;

import android.util.Log;

public enum UserProfiles {

    GENERICO("GENERICO"),
    CARDIO("CARDIO");

    private final String userProfile;
    private static final String TAG = "UserProfiles";
    public static final String PARAM_NAME = "userProfile";

    UserProfiles(String userProfile) {
        this.userProfile = userProfile;
    }


    /**
     * Matches the value case-insensitively. Any other string, null included, is logged and mapped
     * to GENERICO, so the result is never null. Example: "Cardio" gives CARDIO, and "admin" gives
     * GENERICO.
     */
    public static UserProfiles newUserProfileByString(String userProfile) {
        for (UserProfiles u : UserProfiles.values()) {
            if (u.getValue().equalsIgnoreCase(userProfile)) {
                return u;
            }
        }
        UserProfiles defaultMode = UserProfiles.GENERICO;
        Log.e(TAG, "Error: Invalid RequestState value: " + userProfile + ". Defaulting to: " + defaultMode);
        return defaultMode;
    }


    public String getValue() {
        return userProfile;
    }

    @Override
    public String toString() {
        return this.getValue();
    }
}
