// Stand-in for the Samsung Health data SDK's store connection. The real store talks to the Samsung
// Health app, a host program that can't be had here; this one keeps what a run supplies with
// supply(): the records, devices and permission answers the app would give.
package com.samsung.android.sdk.healthdata;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HealthDataStore {

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed(HealthConnectionErrorResult error);

        void onDisconnected();
    }

    /** What the Samsung Health app holds: {"records": {type: [..]}, "devices": {uuid: {model, manufacturer}}, "permissions": {type: answer}}. */
    static volatile JSONObject host = new JSONObject();
    /** Types the user has granted reading of, kept across connections as the app keeps them. */
    static final Set<String> granted = Collections.synchronizedSet(new HashSet<String>());

    /** The one way for a run to supply the app's records and the user's permission answers. */
    public static void supply(JSONObject data) {
        host = data;
        granted.clear();
    }

    private final ConnectionListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    public HealthDataStore(Context context, ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * Always succeeds and calls onConnected on the main thread; the SDK can call
     * onConnectionFailed instead, for example when Samsung Health is not installed.
     */
    public void connectService() {
        main.post(() -> {
            connected = true;
            listener.onConnected();
        });
    }

    public void disconnectService() {
        connected = false;
        main.post(listener::onDisconnected);
    }

    static void checkConnected(HealthDataStore store) {
        if (store == null || !store.connected) {
            throw new IllegalStateException("The health data store is not connected");
        }
    }
}
