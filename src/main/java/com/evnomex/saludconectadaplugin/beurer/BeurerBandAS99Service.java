/*
 * Keeps a foreground Android service connected to a Bluetooth LE band named "AS99", found either
 * among bonded devices or by an unfiltered scan, and turns its notifications into pulse, step,
 * calorie and distance measurements. BeurerScanCallback only finds the band and opens the GATT
 * link. BeurerGattCallback then drives the whole exchange through one string field, state: each
 * GATT callback reads that value, issues the next descriptor or command write and moves state on.
 * Parsed readings become StorageUnit objects, which are broadcast within the app and then either
 * sent when the network is up or added to the persistent store. Two main-looper timers shape the
 * flow: a 30-second window for live pulse readings and a 15-minute timer that restarts the
 * activity read.
 */
package com.evnomex.saludconectadaplugin.beurer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.evnomex.saludconectadaplugin.EvnomexApplication;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionService;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionUtils;
import com.evnomex.saludconectadaplugin.constants.Broadcast;
import com.evnomex.saludconectadaplugin.constants.Devices;
import com.evnomex.saludconectadaplugin.constants.MeasureType;
import com.evnomex.saludconectadaplugin.notification.Notification;
import com.evnomex.saludconectadaplugin.persistence.PersistentService;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BeurerBandAS99Service extends Service {

    private static final String TAG = "BeurerBandService";

    /**
     * Standard Client Characteristic Configuration Descriptor. Writing ENABLE_NOTIFICATION_VALUE
     * or ENABLE_INDICATION_VALUE to it makes the band push changes, and each such write completes
     * in onDescriptorWrite.
     */
    private static final UUID CONFIG_DESCRIPTOR =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Standard Heart Rate service. Its measurement characteristic feeds writeHeartRateLive through
     * onCharacteristicChanged.
     */
    private static final UUID UUID_HEART_RATE_SERVICE =
            UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /**
     * Vendor services: the first supplies characteristics 1 and 2, and the second supplies
     * characteristic 4, as looked up in onServicesDiscovered.
     */
    private static final UUID UUID_CUSTOM_SERVICE_AS99_UNO =
            UUID.fromString("00006006-0000-1000-8000-00805f9b34fb");

    private static final UUID UUID_CUSTOM_SERVICE_AS99_DOS =
            UUID.fromString("00007006-0000-1000-8000-00805f9b34fb");

    /**
     * Command channel. Every request frame in this class is written here, and its own change
     * notifications are acted on only while today's activity is being requested.
     */
    private static final UUID UUID_CUSTOM_CHARACTERISTIC_AS99_1 =
            UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");

    /**
     * Response channel. It receives the one-byte confirmation after each command, and
     * onCharacteristicChanged routes its notifications by the current state.
     */
    private static final UUID UUID_CUSTOM_CHARACTERISTIC_AS99_2 =
            UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");

    /**
     * Notifications from this characteristic are parsed as today's activity whatever the state is.
     */
    private static final UUID UUID_CUSTOM_CHARACTERISTIC_AS99_4 =
            UUID.fromString("00008004-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Non-null only when onCreate fell back to scanning, which is how onDestroy knows a scan may
     * still be running.
     */
    private BeurerScanCallback beurerScanCallback;
    /**
     * Shared by the scan callback and the direct-connect path; it stays null when Bluetooth was
     * off or missing in onCreate.
     */
    private BeurerGattCallback beurerGattCallback;
    /**
     * Set in onCreate and read by onStartCommand to configure the notification channel; Android
     * calls onCreate before onStartCommand, so it is set by then.
     */
    private Context context;

    /**
     * Android creates services through this no-argument constructor; all setup happens in
     * onCreate.
     */
    public BeurerBandAS99Service() {

    }

    /**
     * Chooses how to reach the band. When the adapter exists and is enabled, the bonded devices
     * are searched by exact name. A match is connected directly; otherwise a scan starts and
     * connection status 5 is broadcast. If several bonded devices are named AS99, the last one
     * iterated wins. With Bluetooth off or absent nothing is created, so the service runs in the
     * foreground with no link.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate() {
        context = getApplicationContext();
        // requireNonNull throws NullPointerException when there is no Bluetooth system service, so
        // onCreate fails instead of continuing without a manager.
        BluetoothManager bluetoothManager = (BluetoothManager)Objects.requireNonNull(getSystemService(Context.BLUETOOTH_SERVICE));
        bluetoothAdapter = bluetoothManager.getAdapter();
        RTHConnectionUtils rthConnectionUtils = new RTHConnectionUtils(getApplicationContext());

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {

            // This local shadows the context field and is obtained the same way.
            Context context = getApplicationContext();
            beurerGattCallback = new BeurerGattCallback(context);
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            BluetoothDevice device = null;

            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

            for (BluetoothDevice dispositivo : pairedDevices) {
                Log.d(TAG, "dispositivo -> "+ dispositivo.getName());
                // Calling equals on the literal tolerates a null device name, which getName can
                // return.
                if("AS99".equals(dispositivo.getName())){
                    device = dispositivo;
                }
            }

            if(device != null){
                Log.d(TAG, "DISPOSITIVO AS99 ENCONTRADO");
                // autoConnect is true, so Android keeps the connection attempt pending until the
                // band is available. The handle is stored at once so that disconnectGatt can close
                // it even before STATE_CONNECTED.
                beurerGattCallback.gattConnection = device.connectGatt(context, true, beurerGattCallback);
            }else{
                // The scanner and the shared GATT callback are handed to the scan callback so it
                // can stop the scan and connect on its own.
                beurerScanCallback = new BeurerScanCallback(context, bluetoothLeScanner, beurerGattCallback);
                //ENVIAR BROADCAST SCANNING
                rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_PULSERA_BEURER_AS99.getValue(), 5L);
                // No filters or settings are passed, so every advertisement reaches onScanResult,
                // which does the name check.
                bluetoothLeScanner.startScan(beurerScanCallback);
            }

        }

        super.onCreate();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onDestroy() {
        this.bluetoothAdapter.cancelDiscovery();
        // Both references are non-null only when onCreate took the scan path.
        if (bluetoothLeScanner != null && beurerScanCallback != null) {
            bluetoothLeScanner.stopScan(beurerScanCallback);
        }

        // The GATT callback only exists if Bluetooth was enabled in onCreate
        if (beurerGattCallback != null) {
            // Pending timer runnables are removed, when cancelTimeouts' condition holds, before
            // the GATT handle is closed.
            beurerGattCallback.cancelTimeouts();
            beurerGattCallback.disconnectGatt();
        }

        beurerScanCallback = null;
        beurerGattCallback = null;

        super.onDestroy();
    }

    /**
     * Promotes the service to the foreground with notification id 1 on every start command. A
     * failure is only logged, which leaves the service started but not in the foreground.
     * START_STICKY asks Android to recreate the service after it is killed, and that runs onCreate
     * and the device search again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Called onStartCommand method.");
        Notification.configureChannelForBackgroundServices(this.context);
        try{
            startForeground(1, Notification.getNotificationBackground(this));
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        return START_STICKY;
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static because it needs nothing from the enclosing service. It reacts to a scan result named
     * AS99 and then hands over to the shared GATT callback.
     */
    static class BeurerScanCallback extends ScanCallback {

        private final Context context;
        private final BluetoothLeScanner bluetoothLeScanner;
        private final BeurerGattCallback beurerGattCallback;

        BeurerScanCallback(Context context,
                           BluetoothLeScanner bluetoothLeScanner,
                           BeurerGattCallback beurerGattCallback) {
            this.context = context;
            this.bluetoothLeScanner = bluetoothLeScanner;
            this.beurerGattCallback = beurerGattCallback;
        }

        /**
         * Stops the scan before connecting, so later advertisements do not trigger another
         * connect. It then requests bonding, so that once bonded a later onCreate can connect
         * directly. Finally it stores the new GATT handle on the shared callback.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            Log.d(TAG, String.format("Device find: %s", scanResult.getDevice().getName()));

            BluetoothDevice device = scanResult.getDevice();

            if (device != null && "AS99".equals(device.getName())) {
                this.bluetoothLeScanner.stopScan(this);
                device.createBond();
                this.beurerGattCallback.gattConnection = device.connectGatt(this.context, true, this.beurerGattCallback);
            }
        }
    }

    /**
     * Inner rather than static because it reads SharedPreferences through the enclosing service.
     * The exchange is one chain. Discovery turns on characteristic 2 indications, then heart-rate,
     * characteristic 2 and characteristic 4 notifications, each step started from
     * onDescriptorWrite. The band date is written next, and its answer on characteristic 2 starts
     * today's activity read. The chain then runs: heart record count, heart history and heart
     * delete, step count, step history and step delete. Each request is written to characteristic
     * 1 and answered on characteristic 2.
     */
    class BeurerGattCallback extends BluetoothGattCallback {

        /**
         * Milliseconds: a 30 s live-pulse window, and a 15 min wait before today's activity is
         * read again.
         */
        private static final int TIMEOUT_HEART_RATE_LIVE = 30000;
        private static final int TIMEOUT_REQUEST_ACTIVITY_DATA = 900000;

        private final Context context;
        /**
         * Current step of the command chain. It is null until services are discovered and is not
         * reset on disconnect, so a reconnect goes through discovery and restarts from the first
         * descriptor step.
         */
        private String state = null;

        private BluetoothGattCharacteristic heartRateCharacteristic;
        private BluetoothGattCharacteristic customCharacteristic1;
        private BluetoothGattCharacteristic customCharacteristic2;
        private BluetoothGattCharacteristic customCharacteristic4;

        /**
         * Also assigned by the service and by the scan callback; disconnectGatt closes it and
         * clears it.
         */
        private BluetoothGatt gattConnection;

        private RTHConnectionService rthConnectionService;
        private RTHConnectionUtils rthConnectionUtils;
        private PersistentService persistentService;

        /**
         * Live pulse throttling: puedoMandarMedida allows one immediate send, timeoutLanzado marks
         * a running 30 s window, and sumaPulso and contadorMediaPulso hold the sum and count used
         * for the sent average.
         */
        private boolean puedoMandarMedida = true;
        private boolean timeoutLanzado = false;
        /**
         * Set while a 15-minute re-read of today's activity is pending, so a second one is not
         * armed.
         */
        private boolean timeoutActivityLanzado = false;
        private int contadorMediaPulso = 1;
        private int sumaPulso = 0;
        Handler timeoutPulso;
        Handler timeoutActividad;
        /**
         * Record counts reported by the band; the history parsers compare each record index to
         * these to detect the last record.
         */
        private int totalNumberStep = 0;
        private int totalNumberHeart = 0;
        /**
         * Working record of the day being totalled while step history is read. Its keys are date,
         * steps, calories, distance, distanceByte, sendToServer and finishStep. It is replaced
         * from SharedPreferences when the history request is written.
         */
        private JSONObject datosAllMedida = new JSONObject();
        /**
         * Stash of the first record of a new day, held until the following distance frame closes
         * the previous day.
         */
        private int stepsNewDay;
        private int caloriesNewDay;
        private long dateNewDay;
        private byte distanceByteNewDate;

        /**
         * Resolves the connection helpers and the persistent store once; every measurement send
         * goes through these.
         */
        BeurerGattCallback(Context context) {
            this.context = context;
            this.rthConnectionService = new RTHConnectionService(context);
            this.rthConnectionUtils = new RTHConnectionUtils(context);
            this.persistentService = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        }

        /**
         * Reacts only to the new state; status is not checked. On connect, the handle is
         * refreshed, service discovery starts (which begins the chain in onServicesDiscovered) and
         * connection status 2 is broadcast. On disconnect, status 0 is broadcast and the handle is
         * kept.
         */
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(TAG, "Device connected.");
                    this.gattConnection = bluetoothGatt;
                    bluetoothGatt.discoverServices();
                    rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_PULSERA_BEURER_AS99.getValue(), 2L);
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "Device disconnected.");
                    rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_PULSERA_BEURER_AS99.getValue(), 0L);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Log.d(TAG, "Device connecting.");
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d(TAG, "Device disconnecting.");
                    break;
                default:
                    Log.d(TAG, "Device state unknown.");
                    break;
            }
        }

        /**
         * Does nothing unless discovery succeeded. All services and characteristics are logged and
         * the four characteristics are cached. The chain then begins by turning on indications for
         * characteristic 2 while state names the heart-rate descriptor step, so the next
         * onDescriptorWrite continues with the heart-rate notification.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Services discovered success.");

                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        Log.d(TAG, String.format("Service discovered: " + service.getUuid() + " characteristics " + characteristic.getUuid()));
                    }
                }

                this.heartRateCharacteristic =  gatt
                        .getService(UUID_HEART_RATE_SERVICE)
                        .getCharacteristic(UUID_HEART_RATE_MEASUREMENT);

                BluetoothGattService customService1 = gatt
                        .getService(UUID_CUSTOM_SERVICE_AS99_UNO);
                BluetoothGattService customService2 = gatt
                        .getService(UUID_CUSTOM_SERVICE_AS99_DOS);


                this.customCharacteristic1 = customService1
                        .getCharacteristic(UUID_CUSTOM_CHARACTERISTIC_AS99_1);
                this.customCharacteristic2 = customService1
                        .getCharacteristic(UUID_CUSTOM_CHARACTERISTIC_AS99_2);
                this.customCharacteristic4 = customService2
                        .getCharacteristic(UUID_CUSTOM_CHARACTERISTIC_AS99_4);

                state = "SETTING_DESCRIPTOR_HEART_RATE_CHARACTERISTIC";
                indicateCharacteristic(gatt, this.customCharacteristic2);
            }
        }

        /**
         * Each completed descriptor write starts the next one, because Android GATT allows only
         * one outstanding operation at a time. The order is heart-rate notify, then characteristic
         * 2 notify (replacing the earlier indication value), then characteristic 4, then the date
         * command. The write status is not checked, so the chain advances on any completion.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.d(TAG, "Called onDescriptorWrite");

            if ("SETTING_DESCRIPTOR_HEART_RATE_CHARACTERISTIC".equals(state)) {
                state = "SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_1";
                notifyCharacteristic(gatt, this.heartRateCharacteristic);
            } else if ("SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_1".equals(state)) {
                state = "SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_2";
                notifyCharacteristic(gatt, this.customCharacteristic2);
            } else if ("SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_2".equals(state)) {
                state = "SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_4";
                notifyCharacteristic(gatt, this.customCharacteristic4);
            }
            else if ("SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_4".equals(state)) {
                state = "SETTING_BAND_DATE";
                setBandDate(gatt, this.customCharacteristic1);
            }
        }

        /**
         * Dispatch order matters. The heart-rate and characteristic 1 checks come first,
         * characteristic 2 frames are routed by state, and characteristic 4 is checked last, so
         * its frames go to writeActivityData in any state. A characteristic 2 frame in a state
         * with no branch, such as REQUESTING_DELETE_ALLSTEP, is only logged, which ends the chain
         * until the activity timer fires.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, String.format("Characteristic updated: %s", bytesToHex(characteristic.getValue())));
            Log.d(TAG, String.format("Characteristic updated: %s", characteristic.getUuid()));

            if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                writeHeartRateLive(characteristic);
            } else if (UUID_CUSTOM_CHARACTERISTIC_AS99_1.equals(characteristic.getUuid())) {

                byte[] datosBytes = characteristic.getValue();
                ByteBuffer buffer = ByteBuffer.wrap(datosBytes);

                // While today's activity is being requested, a characteristic 1 frame that matches
                // either fixed value makes the request be written again. The first value is
                // accepted only in a 4-byte frame, the second at any length.
                if(((datosBytes.length == 4 && buffer.getInt(0) == -570293779) || buffer.getInt(0) == -570294010 ) && "REQUESTING_ACTIVITY_DATA".equals(this.state)){
                    this.requestActivityDataToday(gatt, this.customCharacteristic1);
                }

            }else if("SETTING_BAND_DATE".equals(this.state) && UUID_CUSTOM_CHARACTERISTIC_AS99_2.equals(characteristic.getUuid())){
                // The answer to the date command starts the activity read; the automatic
                // heart-rate command's answer does the same below.
                realizarLecturaDatosActividad(gatt);
            }else if("REQUESTING_SET_AUTOMATICHEART".equals(this.state) && UUID_CUSTOM_CHARACTERISTIC_AS99_2.equals(characteristic.getUuid())){
                realizarLecturaDatosActividad(gatt);
            } else if ("REQUESTING_ACTIVITY_DATA".equals(this.state) && UUID_CUSTOM_CHARACTERISTIC_AS99_2.equals(characteristic.getUuid())) {
                writeActivityData(gatt, characteristic);
            } else if ("REQUESTING_HEART_ALLDATA".equals(this.state) && UUID_CUSTOM_CHARACTERISTIC_AS99_2.equals(characteristic.getUuid())) {
                writeHeartData(gatt, characteristic);
            } else if ("REQUESTING_GET_NUMBERSTEP".equals(this.state) && UUID_CUSTOM_CHARACTERISTIC_AS99_2.equals(characteristic.getUuid())) {
                writeNumberStep(gatt, characteristic);
            } else if ("REQUESTING_GET_NUMBERHEART".equals(this.state) && UUID_CUSTOM_CHARACTERISTIC_AS99_2.equals(characteristic.getUuid())) {
                writeNumberHeart(gatt, characteristic);
            } else if ("REQUESTING_ACTIVITY_ALLDATA".equals(this.state) && UUID_CUSTOM_CHARACTERISTIC_AS99_2.equals(characteristic.getUuid())) {
                writeActivityAllData(gatt, characteristic);
            } else if ("REQUESTING_DELETE_ALLHEART".equals(this.state) && UUID_CUSTOM_CHARACTERISTIC_AS99_2.equals(characteristic.getUuid())) {
                // Once heart history is deleted, the step record count is requested next.
                obtenerNumeroRegistrosActividad(gatt);
            } else if (UUID_CUSTOM_CHARACTERISTIC_AS99_4.equals(characteristic.getUuid())) {
                writeActivityData(gatt, characteristic);
            }
        }

        /**
         * Removes pending runnables from both handlers, but only when both have been created.
         */
        public void cancelTimeouts(){
            if(timeoutPulso != null && timeoutActividad != null){
                timeoutPulso.removeCallbacksAndMessages(null);
                timeoutActividad.removeCallbacksAndMessages(null);
            }
        }

        /**
         * close releases the GATT client, and clearing the field makes a second call do nothing.
         */
        public void disconnectGatt(){
            if(gattConnection != null){
                gattConnection.close();
                gattConnection = null;
            }
        }

        /**
         * Entry point of each data cycle, used after the date and automatic heart-rate answers and
         * by the 15-minute timer. Like the helpers below, it sets state before writing, because
         * the band answers later on characteristic 2 and onCharacteristicChanged picks the parser
         * by state.
         */
        private void realizarLecturaDatosActividad(BluetoothGatt gatt){
            //datos de actividad de hoy
            this.state = "REQUESTING_ACTIVITY_DATA";
            this.requestActivityDataToday(gatt, this.customCharacteristic1);
        }

        private void realizarLecturaTodosDatosActividad(BluetoothGatt gatt){
            this.state = "REQUESTING_ACTIVITY_ALLDATA";
            this.requestActivityAllData(gatt, this.customCharacteristic1);
        }

        private void borrarTodosLosDatosActividad(BluetoothGatt gatt){
            this.state = "REQUESTING_DELETE_ALLSTEP";
            this.deleteAllStepData(gatt, this.customCharacteristic1);
        }

        private void borrarTodosLosDatosPulso(BluetoothGatt gatt){
            this.state = "REQUESTING_DELETE_ALLHEART";
            this.deleteAllHeartData(gatt, this.customCharacteristic1);
        }

        private void obtenerNumeroRegistrosActividad(BluetoothGatt gatt){
            this.state = "REQUESTING_GET_NUMBERSTEP";
            this.getCountNumberStep(gatt, this.customCharacteristic1);
        }

        private void setPulsacionesAutomatico(BluetoothGatt gatt){
            this.state = "REQUESTING_SET_AUTOMATICHEART";
            this.setAutomaticHeartRate(gatt, this.customCharacteristic1);
        }

        private void obtenerNumeroRegistrosPulso(BluetoothGatt gatt){
            this.state = "REQUESTING_GET_NUMBERHEART";
            this.getCountNumberHeart(gatt, this.customCharacteristic1);
        }

        private void obtenerTodosLosDatosPulso(BluetoothGatt gatt){
            this.state = "REQUESTING_HEART_ALLDATA";
            this.requestAllDataHeartRate(gatt, this.customCharacteristic1);
        }

        /**
         * After a command write to characteristic 1 in any command state, the confirmation byte is
         * written to characteristic 2. The confirmation's own write callback reports
         * characteristic 2 and is skipped, so it does not repeat. The write status is not checked.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic
                                                  characteristic, int status) {
            Log.d(TAG, String.format("Characteristic write: %s", bytesToHex(characteristic.getValue())));
            if ("SETTING_BAND_DATE".equals(this.state)
                    || "REQUESTING_ACTIVITY_DATA".equals(this.state)
                    || "REQUESTING_ACTIVITY_ALLDATA".equals(this.state)
                    || "REQUESTING_GET_NUMBERSTEP".equals(this.state)
                    || "REQUESTING_SET_AUTOMATICHEART".equals(this.state)
                    || "REQUESTING_HEART_ALLDATA".equals(this.state)
                    || "REQUESTING_GET_NUMBERHEART".equals(this.state)
                    || "REQUESTING_DELETE_ALLHEART".equals(this.state)
                    || "REQUESTING_DELETE_ALLSTEP".equals(this.state)) {

                if (!UUID_CUSTOM_CHARACTERISTIC_AS99_2.equals(characteristic.getUuid())) {
                    sendMessageConfirmChanges(gatt, this.customCharacteristic2);
                }
            }
        }

        /**
         * Shared by every command; it reuses the cached characteristic 2 object and replaces its
         * value.
         */
        private void sendMessageConfirmChanges(BluetoothGatt gatt,
                                               BluetoothGattCharacteristic characteristic) {

            // Single byte 0x03 written to the second custom characteristic after each command
            ByteBuffer buffer = ByteBuffer.allocate(1);
            buffer.put((byte) 3);

            characteristic.setValue(buffer.array());
            gatt.writeCharacteristic(characteristic);
        }

        /**
         * Only logs; this class issues no characteristic reads.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            Log.d(TAG, String.format("Characteristic read: %s", bytesToHex(characteristic.getValue())));

        }

        /**
         * Example with readings 70, 72, 75. The 70 is sent as 70/1, which uses up the immediate
         * send. The 72 makes the sum 142 and starts the window with counter 2. The 75 makes the
         * sum 217 with counter 3. When the window ends, sum and counter reset, so a next reading
         * of 80 is sent as 80/1. Zero readings before the first send change nothing. Frames that
         * are not exactly 2 bytes are ignored, and a send failure is rethrown unchecked.
         */
        private void writeHeartRateLive(BluetoothGattCharacteristic characteristic) {
            final byte[] data = characteristic.getValue();

            // Only 2-byte values are used. data[1] is an unsigned 8-bit rate, as in AS97.
            if (data.length == 2) {
                int pulso = data[1] & 0xFF;

                Log.d(TAG, String.format("Heart rate value: %s", pulso));

                // The first positive sum is sent right away as a single reading. The next reading
                // arms the 30 s window, and later nonzero ones only raise the counter. When the window
                // ends, sum and counter reset, so the next reading is sent alone again.
                sumaPulso = sumaPulso + pulso;
                try {
                    if (this.puedoMandarMedida && sumaPulso > 0) {
                        enviarDatosPulsoServer(sumaPulso / contadorMediaPulso, obtenerFechaActual(), true);
                        puedoMandarMedida = false;
                    } else if (!this.puedoMandarMedida && this.timeoutLanzado == false) {
                        activateTimeoutPulso();
                    } else if (pulso > 0) {
                        contadorMediaPulso = contadorMediaPulso + 1;
                    }

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        /**
         * Enables local delivery and then writes the descriptor. The write completes
         * asynchronously in onDescriptorWrite, which starts the next step.
         */
        private void notifyCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            gatt.setCharacteristicNotification(characteristic, true);

            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(CONFIG_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        /**
         * Same as notifyCharacteristic, but asks for indications, which are acknowledged per
         * packet.
         */
        private void indicateCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            gatt.setCharacteristicNotification(characteristic, true);

            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptor(CONFIG_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        /**
         * Sends the phone's local time. Calendar.MONTH is zero-based, hence the +1. Each field is
         * cast to one byte, and the year is taken from bytes 3 and 2 of its big-endian int, so
         * only its low 16 bits are sent.
         */
        private void setBandDate(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {

            final Calendar calendar = Calendar.getInstance();

            final int year = calendar.get(Calendar.YEAR);
            final int month = calendar.get(Calendar.MONTH) + 1;
            final int day = calendar.get(Calendar.DATE);
            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            final int min = calendar.get(Calendar.MINUTE);
            final int second = calendar.get(Calendar.SECOND);

            ByteBuffer yearBytes = ByteBuffer.allocate(4);
            yearBytes.putInt(year);

            // The year goes as two bytes, low byte first
            ByteBuffer buffer = ByteBuffer.allocate(18);
            buffer.put((byte) 0b01101111);
            buffer.put((byte) 0b00000100);
            buffer.put((byte) 0b01110001);
            buffer.put((byte) 0b00001100);
            buffer.put((byte) 0b00000000);
            buffer.put(yearBytes.array()[3]);
            buffer.put(yearBytes.array()[2]);
            buffer.put((byte) month);
            buffer.put((byte) day);
            buffer.put((byte) hour);
            buffer.put((byte) min);
            buffer.put((byte) second);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b10001111);

            characteristic.setValue(buffer.array());
            gatt.writeCharacteristic(characteristic);
        }

        /**
         * The answer arrives on characteristic 2 as a 20-byte totals frame or a 6-byte frame, and
         * writeActivityData handles both.
         */
        private void requestActivityDataToday(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic
                                                      characteristic) {
            // Frame starts with 0x6f and ends with 0x8f; command byte 0x57
            ByteBuffer buffer = ByteBuffer.allocate(7);
            buffer.put((byte) 0b01101111);
            buffer.put((byte) 0b01010111);
            buffer.put((byte) 0b01110000);
            buffer.put((byte) 0b00000001);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b10001111);

            characteristic.setValue(buffer.array());
            gatt.writeCharacteristic(characteristic);
        }

        /**
         * Answered by one 13-byte frame per stored reading, each parsed by writeHeartData.
         */
        private void requestAllDataHeartRate(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic) {
            // Command byte 0x5b
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.put((byte) 0b01101111);
            buffer.put((byte) 0b01011011);
            buffer.put((byte) 0b01110000);
            buffer.put((byte) 0b00000010);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b10001111);

            characteristic.setValue(buffer.array());
            gatt.writeCharacteristic(characteristic);
        }

        /**
         * Its answer on characteristic 2 moves the chain on to the step record count.
         */
        private void deleteAllHeartData(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
            // Command byte 0x5a
            ByteBuffer buffer = ByteBuffer.allocate(7);
            buffer.put((byte) 0b01101111);
            buffer.put((byte) 0b01011010);
            buffer.put((byte) 0b01110001);
            buffer.put((byte) 0b00000001);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b10001111);

            characteristic.setValue(buffer.array());
            gatt.writeCharacteristic(characteristic);
        }

        /**
         * No characteristic 2 branch exists for the state this command runs under, so this delete
         * is the last step of the cycle.
         */
        private void deleteAllStepData(BluetoothGatt gatt,
                                       BluetoothGattCharacteristic characteristic) {
            // Command byte 0x53
            ByteBuffer buffer = ByteBuffer.allocate(7);
            buffer.put((byte) 0b01101111);
            buffer.put((byte) 0b01010011);
            buffer.put((byte) 0b01110001);
            buffer.put((byte) 0b00000001);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b10001111);

            characteristic.setValue(buffer.array());
            gatt.writeCharacteristic(characteristic);
        }

        /**
         * writeNumberStep reads the count from bytes 5 and 6 of the answer.
         */
        private void getCountNumberStep(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {
            // Command byte 0x52
            ByteBuffer buffer = ByteBuffer.allocate(7);
            buffer.put((byte) 0b01101111);
            buffer.put((byte) 0b01010010);
            buffer.put((byte) 0b01110000);
            buffer.put((byte) 0b00000001);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b10001111);

            characteristic.setValue(buffer.array());
            gatt.writeCharacteristic(characteristic);
        }

        /**
         * Its answer restarts today's activity read through the REQUESTING_SET_AUTOMATICHEART
         * branch.
         */
        private void setAutomaticHeartRate(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic) {
            // Command byte 0x5c with value 30
            ByteBuffer buffer = ByteBuffer.allocate(7);
            buffer.put((byte) 0b01101111);
            buffer.put((byte) 0b01011100);
            buffer.put((byte) 0b01110001);
            buffer.put((byte) 0b00000001);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00011110);
            buffer.put((byte) 0b10001111);

            characteristic.setValue(buffer.array());
            gatt.writeCharacteristic(characteristic);
        }

        /**
         * The answer goes to writeNumberHeart, which either reads heart history or skips to the
         * step count.
         */
        private void getCountNumberHeart(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic) {
            // Command byte 0x59
            ByteBuffer buffer = ByteBuffer.allocate(7);
            buffer.put((byte) 0b01101111);
            buffer.put((byte) 0b01011001);
            buffer.put((byte) 0b01110000);
            buffer.put((byte) 0b00000001);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b10001111);

            characteristic.setValue(buffer.array());
            gatt.writeCharacteristic(characteristic);
        }

        /**
         * Loads the last saved day, so that history records of that same day add onto its totals
         * instead of starting from zero.
         */
        private void requestActivityAllData(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic
                                                    characteristic) {
            // Command byte 0x54
            ByteBuffer buffer = ByteBuffer.allocate(8);
            buffer.put((byte) 0b01101111);
            buffer.put((byte) 0b01010100);
            buffer.put((byte) 0b01110000);
            buffer.put((byte) 0b00000010);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b00000000);
            buffer.put((byte) 0b10001111);

            characteristic.setValue(buffer.array());
            gatt.writeCharacteristic(characteristic);

            datosAllMedida = this.getDataLastDay();
        }

        /**
         * Builds one pulse StorageUnit. The in-app broadcast is optional, but the send-or-store
         * step always runs. Any failure is rethrown unchecked.
         */
        private void enviarDatosPulsoServer(int pulso, String fecha, boolean sendBroadcast) {
            try {
                Log.d(TAG, "Date enviando al server heart value: " + fecha);
                Log.d(TAG, "Heart enviando al server value: " + pulso);
                Log.d(TAG, "--------------- value ----------------");

                StorageUnit medidaStorageUnit = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PULSO,
                        pulso + "", Devices.AS99.getValue(), fecha);

                if(sendBroadcast) rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PULSO.getValue(), medidaStorageUnit.getJson());
                sendDataOrStore(medidaStorageUnit);

            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Builds three StorageUnits, with calories and distance multiplied by 0.001 and passed as
         * decimal strings (2500 becomes about 2.5). They are broadcast and sent only when
         * sendBroadcast is true, and both callers here pass true.
         */
        private void enviarDatosActividadServer(Integer pasos, Integer calorias, Integer distancia, String fecha, BluetoothGatt gatt, Boolean datosHistoricos, boolean sendBroadcast) {
            try {
                Log.d(TAG, "Date enviando al server value: " + fecha);
                Log.d(TAG, "Steps enviando al server value: " + pasos);
                Log.d(TAG, "Calories enviando al server value: " + String.valueOf(calorias * 0.001));
                Log.d(TAG, "Distance enviando al server value: " + String.valueOf(distancia * 0.001));
                Log.d(TAG, "--------------- value ----------------");

                StorageUnit medidaPasosStorageUnit = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PASOS,
                        pasos + "", Devices.AS99.getValue(), fecha);
                StorageUnit medidaCaloriasStorageUnit = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.CALORIAS,
                        String.valueOf(calorias * 0.001), Devices.AS99.getValue(), fecha);
                StorageUnit medidaDistanciaStorageUnit = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.DISTANCIA,
                        String.valueOf(distancia * 0.001), Devices.AS99.getValue(), fecha);

               if(sendBroadcast){

                   rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PASOS.getValue(), medidaPasosStorageUnit.getJson());
                   sendDataOrStore(medidaPasosStorageUnit);

                   rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_CALORIAS.getValue(), medidaCaloriasStorageUnit.getJson());
                   sendDataOrStore(medidaCaloriasStorageUnit);

                   rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_DISTANCIA.getValue(), medidaDistanciaStorageUnit.getJson());
                   sendDataOrStore(medidaDistanciaStorageUnit);
               }

               // Only today's data (datosHistoricos false) arms the periodic re-read; history days
               // never do.
               if(!this.timeoutActivityLanzado && !datosHistoricos){
                    this.activateTimeoutActivity(gatt);
               }


            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Handles today's totals. A 20-byte frame with the expected leading int carries three
         * little-endian 32-bit values; for example, steps bytes 10 27 00 00 are reordered to 00 00
         * 27 10, which gives 10000. A 6-byte frame instead ends today's read, clears the history
         * working fields and moves on to the heart record count. Other lengths are ignored.
         */
        private void writeActivityData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] datosBytes = characteristic.getValue();
            ByteBuffer buffer = ByteBuffer.wrap(datosBytes);

            if (datosBytes.length == 20 && buffer.getInt() == 1868005396) { //datos bytes

                Integer steps = ByteBuffer.wrap(new byte[]{datosBytes[8], datosBytes[7], datosBytes[6], datosBytes[5]}).getInt();
                Integer calories = ByteBuffer.wrap(new byte[]{datosBytes[12], datosBytes[11], datosBytes[10], datosBytes[9]}).getInt();
                Integer distance = ByteBuffer.wrap(new byte[]{datosBytes[16], datosBytes[15], datosBytes[14], datosBytes[13]}).getInt();

                this.enviarDatosActividadServer(steps, calories, distance, obtenerFechaActual(), gatt, false, true);

            } else if(datosBytes.length == 6) {
                datosAllMedida.remove("date");
                datosAllMedida.remove("steps");
                datosAllMedida.remove("calories");
                datosAllMedida.remove("sendToServer");
                datosAllMedida.remove("distanceByte");
                datosAllMedida.remove("distance");
                datosAllMedida.remove("finishStep");
                totalNumberStep = 0;
                obtenerNumeroRegistrosPulso(gatt);
            }
        }

        /**
         * Step history arrives in pairs. A 20-byte record carries index, seconds, steps, calories
         * and the low distance byte, and the 8-byte frame after it completes the distance. Records
         * of the same day are summed into datosAllMedida, while a record of a new day is stashed
         * until its distance frame closes the previous day.
         */
        private void writeActivityAllData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] datosBytesActividad = characteristic.getValue();
            ByteBuffer buffer = ByteBuffer.wrap(datosBytesActividad);

            if (datosBytesActividad.length == 20 && buffer.getInt() == 1867808790) { //datos bytes

                try {

                    // The index is little-endian in bytes 5 and 6 and read as a signed short;
                    // comparing it with totalNumberStep flags the last record.
                    short indexValue = ByteBuffer.wrap(new byte[]{datosBytesActividad[6], datosBytesActividad[5]}).getShort();

                    Log.d(TAG, "Index value step historico: " + indexValue + " de un total de " + totalNumberStep);

                    Integer seconds = ByteBuffer.wrap(new byte[]{datosBytesActividad[10], datosBytesActividad[9], datosBytesActividad[8], datosBytesActividad[7]}).getInt();
                    Integer steps = ByteBuffer.wrap(new byte[]{datosBytesActividad[14], datosBytesActividad[13], datosBytesActividad[12], datosBytesActividad[11]}).getInt();
                    Integer calories = ByteBuffer.wrap(new byte[]{datosBytesActividad[18], datosBytesActividad[17], datosBytesActividad[16], datosBytesActividad[15]}).getInt();

                    if( indexValue == totalNumberStep){
                        datosAllMedida.put("finishStep", true);
                    }else{
                        datosAllMedida.put("finishStep", false);
                    }

                    // The seconds value is shifted by a fixed 25200 before conversion to
                    // milliseconds. The addition is done in int arithmetic and only then widened
                    // to long.
                    long timestamp = (seconds + 25200) * 1000L;

                    if (compareChangeDay(timestamp)) {
                       // On a day change the new record is only stashed; the previous day is
                       // closed when the following 8-byte distance frame arrives, which takes its
                       // low byte from the stash.
                       datosAllMedida.put("sendToServer", true);
                       datosAllMedida.remove("distanceByte");
                       stepsNewDay = steps;
                       caloriesNewDay = calories;
                       distanceByteNewDate = datosBytesActividad[19];
                       dateNewDay = timestamp;
                    } else {
                        // Same day, or no date yet: totals accumulate onto what the record already
                        // holds. With an empty record getMedidaDataDay returns 0, so the first
                        // record simply sets the values.
                        datosAllMedida.put("date", timestamp);
                        datosAllMedida.put("steps", steps + getMedidaDataDay("steps"));
                        datosAllMedida.put("calories", calories + getMedidaDataDay("calories"));
                        datosAllMedida.put("distanceByte", datosBytesActividad[19]);
                        datosAllMedida.put("sendToServer", false);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else if (datosBytesActividad.length == 8){ //dados de distancia
                try {

                    // The low distance byte comes from the current record, or from the stash when
                    // the day-change branch removed it.
                    byte distanceBytesDistance;
                    try {
                        distanceBytesDistance = (byte) datosAllMedida.getInt("distanceByte");
                    } catch (JSONException e) {
                        distanceBytesDistance = distanceByteNewDate;
                    }

                    // Reassembles a little-endian 32-bit distance split across the two frames. For
                    // example, a stored byte E8 with frame bytes 03 00 00 gives 00 00 03 E8, which
                    // is 1000.
                    Integer distanciaValor = ByteBuffer.wrap(new byte[]{datosBytesActividad[2], datosBytesActividad[1], datosBytesActividad[0], distanceBytesDistance}).getInt();

                    // This branch closes the previous day. It sends that day's totals if its year
                    // is 2019 or later, then restarts the totals from the stashed record; the
                    // same-day branch below then adds the distance just assembled.
                    if (datosAllMedida.getBoolean("sendToServer")) {

                        if (checkDate(datosAllMedida.getLong("date"))) {
                            enviarDatosActividadServer(datosAllMedida.getInt("steps"), datosAllMedida.getInt("calories"),
                                    datosAllMedida.getInt("distance"), obtenerFecha(datosAllMedida.getLong("date")), gatt, true, true);
                        }

                        // The stashed record's date makes the next record of that day add onto the
                        // stashed values, and a record of another day close this one.
                        datosAllMedida.put("date", dateNewDay);
                        datosAllMedida.put("steps", stepsNewDay);
                        datosAllMedida.put("calories", caloriesNewDay);
                        datosAllMedida.remove("distance");
                        datosAllMedida.put("distanceByte", distanceByteNewDate);
                        datosAllMedida.put("sendToServer", false);

                    }
                    // Runs both for ordinary frames and right after a day was closed, adding this
                    // frame's distance to the day's running total.
                    if(!datosAllMedida.getBoolean("sendToServer")){
                        datosAllMedida.put("distance", distanciaValor + getMedidaDataDay("distance") );

                        // After the last record, only the date and the totals are kept. They are
                        // saved as the last day, so the next history read continues that day, and
                        // then the band's step history is deleted.
                        if(datosAllMedida.getBoolean("finishStep")){
                            datosAllMedida.remove("sendToServer");
                            datosAllMedida.remove("distanceByte");
                            datosAllMedida.remove("finishStep");

                            //guardar datos de actividad en shared preferences
                            if (checkDate(datosAllMedida.getLong("date"))) {
                                this.saveDataLastDay(datosAllMedida);
                            }
                            this.borrarTodosLosDatosActividad(gatt);
                        }


                        Log.d(TAG, "Date value historico: " + obtenerFecha(datosAllMedida.getLong("date")));
                        Log.d(TAG, "Steps value historico: " + datosAllMedida.getInt("steps"));
                        Log.d(TAG, "Calories value historico: " + String.valueOf(datosAllMedida.getInt("calories") * 0.001));
                        Log.d(TAG, "Distance value historico: " + String.valueOf(datosAllMedida.getInt("distance") * 0.001));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Compares calendar days in the default time zone, so 23:59 and 00:01 of consecutive days
         * count as different days. With no stored date it returns false, so the first record is
         * treated as the same day.
         */
        private boolean compareChangeDay(long nuevaFecha){
            try {
                Long fechaActual = datosAllMedida.getLong("date");

                SimpleDateFormat MSdateFormat = new SimpleDateFormat("yyyyMMdd");

                String oldDay  = MSdateFormat.format(fechaActual);
                String newDay  = MSdateFormat.format(nuevaFecha);

                return !oldDay.equals(newDay);

            } catch (JSONException e) {
                return false;
            }
        }

        /**
         * Days dated before 2019 in the default time zone are neither sent nor saved; a seconds
         * value of 0, for instance, falls well before that year.
         */
        private boolean checkDate(long timestamp){

            SimpleDateFormat MSdateFormat = new SimpleDateFormat("yyyy");
            int year = Integer.parseInt(MSdateFormat.format(timestamp));

            return year >= 2019;

        }

        /**
         * Stores the step record count, which arrives little-endian in bytes 5 and 6, and
         * immediately requests step history.
         */
        private void writeNumberStep(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] datosBytes = characteristic.getValue();

            short indexValue = ByteBuffer.wrap(new byte[]{datosBytes[6], datosBytes[5]}).getShort();

            Log.d(TAG, "Index value step total historico: " + indexValue);

            totalNumberStep = indexValue;
            realizarLecturaTodosDatosActividad(gatt);
        }

        /**
         * When the band holds no heart records, heart history and its delete are skipped and the
         * step count is requested directly.
         */
        private void writeNumberHeart(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] datosBytes = characteristic.getValue();

            short indexValue = ByteBuffer.wrap(new byte[]{datosBytes[6], datosBytes[5]}).getShort();

            Log.d(TAG, "Index value heart total historico: " + indexValue);

            totalNumberHeart = indexValue;

            if(indexValue > 0){
                this.obtenerTodosLosDatosPulso(gatt);
            }else{
                obtenerNumeroRegistrosActividad(gatt);
            }

        }

        /**
         * Each 13-byte frame with the expected header is one stored reading: an unsigned pulse in
         * byte 11 and little-endian seconds in bytes 7 to 10, shifted as in step history. Every
         * record is sent. Only the last one, whose index equals totalNumberHeart, is also
         * broadcast and triggers deletion of the band's heart history.
         */
        private void writeHeartData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] datosBytes = characteristic.getValue();
            ByteBuffer buffer = ByteBuffer.wrap(datosBytes);

            if (datosBytes.length == 13 && buffer.getInt() == 1868267527) { //datos bytes

                short indexValue = ByteBuffer.wrap(new byte[]{datosBytes[6], datosBytes[5]}).getShort();

                Log.d(TAG, "Index value heart historico: " + indexValue + " de un total de " + totalNumberHeart);

                int pulsacion = datosBytes[11] & 0xFF;
                Integer seconds = ByteBuffer.wrap(new byte[]{datosBytes[10], datosBytes[9], datosBytes[8], datosBytes[7]}).getInt();

                long timestamp = (seconds + 25200) * 1000L;
                enviarDatosPulsoServer(pulsacion, obtenerFecha(timestamp), totalNumberHeart == indexValue );

                if(totalNumberHeart == indexValue){
                    //borro todos los datos
                    this.borrarTodosLosDatosPulso(gatt);
                }
            }
        }

        /**
         * Counts the reading that armed the window. After 30 s it re-enables an immediate send and
         * clears the sum and count. A new Handler is created for each window, so timeoutPulso
         * references only the latest one.
         */
        private void activateTimeoutPulso() {
            this.timeoutLanzado = true;
            contadorMediaPulso = contadorMediaPulso + 1;
            timeoutPulso = new Handler(Looper.getMainLooper());
            timeoutPulso.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timeoutLanzado = false;
                    puedoMandarMedida = true;
                    contadorMediaPulso = 1;
                    sumaPulso = 0;
                }
            }, TIMEOUT_HEART_RATE_LIVE);
        }

        /**
         * One-shot timer. After 15 minutes the flag is cleared and today's activity is requested
         * again with the captured gatt. That repeats the whole cycle and re-arms this timer when
         * today's totals arrive.
         */
        private void activateTimeoutActivity(BluetoothGatt gatt) {
            this.timeoutActivityLanzado = true;
            timeoutActividad = new Handler(Looper.getMainLooper());
            timeoutActividad.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timeoutActivityLanzado = false;
                    realizarLecturaDatosActividad(gatt);
                }
            }, TIMEOUT_REQUEST_ACTIVITY_DATA);
        }

        /**
         * The pattern gives local time with milliseconds and a numeric zone offset such as +0100.
         */
        private String obtenerFechaActual(){
            SimpleDateFormat MSdateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            return  MSdateFormat.format(new Date());
        }

        private String obtenerFecha(long ms){
            SimpleDateFormat MSdateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            return  MSdateFormat.format(new Date(ms));
        }

        /**
         * Sends at once when a connection is available; otherwise adds the unit to the persistent
         * service.
         */
        private void sendDataOrStore(StorageUnit storageUnit){
            if (rthConnectionService.isInternetAvailable(context)) {
                rthConnectionService.sendData(storageUnit, this.context, true);
            } else {
                persistentService.addElement(storageUnit);
            }
        }

        /**
         * A missing or non-numeric key reads as 0, which lets the first record of a day start its
         * totals from zero.
         */
        private int getMedidaDataDay(String key){
            try {
                return datosAllMedida.getInt(key);
            } catch (JSONException e) {
                return 0;
            }
        }

        /**
         * When nothing has been saved yet, or the saved text does not parse, an empty object is
         * returned.
         */
        private JSONObject getDataLastDay() {
            SharedPreferences settings = getSharedPreferences("medidaDataAS99", MODE_PRIVATE);
            String datoMedid = settings.getString("lastMedidas", "");

            JSONObject datosActividad;
            try {
                datosActividad = new JSONObject(datoMedid);
            } catch (JSONException e) {
                datosActividad = new JSONObject();
            }

            return datosActividad;
        }

        /**
         * commit writes synchronously, so the saved day is stored before the step-history delete
         * command is sent.
         */
        private void saveDataLastDay(JSONObject medida) {
            SharedPreferences settings = getSharedPreferences("medidaDataAS99", MODE_PRIVATE);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("lastMedidas", medida.toString());

            // Commit the edits!
            editor.commit();
        }

        /**
         * Produces lower-case hex for logging; negative bytes print as their unsigned value, so -1
         * prints as ff.
         */
        private String bytesToHex(byte[] bytes) {
            StringBuilder result = new StringBuilder();
            for (byte aByte : bytes) {
                result.append(String.format("%02x", aByte));
            }

            return result.toString();
        }

    }
}
