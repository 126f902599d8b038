// Stand-in for the Samsung Health data SDK's pending result (see HealthDataStore).
package com.samsung.android.sdk.healthdata;

import android.os.Handler;
import android.os.Looper;

public class HealthResultHolder<T> {

    public interface ResultListener<T> {
        void onResult(T result);
    }

    private final T result;

    HealthResultHolder(T result) {
        this.result = result;
    }

    /**
     * Returns at once here; the SDK's await blocks until the result arrives.
     */
    public T await() {
        return result;
    }

    /** Delivers the result later on the main thread, as the app's answer arrives. */
    public void setResultListener(ResultListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(result));
    }
}
