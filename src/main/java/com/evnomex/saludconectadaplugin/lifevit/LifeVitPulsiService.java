/*
 * Keeps a LifeVit bracelet linked over Bluetooth and forwards its readings to the server as a
 * started Android service. onCreate registers a device listener and a bracelet listener on the
 * shared SDK manager. It also starts a 5-second timer whose task reconnects device type 1 when it
 * is not connected, using the stored MAC or an open scan. When the device listener sees status 2,
 * it requests a history sync, saves the address and starts a 2-minute timer that resends settings
 * and polls current steps and heart rate. The bracelet listener turns replies into StorageUnits,
 * which sendDataOrStore posts or queues in SQL when offline.
 */
package com.evnomex.saludconectadaplugin.lifevit;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.android.volley.Request;
import com.evnomex.saludconectadaplugin.EvnomexApplication;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionService;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionUtils;
import com.evnomex.saludconectadaplugin.constants.Broadcast;
import com.evnomex.saludconectadaplugin.constants.DeviceType;
import com.evnomex.saludconectadaplugin.constants.Devices;
import com.evnomex.saludconectadaplugin.constants.HttpResources;
import com.evnomex.saludconectadaplugin.constants.MeasureType;
import com.evnomex.saludconectadaplugin.constants.NotificationId;
import com.evnomex.saludconectadaplugin.constants.NotificationMessage;
import com.evnomex.saludconectadaplugin.constants.PulsiMode;
import com.evnomex.saludconectadaplugin.notification.Notification;
import com.evnomex.saludconectadaplugin.persistence.PersistentServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAO;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAOImpl;
import com.evnomex.saludconectadaplugin.vo.Device;

