/*
 * Collects device positions from the network and GPS providers for a limited window and forwards
 * each fix to the server or to a local queue. onCreate takes the shared SQL queue from the
 * application and builds a connection object. onStartCommand puts the service in the foreground,
 * registers the listener and schedules a Timer task that removes the updates after 20 minutes.
 * Each fix becomes a StorageUnit, which is sent at once when internet is reported and otherwise
 * inserted into the persistent queue.
 */
package com.evnomex.saludconectadaplugin.location;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.evnomex.saludconectadaplugin.EvnomexApplication;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionService;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionUtils;
import com.evnomex.saludconectadaplugin.notification.Notification;
import com.evnomex.saludconectadaplugin.persistence.PersistentServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class LocationService extends Service {

  private static final String TAG = "LocationService";

  private Context context;

  /**
   * Shared queue owned by the application object; fixes taken while offline are inserted here.
   */
  private PersistentServiceSQL persistentServiceSQL;
  private RTHConnectionService rthConnectionService;

  //Tiempo mínimo entre actualizaciones de posición (15 segundos)
  private static final long MIN_TIME_BW_UPDATES = 1000 * 15;
  //Distancia mínima en metros entre actualizaciones de posición
  private static final long MIN_METERS_DISTANCE_CHANGE_FOR_UPDATES = 0;

  /**
   * 1000 * 60 * 20 = 1,200,000 ms, counted from each onStartCommand; when it elapses only the
   * location listener is removed, and the service is not stopped.
   */
  private static final long MAX_LOCATION_DURATION = 1000 * 60 * 20; //Cada 20 min

  // GPS
  private LocationManager locationManager;

  // timer handling
  private Timer timer;


  // Define a listener that responds to location updates
  private final LocationListener locationListener = new LocationListener() {
    // Both providers deliver to this one listener, so GPS and network fixes are converted and
    // routed the same way.
    public void onLocationChanged(Location location) {
      Log.d(TAG, "onLocationChanged():location:" + location);
      try{
        StorageUnit storageUnit = RTHConnectionUtils.getPostLocationStorageUnit(location);

        sendDataOrStore(storageUnit);
      }catch (JSONException e){
        // A fix whose JSON cannot be built is logged and dropped; it is neither sent nor stored.
        Log.e(TAG, "onLocationChanged():", e);
      }

    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
      Log.d(TAG, "onStatusChanged():provider:" + provider + " status:" + status + "extras:" + extras);
    }

    public void onProviderEnabled(String provider) {
      Log.d(TAG, "onProviderEnabled():provider:" + provider);
    }

    public void onProviderDisabled(String provider) {
      Log.d(TAG, "onProviderDisabled():provider:" + provider);
    }
  };

  /**
   * Runs on the Timer's own background thread rather than the main thread; being an inner class,
   * it reaches this service's locationManager.
   */
  class stopLocationUpdate extends TimerTask {
    public void run() {
      stopLocationUpdates();
    }
  }

  public LocationService() {
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    Log.d(TAG, "onCreate()");

    context = getApplicationContext();
    EvnomexApplication app = EvnomexApplication.getInstance(context);

    persistentServiceSQL = app.getPersistentServiceSQL();

    rthConnectionService = new RTHConnectionService(context);

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.d(TAG, "onStartCommand()");

    // Crear el canal de notificación antes de crear la notificación
    Notification.configureChannelForBackgroundServices(context);

    // Start the service as a foreground service with the notification
    try {
      // Uses notification id 1 on the channel configured just above; if this throws, the error is
      // only logged and location setup still goes ahead.
      startForeground(1, Notification.getNotificationBackground(this));
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }

    initLocationService(getApplicationContext());

    // A new Timer is created on every start command, so the 20-minute window restarts each time
    // the service is started.
    timer = new Timer();
    timer.schedule(new stopLocationUpdate(), MAX_LOCATION_DURATION);

    // We want this service to continue running until it is explicitly
    // stopped, so return sticky.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    Log.d(TAG, "onDestroy()");
    // Removes the listener so that no further fixes reach this destroyed instance;
    // stopForeground(true) also removes the foreground notification.
    stopLocationUpdates();

    Log.d(TAG, "onDestroy - OREO: " + Build.VERSION_CODES.O);
    stopForeground(true);
  }

  /**
   * Proceeds when either fine or coarse permission is granted and returns early only when both are
   * missing, leaving no listener registered. A disabled GPS provider does not stop registration:
   * the settings screen is opened and both providers are still requested.
   */
  private void initLocationService(Context context) {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

    // Verificar si se tienen los permisos requeridos
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
      &&
      ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
    ) {
      Log.d(TAG, "No se han concedido los permisos correspondientes");
      // El usuario debe conceder estos permisos primero.
      return;
    }
    // The last known positions are only logged and are never forwarded.
    Log.d(TAG, "GPS_PROVIDER: Última localización conocida: " + locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
    Log.d(TAG, "NETWORK_PROVIDER Última localización conocida: " + locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));

    // Obtener proveedores de localización disponibles
    Log.d(TAG, "-isGPSEnabled:" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    Log.d(TAG, "-isNetworkEnabled:" + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

    // Si no está activado el GPS redireccionamos al usuario a los ajustes para que lo active.
    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
      Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      // Necesario al lanzar una actividad desde un servicio
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // startActivity returns at once, so the check below still shows the state from before the
      // user acts in the settings screen.
      startActivity(intent);
      Log.d(TAG, "-isGPSEnabled:" + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    // Cargar los proveedores de localización
    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_METERS_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
    // Both registrations use a 15 s minimum interval and a 0 m minimum distance, so movement does
    // not limit the updates and only the time interval applies.
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_METERS_DISTANCE_CHANGE_FOR_UPDATES, locationListener);

    Log.d(TAG, "Providers cargados: " + locationManager.getProviders(true));

  }

  private void stopLocationUpdates() {
    Log.d(TAG, "Parando actualizaciones de localización");
    locationManager.removeUpdates(locationListener);
  }

  private void sendDataOrStore(StorageUnit storageUnit){
    // Connectivity is checked once per fix; the unit is either handed to sendData or inserted
    // locally, never both.
    if (rthConnectionService.isInternetAvailable(context)) { // send data
      rthConnectionService.sendData(storageUnit, context, true);
    } else { // Store data
      persistentServiceSQL.addElement(storageUnit);
    }
  }

}
