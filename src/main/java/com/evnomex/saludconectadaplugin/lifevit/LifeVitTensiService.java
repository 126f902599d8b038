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

import es.lifevit.sdk.LifevitSDKHeartData;
import es.lifevit.sdk.LifevitSDKManager;
import es.lifevit.sdk.listeners.LifevitSDKDeviceListener;
import es.lifevit.sdk.listeners.LifevitSDKHeartListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * LifeVitTensiService es el servicio para gestionar la informacion
 * procedente del tensiometro Lifevit BPM200
 */
public class LifeVitTensiService extends Service {
    private static final String TAG = "LifeVitTensiService";
    private LifevitSDKDeviceListener listener;
    private LifevitSDKManager lifevitSDKManager;
    private DevicesDAO devicesDAO;
    private Notification notification;
    private String macAddress;
    private Context context;
    private RTHConnectionUtils rthConnectionUtils;
    private RTHConnectionService rthConnectionService;
    private PersistentServiceSQL persistentServiceSQL;
    private boolean save;
    private boolean measureInProgress;
    /**
     * Connection timeout passed to the SDK for each attempt: 50 * 1000 = 50000 ms.
     */
    private static final long TIME_TO_DEVICE_CONNECT = 50 * 1000;
    /**
     * Status value broadcast while scanning for an unpaired device. The other values are 0 for
     * disconnected, 1 for connecting and 2 for connected.
     */
    private static final int SCAN_DEVICES = 5;
    private static final int CHECK_TENSIOMETER_CONNECTION_INTERVAL = 5000;
    private Timer timer;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        context = getApplicationContext();
        lifevitSDKManager = EvnomexApplication.getInstance(context).getLifevitSDKManager();
        listener = createLifevitSDKDeviceListener();
        lifevitSDKManager.addDeviceListener(listener);
        lifevitSDKManager.setHeartListener(createLifevitSDKHeartListener());
        persistentServiceSQL = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        rthConnectionUtils = new RTHConnectionUtils(context);
        devicesDAO = new DevicesDAOImpl(context);
        notification = new Notification();
        measureInProgress = false;
        sendBroadcastConexion(0);
        timer = new Timer();
        // The first check runs after 1 s and then every 5000 ms on the Timer's own thread, not the
        // main thread.
        timer.schedule(new connectDevice(), 1000, CHECK_TENSIOMETER_CONNECTION_INTERVAL);
        rthConnectionService = new RTHConnectionService(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        Notification.configureChannelForBackgroundServices(context);
        try {
            // If startForeground throws, the error is logged and the service keeps running.
            // START_STICKY asks the system to recreate the service after it is killed.
            startForeground(1, Notification.getNotificationBackground(this));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return START_STICKY;
    }

    /**
     * connectDevice comprueba periodicamente el estado del bluetooth y conecta el dispositivo
     */
    class connectDevice extends TimerTask{
        @Override
        public void run() {
            Log.d(TAG, "connectDevice. Comprobando bluetooth... ");
            Log.d(TAG, "Medida guardada: " + save);
            Log.d(TAG, "Medición en progreso: " + measureInProgress);
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // The notification is shown again on every tick while Bluetooth is off or fine
            // location permission is missing. It is cancelled only once both conditions clear.
            if (!mBluetoothAdapter.isEnabled() || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                notification.showNotification(context, NotificationId.BLUETOOTH_OFF.getId(), NotificationMessage.BLUETOOTH_OFF_TITULO.getText(), NotificationMessage.BLUETOOTH_OFF_MESSAGE.getText());
            } else {
                // While a device is connected or measuring, the timer starts no new connection
                // attempt, so an ongoing reading is not interrupted.
                if (measureInProgress == false) {
                    if (mBluetoothAdapter.isEnabled()) {
                        notification.cancelNotification(context,NotificationId.BLUETOOTH_OFF.getId());
                        searchDeviceForConnect();
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Este método conecta el terminal con el tensiometro.
     * En primer lugar recupera la MAC address del tensiometro guardada en la base de datos;
     * si no ha sido posible recuperarla, realiza una conexion generica.
     */
    //La primera vez que se empareje el dispositivo hay que ordenarle que escanee
    private void searchDeviceForConnect() {

        macAddress = getMacAddressFromStorage();

        if (isTensiMacAddress()) {
            Log.d(TAG, "searchDeviceForConnect. Buscando dispositivo: " + macAddress);
            // Slot 0 is the only device index the connection listener reacts to, so connections
            // must use index 0.
            lifevitSDKManager.connectDevice(0, TIME_TO_DEVICE_CONNECT, macAddress);
        } else {
            // With no stored MAC, receivers are told a scan is running, and the SDK connects to
            // any tensiometer it finds.
            sendBroadcastConexion(SCAN_DEVICES);
            Log.d(TAG, "searchDeviceForConnect. Buscando dispositivos...");
            //Pair with device
            lifevitSDKManager.connectDevice(0, TIME_TO_DEVICE_CONNECT);
        }
    }

    /***
     * Este método le indica si hay alguna MAC del tensiometro guardada
     * @return true si hay un mac de tensiometro.
     */
    private boolean isTensiMacAddress() {
        // Both null and an empty string count as no stored MAC.
        return !TextUtils.isEmpty(macAddress);
    }

    /***
     * Este método recoge la macAddress que se usará para conectarse. Para ello se consulta
     * el dispositivo guardado en la base de datos.
     * @return el último mac address guardado. Nulo si no hay ninguno.
     */
    private String getMacAddressFromStorage() {
        // Only the stored Lifevit tensiometer record is consulted. A null record means no MAC,
        // which leads to the generic scan.
        Device device = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.TENSIOMETRO, Devices.LIFEVIT.getValue());
        if (device != null) {
            macAddress = device.getMac();
        } else {
            macAddress = null;
        }
        return macAddress;
    }

    /**
     * @return el listener del dispositivo para detectar eventos de conexión del tensiometro
     */
    private LifevitSDKDeviceListener createLifevitSDKDeviceListener() {
        return new LifevitSDKDeviceListener() {
            @Override
            public void deviceOnConnectionError(final int indexDevice, final int errorCode) {
                Log.d(TAG, "deviceOnConnectionError: " + errorCode);
                notifyConnect("tensiometer", false);
                sendBroadcastConexion(0);
            }

            @Override
            public void deviceOnConnectionChanged(final int indexDevice, final int status) {

                String macDevice = lifevitSDKManager.getDeviceAddress(0);
                Log.d(TAG, "deviceOnConnectionChanged: MAC:  '" + macDevice + "' STATUS: '" + status + "'.");

                // Estados del SDK: -1 desconectado, 1 conectando, 2 conectado
                if (indexDevice == 0) {
                    if (status == -1) {
                        measureInProgress = false;
                        sendBroadcastConexion(0);
                        // Clearing save lets the first reading after a reconnect be stored.
                        save = false;

                    } else if (status == 1) {
                        sendBroadcastConexion(1);
                    } else if (status == 2) {
                        // A connected device counts as measuring, so the timer stops reconnecting
                        // until a disconnect (-1) is reported.
                        measureInProgress = true;
                        sendBroadcastConexion(2);
                        if (macDevice != null && !macDevice.isEmpty()) {
                            saveTensiMacAddress(macDevice);
                        }
                    }
                }
            }
        };
    }

    /**
     * @return el listener del dispositivo para detectar eventos de medicion del tensiometro
     */
    private LifevitSDKHeartListener createLifevitSDKHeartListener() {
        return new LifevitSDKHeartListener() {
            @Override
            public void heartDeviceOnProgressMeasurement(int actualPulse) {
                // A new measurement has started, so the next positive result must be stored even
                // if a previous one was.
                measureInProgress = true;
                save = false;
                Log.d(TAG, "heartDeviceOnProgressMeasurement: MAC:  '" + lifevitSDKManager.getDeviceAddress(0) + "' pulse: '" + actualPulse + "'.");
            }

            @Override
            public void heartDeviceOnResult(LifevitSDKHeartData lifevitSDKHeartData) {
                Log.d(TAG, "heartDeviceOnResult: MAC:  '" + lifevitSDKManager.getDeviceAddress(0) + "' lifevitSDKHeartData: '" + lifevitSDKHeartData + "'.");
                // The save flag lets only the first result with a positive pulse be stored and
                // broadcast. It is cleared when a new measurement starts or the device
                // disconnects, so repeated result callbacks for one reading produce a single
                // upload.
                if (lifevitSDKHeartData.getPulse() > 0 && (!save)) {
                    save = true;
                    try {
                        // The pattern gives milliseconds and a numeric zone offset such as +0100.
                        // All three units share this one timestamp, so they can be matched as one
                        // reading.
                        final String dateFormatPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
                        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
                        String formatDate = dateFormat.format(new Date());
                        //Build a StorageUnit per measure
                        StorageUnit unitPulso = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PULSO, "" + (Double.valueOf(lifevitSDKHeartData.getPulse()).intValue()), Devices.BPM200.getValue(), formatDate);
                        StorageUnit unitSis = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PRESION_SANGUINEA_ALTA, "" + lifevitSDKHeartData.getSystolic(), Devices.BPM200.getValue(), formatDate);
                        StorageUnit unitDias = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PRESION_SANGUINEA_BAJA, "" + lifevitSDKHeartData.getDiastolic(), Devices.BPM200.getValue(), formatDate);

                        sendDataOrStore(unitPulso);
                        sendDataOrStore(unitSis);
                        sendDataOrStore(unitDias);

                        // Connected status is broadcast again after a result has been stored.
                        sendBroadcastConexion(2);

                        // Send broadcast of each measure
                        rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PULSO.getValue(), unitPulso.getJson());
                        rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_SISTOLICA.getValue(), unitSis.getJson());
                        rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_DIASTOLICA.getValue(), unitDias.getJson());
                    } catch (JSONException e) {
                        Log.e(TAG, "Error formando json: ", e);
                    } catch (Exception e) {
                        Log.e(TAG, "Error procesando medidas json: ", e);
                    }
                }
            }

            @Override
            public void heartDeviceOnBatteryResult(int battery) {
            }
        };
    }

    /**
     * Este metodo guarda la MAC address del tensiometro conectado
     *
     * @param mac
     */
    private void saveTensiMacAddress(String mac) {
        Log.d(TAG, "saveTensiMacAddress: " + mac);
        macAddress = mac;
        // The stored record, if there is one, is updated locally with the new MAC and platform,
        // then sent as a PUT so the server has the same MAC.
        Device device = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.TENSIOMETRO, Devices.LIFEVIT.getValue());
        if (device == null) {
            return;
        }
        device.setMac(macAddress);
        device.setPlatform("android");
        devicesDAO.updateDeviceMac(device);
        try {
            StorageUnit unitMac = rthConnectionUtils.getPutDeviceStorageUnit(device);
            sendDataOrStore(unitMac);
        } catch (JSONException e) {
            Log.e(TAG, "Error formando json: ", e);
        }
    }

    /**
     * Este metodo construye un JSON con el estado de conexion del dispositivo
     *
     * @param device
     * @param connect
     */
    public void notifyConnect(String device, boolean connect) {
        JSONObject connection = new JSONObject();
        try {
            connection.put(device, connect);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Receivers are told the device is disconnected before teardown.
        sendBroadcastConexion(0);
        macAddress = null;
        // The null check and the reset to null make a second call safe. cancel stops future runs
        // of the connection task.
        if (timer != null){
            timer.cancel();
            // Remove all tasks from the timer
            timer.purge();
            timer = null;
        }
        notification.cancelNotification(context,NotificationId.BLUETOOTH_OFF.getId());
        // SDK listeners are removed only once. The heart listener is cleared so the SDK stops
        // delivering results to this destroyed service.
        if (listener != null) {
            lifevitSDKManager.removeDeviceListener(listener);
            lifevitSDKManager.setHeartListener(null);
            listener = null;
        }
        Log.d(TAG, "onDestroy - OREO: " + Build.VERSION_CODES.O);
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Metodo que permite enviar un broadcast indicando el estado de la conexion con el tensiometro
     *
     * @param estado
     */
    private void sendBroadcastConexion(int estado) {
        rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_TENSI_LIFEVIT_BPM200.getValue(), estado);
    }
    
    /**
     * Envia la unidad si hay conexion a internet; si no, la guarda en la base de datos local
     *
     * @param unit
     */
    private void sendDataOrStore(StorageUnit unit) {
        // Without internet the unit is kept in the local SQL store instead of being dropped.
        if (rthConnectionService.isInternetAvailable(context)) {
            rthConnectionService.sendData(unit, context, true);
        } else {
            persistentServiceSQL.addElement(unit);
        }
    }
}