import es.lifevit.sdk.LifevitSDKManager;
import es.lifevit.sdk.bracelet.LifevitSDKAt500HrAlarmTime;
import es.lifevit.sdk.bracelet.LifevitSDKHeartbeatData;
import es.lifevit.sdk.bracelet.LifevitSDKSleepData;
import es.lifevit.sdk.bracelet.LifevitSDKStepData;
import es.lifevit.sdk.listeners.LifevitSDKBraceletListener;
import es.lifevit.sdk.listeners.LifevitSDKDeviceListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class LifeVitPulsiService extends Service {

    private static final String TAG = "LifeVitPulsiService";
    /**
     * Period in milliseconds of CheckPulsiConnection; the first run comes 1000 ms after onCreate.
     */
    private static final int CHECK_PULSI_CONNECTION_INTERVAL = 5000;
    /**
     * 120000 ms, so RequestPulsiData polls the bracelet every 2 minutes while it is connected.
     */
    private static final int REQUEST_PULSI_DATA_INTERVAL = 120000;
    /**
     * Connection broadcast value sent when no MAC is stored and an open scan starts; the other
     * values sent on the same broadcast are 0, 1 and 2.
     */
    private static final int SCAN_DEVICES = 5;
    /**
     * Connection timeout in milliseconds passed to both connectDevice overloads, 50000 ms = 50 s.
     */
    private static final int TIME_TO_DEVICE_CONNECT = 50000;

    private Context context;
    /**
     * Kept so onDestroy can remove the same instance it added; it is set to null there.
     */
    private LifevitSDKDeviceListener listener;
    /**
     * Created with the service and scheduled in onCreate; onDestroy cancels it and sets it to
     * null.
     */
    private Timer connectivityTimer = new Timer();
    /**
     * Null means polling is not running; initRequestDataTimer and stopRequestDataTimer use that to
     * keep at most one polling timer.
     */
    private Timer requestDataTimer;
    /**
     * Set to HEALTH in onCreate and not changed in this class; only CARDIO turns on bracelet
     * activity mode.
     */
    private PulsiMode pulsiMode;
    private LifevitSDKManager lifevitSDKManager;
    private Notification notification;
    private PersistentServiceSQL persistentServiceSQL;
    private RTHConnectionService rthConnectionService;
    private RTHConnectionUtils rthConnectionUtils;
    private DevicesDAO devicesDAO;
    /**
     * Reloaded from storage on every connect attempt and overwritten by savePulsiMacAddress once a
     * connection reports an address.
     */
    private String macAddress;
    /**
     * Starts as the service creation time; checkNewDay compares each poll against it.
     */
    private Date lastRequestMeasureDate = new Date();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        context = getApplicationContext();
        lifevitSDKManager = EvnomexApplication.getInstance(context).getLifevitSDKManager();
        this.listener = createLifevitSDKDeviceListener();
        lifevitSDKManager.addDeviceListener(this.listener);
        lifevitSDKManager.setBraceletListener(createLifevitSDKBraceletListener());
        rthConnectionUtils = new RTHConnectionUtils(context);
        persistentServiceSQL = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        devicesDAO = new DevicesDAOImpl(context);
        notification = new Notification();
        // Reports 0 at startup so receivers begin from the disconnected state before any
        // connection attempt.
        sendBroadcastConexion(0);
        pulsiMode = PulsiMode.HEALTH;

        // The first check runs after 1 s, then every 5 s on the timer's own thread.
        connectivityTimer.schedule(new CheckPulsiConnection(), 1000, CHECK_PULSI_CONNECTION_INTERVAL);
        rthConnectionService = new RTHConnectionService(context);
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // The channel is set up before startForeground, because the foreground notification is
        // posted on it.
        Notification.configureChannelForBackgroundServices(context);
        try {
            // A failure here is only logged, so the service keeps running without foreground
            // status.
            startForeground(1, Notification.getNotificationBackground(LifeVitPulsiService.this));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // START_STICKY lets the system recreate the service after it is killed, and onCreate then
        // registers the listeners and timer again.
        return START_STICKY;
    }

    /*LifeVit methods*/
    private void connectDevice() {
        Log.d(TAG, "connectDevice");
        // The flag becomes false when Bluetooth is off or fine location is not granted; both cases
        // show the same BLUETOOTH_OFF notification.
        boolean isPermissionLocationActive = true;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()  ||
                ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            isPermissionLocationActive = false;
        }

        if (!isPermissionLocationActive){
            notification.showNotification(context, NotificationId.BLUETOOTH_OFF.getId(),
                    NotificationMessage.BLUETOOTH_OFF_TITULO.getText(), NotificationMessage.BLUETOOTH_OFF_MESSAGE.getText());
        } else {
            if (bluetoothAdapter.isEnabled()) {
                notification.cancelNotification(context, NotificationId.BLUETOOTH_OFF.getId());
                // Read from storage on each attempt, so a stored row with an empty or missing MAC
                // switches back to an open scan.
                macAddress = getMacAddressFromStorage();
                if (isMacAddress()) {
                    Log.d(TAG, "searchDeviceForConnect. Buscando dispositivo: " + macAddress);
                    // Targeted connect to the stored address, with the same device type 1 that the
                    // listener and isDeviceConnected use.
                    lifevitSDKManager.connectDevice(1, TIME_TO_DEVICE_CONNECT, macAddress);
                } else {
                    // Receivers are told a scan is starting before connecting to whichever device
                    // is found.
                    sendBroadcastConexion(SCAN_DEVICES);
                    Log.d(TAG, "searchDeviceForConnect. Buscando dispositivos...");
                    lifevitSDKManager.connectDevice(1, TIME_TO_DEVICE_CONNECT);
                }
            }
        }
    }

    private String getMacAddressFromStorage(){
        // Returns null when there is no LifeVit pulsimeter row; isMacAddress treats null and empty
        // alike.
        String macAddress = null;
        Device device = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.PULSIMETRO, Devices.LIFEVIT.getValue());
        if (device != null) {
            macAddress = device.getMac();
        }
        return macAddress;
    }

    private boolean isMacAddress(){
        return !TextUtils.isEmpty(macAddress);
    }

    /**
     * The in-memory MAC, the stored row and the server are updated in that order. Without a
     * LifeVit pulsimeter row only the in-memory MAC is set, because no row is created here.
     */
    private void savePulsiMacAddress(String macAddress) {
        Log.d(TAG, "savePulsiMacAddress: " + macAddress);
        this.macAddress = macAddress;
        Device device = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.PULSIMETRO, Devices.LIFEVIT.getValue());
        if (device == null) {
            return;
        }
        device.setMac(macAddress);
        // The platform is written on every save, together with the new MAC.
        device.setPlatform("android");
        devicesDAO.updateDeviceMac(device);
        try {
            // The PUT payload is built from the already updated row, so a JSON error leaves the
            // local row changed and the server unchanged.
            StorageUnit putDeviceStorageUnit = rthConnectionUtils.getPutDeviceStorageUnit(device);
            sendDataOrStore(putDeviceStorageUnit);
        } catch (JSONException e) {
            Log.e(TAG, "Error formando json: ", e);
        }
    }

    private LifevitSDKDeviceListener createLifevitSDKDeviceListener(){
        return new LifevitSDKDeviceListener() {
            @Override
            public void deviceOnConnectionError(int deviceType, int connError) {
                Log.d(TAG, "deviceOnConnectionError. deviceType:" + deviceType + " status:" + connError);
                // The error path sends 0 twice under the same broadcast name: once here as a long,
                // once through sendBroadcastConexion as an int. The polling timer is left as it
                // is.
                rthConnectionUtils.sendBroadcastNumber(context,
                        Broadcast.CONEXION_PULSERA_LIFEVIT_AT_520HR.getValue(), 0L);
                sendBroadcastConexion(0);
            }

            @Override
            public void deviceOnConnectionChanged(int deviceType, int connStatus) {
                Log.d(TAG, "deviceOnConnectionChanged. deviceType:" + deviceType + " status:" + connStatus);
                // Only device type 1 is handled; callbacks for other types are logged and ignored.
                if (1 == deviceType) {
                    // The address is read on every status change, but it is only saved when status
                    // is 2 and the string is not empty.
                    String address = lifevitSDKManager.getDeviceAddress(1);
                    Log.d(TAG, "deviceOnConnectionChanged: Pulsímetro MAC: " + " '" + macAddress + "' "
                            + "STATUS: " + " '" + connStatus + "'.");
                    // 2: connected, 1: connecting
                    if (connStatus == 2) {
                        // A history sync is requested on every connect; its data comes back
                        // through braceletSyncStepsReceived and braceletSyncHeartReceived.
                        lifevitSDKManager.getBraceletHistorySync();
                        sendBroadcastConexion(2);
                        // A no-op when polling already runs, so repeated status 2 callbacks never
                        // stack timers.
                        initRequestDataTimer();
                        if (!"".equals(address)){
                            savePulsiMacAddress(address);
                        }
                    }
                    else if (connStatus == 1){
                        sendBroadcastConexion(1);
                    }
                    else {
                        // Any status other than 1 or 2 stops polling and reports 0; the 5-second
                        // check then tries to reconnect.
                        stopRequestDataTimer();
                        sendBroadcastConexion(0);
                    }
                }
            }
        };
    }

    private LifevitSDKBraceletListener createLifevitSDKBraceletListener(){
        return new LifevitSDKBraceletListener() {
            @Override
            public void braceletActivityStarted() {
                Log.d(TAG, "braceletActivityStarted");
            }

            @Override
            public void braceletActivityFinished() {
                Log.d(TAG, "braceletActivityFinished");
            }

            @Override
            public void braceletCurrentBattery(int battery) {
                Log.d(TAG, "braceletCurrentBattery " + battery + "%");
            }

            @Override
            public void braceletBeepReceived() {
                Log.d(TAG, "braceletBeepReceived");
            }

            @Override
            public void braceletParameterSet(int parameter) {
                Log.d(TAG, "braceletParameterSet: " + parameter);
            }

            @Override
            public void braceletSyncStepsReceived(List<LifevitSDKStepData> data) {
                Log.d(TAG, "braceletSyncStepsReceived");

                // One array per measure type, filled in a single pass over the synced records.
                JSONArray caloriesJsonArray = new JSONArray();
                JSONArray distanceJsonArray = new JSONArray();
                JSONArray stepsJsonArray = new JSONArray();
                // The pattern gives millisecond precision and a numeric zone offset such as +0100.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

                // If one measure of a record fails, the measures already added for that record
                // stay, the later ones are dropped, and the loop goes on.
                for (LifevitSDKStepData d : data) {
                    try {
                        caloriesJsonArray.put(rthConnectionUtils.getJsonMeasure(MeasureType.CALORIAS, String.valueOf(d.getCalories()), df.format(d.getDate()), Devices.AT520HR.getValue()));
                        distanceJsonArray.put(rthConnectionUtils.getJsonMeasure(MeasureType.DISTANCIA, String.valueOf(d.getDistance()), df.format(d.getDate()), Devices.AT520HR.getValue()));
                        stepsJsonArray.put(rthConnectionUtils.getJsonMeasure(MeasureType.PASOS, String.valueOf(d.getSteps()), df.format(d.getDate()), Devices.AT520HR.getValue()));
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }

                // Empty arrays are not sent, so an empty list posts nothing. Each non-empty type
                // becomes its own POST, which is sent or queued separately.
                if (stepsJsonArray.length()>0){
                    // Path shape is MEDIDAS + "/Tipos/" + type name + "/Intervalos"; the same
                    // shape is used for distance, calories and pulse below.
                    String pathStepsDataLog = HttpResources.MEDIDAS.getValue()+"/Tipos/"+ MeasureType.PASOS.getName()+"/Intervalos";
                    sendDataOrStore(new StorageUnit(stepsJsonArray.toString(), pathStepsDataLog, Request.Method.POST));
                }

                if (distanceJsonArray.length()>0) {
                    String pathDistanceDataLog = HttpResources.MEDIDAS.getValue() +"/Tipos/" + MeasureType.DISTANCIA.getName()+"/Intervalos";
                    sendDataOrStore(new StorageUnit(distanceJsonArray.toString(), pathDistanceDataLog, Request.Method.POST));
                }

                if (caloriesJsonArray.length()>0) {
                    String pathCaloriesDataLog = HttpResources.MEDIDAS.getValue()+"/Tipos/"+MeasureType.CALORIAS.getName()+"/Intervalos";
                    sendDataOrStore(new StorageUnit(caloriesJsonArray.toString(), pathCaloriesDataLog, Request.Method.POST));
                }
            }

            @Override
            public void braceletSyncSleepReceived(List<LifevitSDKSleepData> list) {
                Log.d(TAG, "braceletSyncSleepReceived");
            }

            @Override
            public void braceletSyncHeartReceived(List<LifevitSDKHeartbeatData> data) {
                Log.d(TAG, "braceletSyncHeartReceived");
                // Same pattern as the steps sync, with a single pulse array posted to the pulse
                // intervals path.
                JSONArray heartRateJsonArray = new JSONArray();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                for (LifevitSDKHeartbeatData d : data) {
                    try {
                        heartRateJsonArray.put(rthConnectionUtils.getJsonMeasure(MeasureType.PULSO, String.valueOf(d.getHeartRate()), df.format(d.getDate()),Devices.AT520HR.getValue()));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
                if (heartRateJsonArray.length()>0){
                    String pathHeartRateDataLog = HttpResources.MEDIDAS.getValue()+"/Tipos/"+ MeasureType.PULSO.getName()+"/Intervalos";
                    sendDataOrStore(new StorageUnit(heartRateJsonArray.toString(), pathHeartRateDataLog, Request.Method.POST));
                }
            }

            @Override
            public void braceletActivityStepsReceived(int steps) {
                Log.d(TAG, "braceletActivityStepsReceived. Pasos:" + steps);
            }

            @Override
            public void braceletCurrentStepsReceived(LifevitSDKStepData data) {
                Log.d(TAG, "braceletCurrentStepsReceived:"+data);
                Log.d(TAG, "-----------------------------------------------------------------");
                Log.d(TAG, "braceletCurrentStepsReceived - CALORIES:" + data.getCalories());
                Log.d(TAG, "braceletCurrentStepsReceived - DISTANCE:" + data.getDistance());
                Log.d(TAG, "braceletCurrentStepsReceived - STEPS:" + data.getSteps());
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                // The timestamp is the phone's current time, not a date from the bracelet, and all
                // three measures share it.
                String dateInString = df.format(new Date());
                try {
                    float calories = data.getCalories();
                    // Calories, distance and steps are three separate StorageUnits, so with no
                    // connection they are queued as three rows.
                    StorageUnit storageUnitCalories = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.CALORIAS, String.valueOf(calories), Devices.AT520HR.getValue(), dateInString);
                    sendDataOrStore(storageUnitCalories);

                    float distance = data.getDistance();
                    StorageUnit storageUnitDistance = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.DISTANCIA, String.valueOf(distance), Devices.AT520HR.getValue(), dateInString);
                    sendDataOrStore(storageUnitDistance);

                    int steps = data.getSteps();
                    StorageUnit storageUnitSteps = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PASOS, String.valueOf(steps), Devices.AT520HR.getValue(), dateInString);
                    sendDataOrStore(storageUnitSteps);

                    // Each current reading reports 2 again, which restores the connected state on
                    // receivers.
                    sendBroadcastConexion(2);
                    // Receivers get the same JSON that was sent or queued for each measure.
                    rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_CALORIAS.getValue(), storageUnitCalories.getJson());
                    rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_DISTANCIA.getValue(), storageUnitDistance.getJson());
                    rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PASOS.getValue(), storageUnitSteps.getJson());
                } catch (JSONException e) {
                    Log.e(TAG, "Error formando json: ", e);
                } catch (Exception e) {
                    Log.e(TAG, "Error procesando medidas json: ", e);
                }
            }

            @Override
            public void braceletHeartDataReceived(int heartData) {
                try {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    // As with current steps, the pulse is stamped with the phone's current time.
                    String dateInString = df.format(new Date());
                    StorageUnit storageUnit = rthConnectionUtils.
                            getPostMeasureStorageUnit(MeasureType.PULSO, heartData + "", Devices.AT520HR.getValue(), dateInString);
                    sendDataOrStore(storageUnit);
                    rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PULSO.getValue(), storageUnit.getJson());
                } catch (JSONException e) {
                    Log.e(TAG, "Error formando json: ", e);
                } catch (Exception e) {
                    Log.e(TAG, "Error procesando medidas json: ", e);
                }
                // Logs how many units are waiting in the offline queue after each pulse reading.
                Log.d(TAG, "Elements to Sync: " + persistentServiceSQL.countAll());
                Log.d(TAG, "----------------------------------------------------------------------");
            }

            @Override
            public void braceletInfoReceived(String info) {
                Log.d(TAG, "braceletInfoReceived: " + info);
            }

            @Override
            public void braceletError(int error) {
                Log.d(TAG, "braceletError:"+error);
            }
        };
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: Parando servicio.");
        // Reports 0 so receivers do not keep showing a connection from a destroyed service.
        sendBroadcastConexion(0);
        notification.cancelNotification(context, NotificationId.BLUETOOTH_OFF.getId());

        stopRequestDataTimer();

        // Cancel then purge drops the pending check task; the null marks the timer as gone.
        if (connectivityTimer != null){
            connectivityTimer.cancel();
            connectivityTimer.purge();
            connectivityTimer = null;
        }

        if (lifevitSDKManager != null) {
            // Activity mode is only turned on in CARDIO mode, so it is only turned off in that
            // mode.
            if (isCardioMode()) {
                Log.d(TAG, "onDestroy: Parando actividad del pulsímetro");
                lifevitSDKManager.setBraceletActivity(false);
            }
            // The Handler uses the looper of the thread running onDestroy. The disconnect runs 10
            // s later, after the service is gone, and holds the manager through the runnable.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onDestroy: Desconectando pulsímetro");
                    lifevitSDKManager.disconnectDevice(1);
                }
            }, 10000);
        }
        // The listeners are removed right away, so this service's listener does not receive the
        // delayed disconnect.
        if (listener != null) {
            lifevitSDKManager.removeDeviceListener(listener);
            lifevitSDKManager.setBraceletListener(null);
            listener = null;
        }

        Log.d(TAG, "onDestroy - OREO: " + Build.VERSION_CODES.O);
        // Passing true also removes the foreground notification started in onStartCommand.
        stopForeground(true);
        super.onDestroy();
    }

    private boolean isCardioMode() {
        return PulsiMode.CARDIO.equals(pulsiMode);
    }

    private void updateDeviceParams() {
        // Called on every poll, so these fixed settings, the current date and both disabled alarms
        // are pushed again every 2 minutes.
        lifevitSDKManager.enableBraceletAntilost(true);
        lifevitSDKManager.setBraceletDistanceUnit(1);
        lifevitSDKManager.setBraceletUserWeight(75);
        lifevitSDKManager.setBraceletUserHeight(175);
        lifevitSDKManager.setBraceletDate(new Date());
        // Both alarms are sent with every weekday false; they differ only in the secondary flag.
        LifevitSDKAt500HrAlarmTime primaryAlarm = getPrimaryAlarmOff();
        LifevitSDKAt500HrAlarmTime secondaryAlarm = getSecondaryAlarmOff();
        lifevitSDKManager.setBraceletAlarm(primaryAlarm);
        lifevitSDKManager.setBraceletAlarm(secondaryAlarm);
    }

    private void checkNewDay(){
        Date currentDate = new Date();
        // Only the day of the month is compared. For example, a last day of 14 and a current day
        // of 15 triggers a sync, while the same day number in two different months counts as the
        // same day.
        if(dayHasChanged(currentDate)){
            Log.d(TAG, "checkNewDay: Cambio de día, borramos los históricos de la pulsera");
            // The history sync reply goes through the same sync callbacks as on connect, so
            // history is posted again.
            lifevitSDKManager.getBraceletHistorySync();
        }
        // Updated on every poll, whether or not the day changed, so the next check compares
        // against the latest poll.
        lastRequestMeasureDate = currentDate;
    }

    private boolean dayHasChanged(Date currentDate) {
        SimpleDateFormat df = new SimpleDateFormat("dd");
        String day = df.format(currentDate);
        String prevDay = df.format(lastRequestMeasureDate);
        return !day.equals(prevDay);
    }

    class CheckPulsiConnection extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "CheckPulsiConection - TimerTask - " + Thread.currentThread().getName());
            // Runs on the timer thread, not the main thread, and asks the SDK directly rather than
            // relying on the last broadcast.
            boolean isConnected = lifevitSDKManager.isDeviceConnected(1);
            if (!isConnected){
                Log.d(TAG, "Dispositivo Desconectado. Intentando la conexión...");
                connectDevice();
            }
            // In CARDIO mode, activity is turned back on whenever the manager reports the user is
            // not running, checked every 5 s.
            if (isCardioMode() && !lifevitSDKManager.isUserRunning()){
                lifevitSDKManager.setBraceletActivity(true);
            }
        }
    }

    class RequestPulsiData extends TimerTask{
        @Override
        public void run() {
            Log.d(TAG, "RequestPulsiData - TimerTask - " + Thread.currentThread().getName());
            // Settings are pushed before the readings are requested; the replies come back through
            // the bracelet listener, not through this task.
            updateDeviceParams();
            lifevitSDKManager.getBraceletCurrentSteps();
            lifevitSDKManager.getBraceletHeartBeat();
            // Runs after the requests, so a day change adds a history sync on top of the current
            // readings.
            checkNewDay();

        }
    }

    private void initRequestDataTimer() {
        // The null guard makes repeated status 2 callbacks harmless; only the first one after a
        // stop creates a timer.
        if (requestDataTimer == null) {
            Log.d(TAG, "RequestPulsiData:initRequestDataTimer");
            requestDataTimer = new Timer();
            // The first poll comes 1 s after connecting, then every 2 minutes.
            requestDataTimer.schedule(new RequestPulsiData(), 1000, REQUEST_PULSI_DATA_INTERVAL);
        }
    }

    private void stopRequestDataTimer() {
        if (requestDataTimer != null) {
            Log.d(TAG, "RequestPulsiData:stopRequestDataTimer");
            // A cancelled java.util.Timer cannot be scheduled again, so the field is set to null
            // and initRequestDataTimer builds a fresh one.
            requestDataTimer.cancel();
            requestDataTimer.purge();
            requestDataTimer = null;
        }
    }

    private LifevitSDKAt500HrAlarmTime getPrimaryAlarmOff(){
        // Constructor arguments and setters both leave the alarm with every day false and the
        // secondary flag false.
        LifevitSDKAt500HrAlarmTime primaryAlarm =
                new LifevitSDKAt500HrAlarmTime(false, 0, 0, false, false, false, false, false, false, false);
        primaryAlarm.setSecondaryAlarm(false);
        primaryAlarm.setMonday(false);
        primaryAlarm.setTuesday(false);
        primaryAlarm.setWednesday(false);
        primaryAlarm.setThursday(false);
        primaryAlarm.setFriday(false);
        primaryAlarm.setSaturday(false);
        primaryAlarm.setSunday(false);
        return primaryAlarm;
    }

    private LifevitSDKAt500HrAlarmTime getSecondaryAlarmOff(){
        LifevitSDKAt500HrAlarmTime secondaryAlarm =
                new LifevitSDKAt500HrAlarmTime(true, 0, 0, false, false, false, false, false, false, false);
        secondaryAlarm.setSecondaryAlarm(true);
        secondaryAlarm.setMonday(false);
        secondaryAlarm.setTuesday(false);
        secondaryAlarm.setWednesday(false);
        secondaryAlarm.setThursday(false);
        secondaryAlarm.setFriday(false);
        secondaryAlarm.setSaturday(false);
        secondaryAlarm.setSunday(false);
        return secondaryAlarm;
    }

    /**
     * All connection state goes through this one broadcast name; the values used in this class are
     * 0, 1, 2 and SCAN_DEVICES (5).
     */
    private void sendBroadcastConexion(int value){
        rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_PULSERA_LIFEVIT_AT_520HR.getValue(), value);
    }

    private void sendDataOrStore(StorageUnit storageUnit) {
        // Connectivity is checked for each unit. When offline, units are stored in
        // persistentServiceSQL, whose count braceletHeartDataReceived logs.
        if (rthConnectionService.isInternetAvailable(context)){
            rthConnectionService.sendData(storageUnit, context,true);
        } else {
            persistentServiceSQL.addElement(storageUnit);
        }
    }

}
