/*
 * Runs as a sticky foreground Android service that keeps trying to link a pulse oximeter through
 * the Lifevit SDK and forwards its readings. onCreate registers a device listener and an oximeter
 * listener on the shared SDK manager. It then starts a timer that, while no measurement is in
 * progress, checks Bluetooth and location permission and asks the SDK to connect to the stored MAC
 * address or to any device. Connection callbacks broadcast a numeric state and set or clear
 * measureInProgress. Result callbacks keep the last pulse and SpO2 values and, on each change,
 * broadcast the measure and either upload it or queue it in SQL storage. onDestroy stops the timer
 * and detaches both listeners.
 */
package com.evnomex.saludconectadaplugin.lifevit;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evnomex.saludconectadaplugin.EvnomexApplication;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionService;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionUtils;
import com.evnomex.saludconectadaplugin.constants.Broadcast;
import com.evnomex.saludconectadaplugin.constants.DeviceType;
import com.evnomex.saludconectadaplugin.constants.Devices;
import com.evnomex.saludconectadaplugin.constants.MeasureType;
import com.evnomex.saludconectadaplugin.constants.NotificationId;
import com.evnomex.saludconectadaplugin.constants.NotificationMessage;
import com.evnomex.saludconectadaplugin.notification.Notification;
import com.evnomex.saludconectadaplugin.persistence.PersistentServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAO;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAOImpl;
import com.evnomex.saludconectadaplugin.vo.Device;

