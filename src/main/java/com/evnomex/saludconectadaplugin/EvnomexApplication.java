/*
 * Keeps one shared instance per process that owns a LifevitSDKManager, an IonicStorageServiceSQL
 * and a PersistentServiceSQL, all built from the Context given to the first getInstance call.
 * Later calls return the same objects and ignore their Context, so the plugin and SyncService read
 * and write the same key-value store and the same pending-measure store.
 */
package com.evnomex.saludconectadaplugin;

import android.content.Context;

import com.evnomex.saludconectadaplugin.persistence.PersistentServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.comun.IonicStorageServiceSQL;

import es.lifevit.sdk.LifevitSDKManager;

public class EvnomexApplication {

    private LifevitSDKManager lifevitSDKManager;
    private IonicStorageServiceSQL ionicStorageServiceSQL;
    private PersistentServiceSQL persistentServiceSQL;
    private static EvnomexApplication instance;

    /**
     * Synchronized so that two threads cannot both see null and each build a separate instance
     * with its own stores; callers pass the application context.
     */
    public static synchronized EvnomexApplication getInstance(Context context) {
        if (instance == null) {
            instance = new EvnomexApplication(context);
        }
        return instance;
    }

    private EvnomexApplication(Context context) {
        lifevitSDKManager = new LifevitSDKManager(context);
        ionicStorageServiceSQL = new IonicStorageServiceSQL(context);
        persistentServiceSQL = new PersistentServiceSQL(context);
    }

    public LifevitSDKManager getLifevitSDKManager() {
        return lifevitSDKManager;
    }

    public IonicStorageServiceSQL getIonicStorageServiceSQL() {
        return ionicStorageServiceSQL;
    }

    public PersistentServiceSQL getPersistentServiceSQL() { return persistentServiceSQL;}
}
