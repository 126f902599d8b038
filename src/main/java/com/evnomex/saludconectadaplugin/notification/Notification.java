package com.evnomex.saludconectadaplugin.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

/**
 * Builds the ongoing, silent, low-priority notification for background services. It keeps the last
 * title in memory so the same title is not posted again.
 */
public class Notification {

  public static final String BACKGROUND_SERVICES_CHANNEL_ID = "background-services-channel";
  private static final String channelName = "Background Services";
  /**
   * Last title shown by this instance. showNotification ignores a call whose title equals it, and
   * cancelNotification resets it to "" so the next call always posts.
   */
  private String finalTitle = "";

  /**
   * Removes nothing. If any notification of the app is active, the first one is replaced by the
   * standard background notification under its own id, and the notificationId argument is
   * overwritten.
   */
  public void cancelNotification(Context context, int notificationId) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
    int statusBarNotificationsLength = statusBarNotifications.length;

    if (statusBarNotificationsLength > 0) {
      notificationId = statusBarNotifications[0].getId();

      android.app.Notification notification = getNotificationBackground(context);
      notificationManager.notify(notificationId, notification);
    }
    this.finalTitle = "";
  }

  /**
   * title and description are string resource names, not display text; they are looked up in the
   * package's string resources.
   */
  public void showNotification(Context context, int notificationId, String title, String description) {
    //Compruebo tener un título distinto al anterior.
    if (!this.finalTitle.equals(title)) {
      this.finalTitle = title;
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setContentTitle(getStringResourceByName(context, title))
        .setPriority(NotificationCompat.PRIORITY_LOW) // Prioridad baja
        .setSound(null) // Desactiva el sonido
        .setOngoing(true) // Mantenerla sin opción de eliminarla si está mostrando un foreground service
        .setSmallIcon(getIntResourceByName(context, "notification_icon_saludconectada"))
        .setContentText(getStringResourceByName(context, description));

      NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
      bigTextStyle.bigText(getStringResourceByName(context, description));
      bigTextStyle.setBigContentTitle(getStringResourceByName(context, title));
      builder.setStyle(bigTextStyle);

      // Verificar si el canal ya existe, y si no, crearlo
      if (notificationManager.getNotificationChannel(BACKGROUND_SERVICES_CHANNEL_ID) == null) {
        NotificationChannel channel = new NotificationChannel(
          BACKGROUND_SERVICES_CHANNEL_ID,
          channelName,
          NotificationManager.IMPORTANCE_LOW // La más baja
        );

        // Configuración del canal
        channel.setSound(null, null);  // Sin sonido
        notificationManager.createNotificationChannel(channel);
      }

      // Usar el mismo canal para el builder
      builder.setChannelId(BACKGROUND_SERVICES_CHANNEL_ID);

      // Establecer categoría de la notificación
      builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

      // it is possible for there to be multiple notifications for one package
      // we can obtain the notification in background and use its ID
      StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
      int statusBarNotificationsLength = statusBarNotifications.length;
      int notifId = notificationId;

      // Reuses the id of the first active notification, for example the foreground service's id 1.
      // The new text then replaces that notification instead of adding a second one. With none
      // active, the given id is used.
      if (statusBarNotificationsLength > 0) {
        notifId = statusBarNotifications[0].getId();
      }

      android.app.Notification notification = builder.build();
      notificationManager.notify(notifId, notification);

    }
  }

  /**
   * Notification passed to startForeground; its channel must already exist, which is why
   * configureChannelForBackgroundServices runs first.
   */
  public static android.app.Notification getNotificationBackground(Context context) {
    return new NotificationCompat.Builder(context, BACKGROUND_SERVICES_CHANNEL_ID)
      .setPriority(NotificationCompat.PRIORITY_LOW) // Prioridad baja
      .setSmallIcon(getIntResourceByName(context, "notification_icon_saludconectada"))
      .setContentTitle(getStringResourceByName(context, "monitoriza_title"))
      .setContentText(getStringResourceByName(context, "monitoriza_description"))
      .setSound(null) // Desactiva el sonido
      .setOngoing(true) // Mantenerla sin opción de eliminarla si está mostrando un foreground service
      .setAutoCancel(false)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .build();
  }

  /**
   * Looks up a drawable by name in the app package. getIdentifier returns 0 when there is no
   * match.
   */
  public static int getIntResourceByName(Context context, String resourceName) {
    return context.getResources().getIdentifier(resourceName, "drawable", context.getApplicationInfo().packageName);
  }

  /**
   * Resolves a string resource by name. A name with no matching resource gives id 0, which
   * getString cannot resolve.
   */
  public static String getStringResourceByName(Context context, String resourceName) {
    String packageName = context.getPackageName();
    int resId = context.getResources().getIdentifier(resourceName, "string", packageName);
    return context.getString(resId, "");
  }

  /**
   * Called before every startForeground. It creates the channel only when absent, so an existing
   * channel and any user changes to it are left as they are.
   */
  public static void configureChannelForBackgroundServices(Context context) {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Verifica si el canal ya existe; si no, créalo
    if (notificationManager.getNotificationChannel(Notification.BACKGROUND_SERVICES_CHANNEL_ID) == null) {
      NotificationChannel channel = new NotificationChannel(
        Notification.BACKGROUND_SERVICES_CHANNEL_ID,
        Notification.channelName,
        NotificationManager.IMPORTANCE_LOW // Prioridad baja para que sea silencioso
      );
      channel.setDescription("Canal para servicios en segundo plano");
      channel.setSound(null, null);  // Sin sonido

      notificationManager.createNotificationChannel(channel);
    }
  }

}
