/*
 * Defines the CARDIO and HEALTH modes, a PARAM_NAME key and a parser that never fails on bad
 * input.
 */
package com.evnomex.saludconectadaplugin.constants;

import android.util.Log;

public enum PulsiMode {

    CARDIO("CARDIO"),
    HEALTH("HEALTH");


    private final String pulsiMode;
    private static final String TAG = "PulsiMode";
    public static final String PARAM_NAME = "pulsiMode";

    PulsiMode(String pulsiMode) {
        this.pulsiMode = pulsiMode;
    }


    /**
     * Matches case-insensitively, so "cardio" gives CARDIO. Any other string, null or empty
     * included, logs an error and returns HEALTH, so callers always get a non-null mode.
     */
    public static PulsiMode newPulsiModeByString(String pulsiMode) {
        for (PulsiMode r : PulsiMode.values()) {
            if (r.pulsiMode.equalsIgnoreCase(pulsiMode)) {
                return r;
            }
        }
        PulsiMode defaultMode = PulsiMode.HEALTH;
        Log.e(TAG, "Error: Invalid RequestState value: " + pulsiMode + ". Defaulting to: " + defaultMode);
        return defaultMode;
    }


    public String getValue() {
        return pulsiMode;
    }

    @Override
    public String toString() {
        return this.getValue();
    }
}
