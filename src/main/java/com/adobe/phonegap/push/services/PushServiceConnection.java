/*
 * Manages the foreground state of PushForegroundService through a one-shot binding. When the bind
 * completes, it either starts the service, puts it in the foreground with a low-priority
 * notification and launches the stored intent, or takes the service out of the foreground. In both
 * cases it then unbinds itself. The action is fixed when the object is built: the Intent
 * constructor keeps INIT, and the ACTION constructor sets the action with no intent. The
 * notification's title, text and icon are looked up by resource name in the host package.
 */
package com.adobe.phonegap.push.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class PushServiceConnection implements ServiceConnection {

    /**
     * INIT starts the foreground state and launches the stored intent; any other value (here only
     * CLOSE) stops the foreground state.
     */
    public enum ACTION {INIT, CLOSE}

    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    private static final String CHANNEL_NAME = "Foreground Service Channel";

    private Intent intentToLaunch;
    Context context;
    private ACTION action = ACTION.INIT;

    public PushServiceConnection(Context context, Intent intentToLaunch) {
        this.context = context;
        this.intentToLaunch = intentToLaunch;
    }

    public PushServiceConnection(Context context, ACTION action) {
        // Chains to the Intent constructor with a null intent, so a connection built this way has
        // nothing to launch or to attach to the notification.
        this(context, (Intent) null);
        this.action = action;

    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        PushForegroundService.LocalBinder binder = (PushForegroundService.LocalBinder) iBinder;
        PushForegroundService mService = binder.getService();

        if (this.action.equals(ACTION.INIT)) {
            // The service is started as well as bound, so it stays alive after the unbind below.
            context.startForegroundService(new Intent(context, PushForegroundService.class));
            mService.startForeground(2, getNotification(intentToLaunch));
            context.startActivity(intentToLaunch);
        } else {
            // Passing true also removes the foreground notification.
            mService.stopForeground(true);
        }
        // Unbinding as soon as the action has run makes each bind carry out exactly one operation.
        context.unbindService(this);
    }

    @Override
    public void onBindingDied(ComponentName name) {
        Log.w("Push", "Binding has dead.");
    }

    @Override
    public void onNullBinding(ComponentName name) {
        Log.w("Push", "Bind was null.");
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Log.w("Push", "Service is disconnected..");
    }

    private Notification getNotification(Intent notificationIntent) {
        createNotificationChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(context.getResources().getIdentifier("push_notification_call_title", "string", context.getPackageName())))
                .setContentText(context.getString(context.getResources().getIdentifier("push_notification_call_text", "string", context.getPackageName())))
                .setAutoCancel(true)
                .setSmallIcon(context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()))
                .setPriority(NotificationCompat.PRIORITY_LOW);

        return builder.build();
    }

    private void createNotificationChannel() {
        // Creating a channel that already exists with this id does not add a second one, so
        // calling this before every notification is harmless; NotificationChannel needs API 26 or
        // higher.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(channel);
    }
}