import es.lifevit.sdk.LifevitSDKManager;
import es.lifevit.sdk.LifevitSDKOximeterData;
import es.lifevit.sdk.listeners.LifevitSDKDeviceListener;
import es.lifevit.sdk.listeners.LifevitSDKOximeterListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class LifeVitOxyService extends Service {

    private static final String TAG = "LifeVitOxyService";

    private LifevitSDKManager lifevitSDKManager;
    private LifevitSDKDeviceListener listener;

    private RTHConnectionUtils rthConnectionUtils;
    private RTHConnectionService rthConnectionService;
    private PersistentServiceSQL persistentServiceSQL;

    private Context context;

    private DevicesDAO devicesDAO;
    /**
     * Gates the timer task: while true, no new search is started. It is set by connection status 2
     * and by each progress callback, and cleared only in onCreate and on a status other than 1 or
     * 2.
     */
    private boolean measureInProgress;
    private boolean save;
    /**
     * Reloaded from the devices table on every search, overwritten by saveOxyMacAddress and set to
     * null in onDestroy.
     */
    private String macAddress;
    private Timer timer;

    /**
     * Zero means no reading yet. Zeroing them makes the next positive result count as a change, so
     * it is sent again.
     */
    private int lastPi, lastPulse, lastSPO2;

    /**
     * Connection state broadcast when no MAC is stored, before an unaddressed connect.
     */
    private static final int SCAN_DEVICES = 5;

    /**
     * Timeout in milliseconds handed to each lifevitSDKManager.connectDevice call.
     */
    private static final long TIME_TO_DEVICE_CONNECT = 50000; // 50 segundos
    /**
     * Timer period in milliseconds, so a search can be retried every 5 seconds while none is in
     * progress.
     */
    private static final int CHECK_OXYMETER_CONNECTION_INTERVAL = 5000; // 5 segundos

    private Notification notification;

    @Override
    public void onCreate() {

        Log.d(TAG, "onCreate");

        context = getApplicationContext();

        // The SDK manager comes from the application object and outlives this service, which is
        // why onDestroy must remove the listeners added here.
        lifevitSDKManager = EvnomexApplication.getInstance(context).getLifevitSDKManager();

        listener = createLifevitSDKDeviceListener();

        lifevitSDKManager.addDeviceListener(listener);
        lifevitSDKManager.setOximeterListener(createLifevitSDKOxyListener());

        persistentServiceSQL = EvnomexApplication.getInstance(context).getPersistentServiceSQL();

        rthConnectionUtils = new RTHConnectionUtils(context);
        devicesDAO = new DevicesDAOImpl(context);

        notification = new Notification();

        measureInProgress = false;
        sendBroadcastConexion(0);

        timer = new Timer();
        // First run after 1000 ms, then every CHECK_OXYMETER_CONNECTION_INTERVAL ms, on the
        // Timer's own background thread.
        timer.schedule(new connectDevice(), 1000, CHECK_OXYMETER_CONNECTION_INTERVAL);
        rthConnectionService = new RTHConnectionService(context);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // On Android 8 and later a notification needs an existing channel, so the channel is
        // configured before startForeground posts one.
        Notification.configureChannelForBackgroundServices(getApplicationContext());

        try {
            startForeground(1, Notification.getNotificationBackground(this));
        }catch (Exception e){
            // A failed startForeground is only logged, and the service keeps running in the
            // background.
            Log.e(TAG, e.getMessage());
        }
        // START_STICKY has the system recreate the service after killing it. onStartCommand may
        // then get a null intent, which is never read here.
        return START_STICKY;
    }


    private void searchDeviceForConnect() {
        // Reading storage on every tick lets a MAC saved by the status-2 callback be used by the
        // next search.
        macAddress = getMacAddressFromStorage();
        // Example: a stored MAC gives an addressed connect. A null or empty value broadcasts state
        // 5 and connects to any device found.
        if (isOxyMacAddress()) {
            Log.d(TAG, "searchDeviceForConnect. Buscando dispositivo: " + macAddress);
            lifevitSDKManager.connectDevice(2, TIME_TO_DEVICE_CONNECT, macAddress);
        } else {
            sendBroadcastConexion(SCAN_DEVICES);
            Log.d(TAG, "searchDeviceForConnect. Buscando dispositivos...");
            lifevitSDKManager.connectDevice(2, TIME_TO_DEVICE_CONNECT);
        }
    }

    private boolean isOxyMacAddress() {
        return !TextUtils.isEmpty(macAddress);
    }

    private String getMacAddressFromStorage() {
        Device device = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.OXIMETRO, Devices.LIFEVIT.getValue());
        // Null when no Lifevit oximeter row exists, which leads to an unaddressed search.
        return device != null ? device.getMac() : null;
    }

    private LifevitSDKDeviceListener createLifevitSDKDeviceListener() {
        return new LifevitSDKDeviceListener() {

            /**
             * Evento que se lanza en caso de que se produzca un error al intentar conectar un dispositivo
             * @param deviceType tipo de dispositivo
             * @param errorCode código de error
             */
            @Override
            public void deviceOnConnectionError(int deviceType, int errorCode) {
                Log.d(TAG, "deviceOnConnectionError: "+errorCode);
                rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_OXI_LIFEVIT_M70C.getValue(), 0);
                // Readings are reset so values from a later connection are treated as new.
                lastPi = 0;
                lastPulse = 0;
                lastSPO2 = 0;
                sendBroadcastConexion(0);
            }

            @Override
            public void deviceOnConnectionChanged(int deviceType, int status) {
                // The SDK is asked for the address of device type 2. It is only used when status
                // is 2.
                String macAddress = lifevitSDKManager.getDeviceAddress(2);
                Log.d(TAG, "deviceOnConnectionChanged: MAC:  '" + macAddress + "' STATUS: '" + status +"'." );
                if (2 == deviceType) {
                    // Any status other than 2 or 1 counts as disconnected. Clearing
                    // measureInProgress lets the timer resume searching.
                    if (status != 2 && status != 1) {
                        sendBroadcastConexion(0);
                        measureInProgress = false;
                        lastPi = 0;lastPulse = 0;lastSPO2 = 0;
                    } else {
                        if(status == 1) {
                            sendBroadcastConexion(1);
                            // Status 1 resets readings but leaves measureInProgress unchanged.
                            lastPi = 0;lastPulse = 0;lastSPO2 = 0;
                        } else if(status == 2) {
                            sendBroadcastConexion(2);
                            // Setting this stops the timer from starting new searches while this
                            // connection lasts.
                            measureInProgress = true;
                            // An empty address from the SDK is not stored.
                            if (!"".equals(macAddress)) {
                                saveOxyMacAddress(macAddress);
                            }
                        }
                    }
                }
            }
        };
    }

    private LifevitSDKOximeterListener createLifevitSDKOxyListener (){
        return new LifevitSDKOximeterListener (){

            @Override
            public void oximeterDeviceOnProgressMeasurement(int oxy) {
                // Progress also marks a measurement as running, so the timer stays idle even if no
                // status 2 was seen.
                measureInProgress = true;
                String macAddress = lifevitSDKManager.getDeviceAddress(2);
                Log.d(TAG, "OxyhearteviceOnProgressMeasurement: " +
                        "MAC:  '" + macAddress + "'" +
                        " oxy: '" + oxy +"'." );
            }

            @Override
            public void oximeterDeviceOnResult(LifevitSDKOximeterData lifevitSDKOximeterData) {
                String macAddress = lifevitSDKManager.getDeviceAddress(2);
                Log.d(TAG, "oximeterDeviceOnResult: " +
                        "MAC:  '" + macAddress + "'" +
                        " lifevitSDKOximeterData: '" + lifevitSDKOximeterData +"'." );

                // A value is taken only if it is positive and differs from the last one. Example:
                // lastPulse 72 and lpm 72 sends nothing. lpm 75 sets lastPulse to 75 and sends one
                // pulse measure. lpm 0 is ignored and 75 is kept. PI is only remembered here.
                if (lastPi != lifevitSDKOximeterData.getPi() && lifevitSDKOximeterData.getPi() > 0) {
                    lastPi = lifevitSDKOximeterData.getPi();
                }
                if (lastPulse != lifevitSDKOximeterData.getLpm() && lifevitSDKOximeterData.getLpm() > 0) {
                    lastPulse = lifevitSDKOximeterData.getLpm();
                    guardaUltimaMedidaLpm();
                }
                if (lastSPO2 != lifevitSDKOximeterData.getSpO2() && lifevitSDKOximeterData.getSpO2() > 0) {
                    lastSPO2 = lifevitSDKOximeterData.getSpO2();
                    guardaUltimaMedidaSp02();
                }
            }
        };
    }

    private void guardaUltimaMedidaPi() {
        try {
            // Timestamp with milliseconds and a numeric zone offset such as +0100, built fresh per
            // call because SimpleDateFormat is not thread-safe.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Date date = new Date();
            String fecha = dateFormat.format(date);
            StorageUnit unit = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PI,lastPi+"", Devices.M70C.getValue(), fecha);
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PI.getValue(), unit.getJson());
            sendDataOrStore(unit);
            sendBroadcastConexion(2);
        } catch (JSONException e) {
            Log.e(TAG, "Error formando json: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Error procesando medidas json: ", e);
        }
    }
    private void guardaUltimaMedidaSp02() {
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Date date = new Date();
            String fecha = dateFormat.format(date);
            // Order per measure: build the unit, broadcast its JSON locally, upload or queue it,
            // then rebroadcast state 2.
            StorageUnit unit = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.OXYGENO,lastSPO2+"", Devices.M70C.getValue(), fecha);
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_OXIGENO.getValue(), unit.getJson());
            sendDataOrStore(unit);
            sendBroadcastConexion(2);
        } catch (JSONException e) {
            Log.e(TAG, "Error formando json: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Error procesando medidas json: ", e);
        }
    }
    private void guardaUltimaMedidaLpm() {
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Date date = new Date();
            String fecha = dateFormat.format(date);
            // Same steps as the SpO2 path, with the pulse value and the pulse broadcast key.
            StorageUnit unit = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PULSO,lastPulse+"", Devices.M70C.getValue(), fecha);
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PULSO.getValue(), unit.getJson());
            sendDataOrStore(unit);
            sendBroadcastConexion(2);
        } catch (JSONException e) {
            Log.e(TAG, "Error formando json: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Error procesando medidas json: ", e);
        }
    }


    /**
     * Only an existing Lifevit oximeter row is updated. If there is none, the MAC is kept in
     * memory only, and nothing is persisted or sent.
     */
    private void saveOxyMacAddress(String macAddress) {
        Log.d(TAG, "saveOxyMacAddress: " + macAddress);
        this.macAddress = macAddress;
        Device device = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.OXIMETRO, Devices.LIFEVIT.getValue());
        if (device != null) {
            device.setMac(macAddress);
            device.setPlatform("android");
            devicesDAO.updateDeviceMac(device);
            try {
                // The device update goes through the same online-or-queue path as measures.
                sendDataOrStore(rthConnectionUtils.getPutDeviceStorageUnit(device));
            } catch (JSONException e) {
                Log.e(TAG, "Error formando json: ", e);
            }
        }

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Listeners see state 0 and the Bluetooth warning is removed, because no timer will clear
        // it later.
        sendBroadcastConexion(0);
        notification.cancelNotification(context, NotificationId.BLUETOOTH_OFF.getId());

        macAddress = null;

        if(timer != null){
            // cancel stops future runs, purge drops the cancelled task, and the null check makes a
            // second onDestroy harmless.
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if(listener != null) {
            // Both listeners are detached together because the shared SDK manager would otherwise
            // keep calling into this destroyed service.
            lifevitSDKManager.removeDeviceListener(listener);
            lifevitSDKManager.setOximeterListener(null);
            listener = null;
        }

        Log.d(TAG, "onDestroy - OREO: " + Build.VERSION_CODES.O);
        // Passing true also removes the foreground notification.
        stopForeground(true);

        super.onDestroy();
    }

    private void sendBroadcastConexion(int estado) {
        // Each connection state goes out as a number under one broadcast key: 0, 1, 2 or
        // SCAN_DEVICES.
        rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_OXI_LIFEVIT_M70C.getValue(), estado);
    }

    private void sendDataOrStore(StorageUnit unit) {
        // When offline, the unit is stored in persistentServiceSQL rather than sent.
        if (rthConnectionService.isInternetAvailable(context)) {
            rthConnectionService.sendData(unit, context, true);
        } else {
            persistentServiceSQL.addElement(unit);
        }
    }

    /**
     * Runs every tick on the Timer thread. It either warns about Bluetooth or permission, or
     * starts a search when idle.
     */
    class connectDevice extends TimerTask{
        @Override
        public void run() {
            Log.d(TAG, "connectDevice. Comprobando bluetooth... ");
            Log.d(TAG, "Medida guardada: "+save);
            Log.d(TAG, "Medición en progreso: "+measureInProgress);
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Si el bluetooth está activado y se tienen permisos, continúa, de lo contrario se lanza una notificación
            if(!bluetoothAdapter.isEnabled() || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                notification.showNotification(context, NotificationId.BLUETOOTH_OFF.getId(),
                        NotificationMessage.BLUETOOTH_OFF_TITULO.getText(), NotificationMessage.BLUETOOTH_OFF_MESSAGE.getText());
            }else {
                // Realiza búsqueda del dispositivo, siempre y cuando no haya una medición en progreso y el bluetooth esté activado
                if (!measureInProgress && bluetoothAdapter.isEnabled()) {
                    // Se elimina la notificación de permisos y bluetooth en el caso de estar mostrada y se procede a buscar el dispositivo
                    notification.cancelNotification(context, NotificationId.BLUETOOTH_OFF.getId());
                    // The search call returns right away. measureInProgress stays false until a
                    // callback sets it, so later ticks may issue further connect calls.
                    searchDeviceForConnect();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind. The service is only started.
        return null;
    }
}
