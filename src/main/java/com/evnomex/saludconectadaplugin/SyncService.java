/*
 * Foreground service that retries the measures queued in PersistentServiceSQL. onStartCommand
 * caches the context and both services, schedules SyncServiceTimer to run at once and then every
 * 10 seconds, and shows a notification through startForeground. On each tick, when the store has
 * rows and internet is reachable, it fetches the units due under a 30-second window, deletes those
 * that reached the retry limit and sends the rest until the connection service reports a problem.
 * onDestroy cancels the timer.
 */
package com.evnomex.saludconectadaplugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.evnomex.saludconectadaplugin.connection.RTHConnectionService;
import com.evnomex.saludconectadaplugin.notification.Notification;
import com.evnomex.saludconectadaplugin.persistence.PersistentServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SyncService extends Service{

    private static final String TAG = "SyncService";

    /**
     * One Timer runs every scheduled task on a single background thread. Each onStartCommand adds
     * another task, which is why the plugin stops the service before starting it.
     */
    private Timer timer = new Timer();

    /**
     * Passed to getAllElementsToSendByTime as its time argument on every tick.
     */
    private static final int TIME_TO_RETRY_PENDING_MEASURES_IN_MILIS = 30000;
    /**
     * A unit with 10 or more retries is deleted instead of being sent again.
     */
    private static final int NUMBER_MAX_OF_RETRY = 10;
    /**
     * Converted to milliseconds when scheduling: 10 * 1000 = 10000 ms between ticks.
     */
    private static final int SLEEP_FOR_SECONDS = 10;

    Context context;
    private PersistentServiceSQL persistentService;
    private RTHConnectionService rthConnectionService;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");

        // get application context
        context = getApplicationContext();

        // These fields must be set before the timer is scheduled, since the first tick has no
        // delay and reads them from the timer thread.
        persistentService = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        rthConnectionService = new RTHConnectionService(context);

        // we schedule the call to timer task every 10 seconds
        timer.schedule(new SyncServiceTimer(), 0, SLEEP_FOR_SECONDS * 1000);

        Notification.configureChannelForBackgroundServices(context);
        // A failure of startForeground is only logged; the timer keeps running.
        try {
            // Start the service in foreground (will not be killed) and and display notification
            startForeground(1, Notification.getNotificationBackground(this));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy()");
        // The null check covers a second onDestroy; a cancelled Timer cannot take new tasks, so a
        // later start needs a new service instance.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Nested class of Service
    class SyncServiceTimer extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "SyncServiceTimer - TimerTask - " + Thread.currentThread().getName());
            // The lock is the TimerTask itself, and all ticks already run one after another on the
            // single timer thread.
            synchronized (this) {
                if (isDataToSync()) {
                    if (isInternetConnectionAvailable()) {
                        List<StorageUnit> elementsToSend = getElementsToSync();
                        Log.d(TAG, "isDataToSync() - There are " + elementsToSend.size() + " elements READY to sync.");
                        // The problem flag is cleared at the start of each pass. Once it is set,
                        // the rest of the list is not sent, but units over the retry limit are
                        // still deleted.
                        rthConnectionService.setConnectionProblem(false);
                        for (StorageUnit storageUnitElement : elementsToSend) {
                            if (elementShouldNOTBeRetried(storageUnitElement)) {
                                Log.d(TAG, "Deleting data to send - No more retries!:" + storageUnitElement.get_id());
                                persistentService.deleteElement(storageUnitElement);
                            } else {
                                if (!rthConnectionService.isConnectionProblem()) {
                                    Log.d(TAG, "Preparing to sync measure ID:" + storageUnitElement.get_id());
                                    rthConnectionService.sendData(storageUnitElement, context, false);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isDataToSync() {
        int numElements = persistentService.countAll();
        Log.d(TAG, "isDataToSync() - There are " + numElements + " elements to sync.");
        return numElements > 0;
    }

    private boolean isInternetConnectionAvailable() {
        return rthConnectionService.isInternetAvailable(context);
    }

    private List<StorageUnit> getElementsToSync() {
        return persistentService.getAllElementsToSendByTime(TIME_TO_RETRY_PENDING_MEASURES_IN_MILIS);
    }

    private boolean elementShouldNOTBeRetried(StorageUnit storageUnit) {
        return storageUnit.getRetries() >= NUMBER_MAX_OF_RETRY;
    }
}
