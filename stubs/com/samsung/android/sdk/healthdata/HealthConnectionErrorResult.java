// Stand-in for the Samsung Health data SDK's connection error (see HealthDataStore): the store
// stand-in always connects, so nothing here is ever reported.
package com.samsung.android.sdk.healthdata;

import android.app.Activity;

public class HealthConnectionErrorResult {
    private final int errorCode;
    private final boolean resolution;

    HealthConnectionErrorResult(int errorCode, boolean resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        return resolution;
    }

    /**
     * Does nothing here; the SDK opens Samsung Health so the user can resolve the error.
     */
    public void resolve(Activity activity) {
    }
}
