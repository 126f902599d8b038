/*
 * Defines the READY and PENDING states and parses them strictly from strings.
 */
package com.evnomex.saludconectadaplugin.constants;

import android.util.Log;

public enum RequestState {

    READY("READY"),
    PENDING("PENDING");


    private final String state;
    private static final String TAG = "RequestState";

    RequestState(String state) {
        this.state = state;
    }


    /**
     * Unlike the other lookups in this package, an unmatched or null string is logged and then
     * raises IllegalArgumentException. "ready" still matches READY because case is ignored.
     */
    public static RequestState newRequestStateByString(String state) {
        for (RequestState r : RequestState.values()) {
            if (r.state.equalsIgnoreCase(state)) {
                return r;
            }
        }
        String errorMessage = "Error: Invalid RequestState value: " + state;
        Log.e(TAG, errorMessage);
        throw new IllegalArgumentException(errorMessage);
    }

    public String getValue() {
        return state;
    }

    @Override
    public String toString() {
        return this.getValue();
    }
}
