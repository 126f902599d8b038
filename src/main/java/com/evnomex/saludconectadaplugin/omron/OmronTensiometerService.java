/*
 * Runs a long-lived Android service that finds a blood pressure monitor over Bluetooth LE,
 * connects to it through GATT, and turns each measurement it indicates into pulse, systolic and
 * diastolic records. onCreate either connects straight to a MAC address kept in the device table
 * or scans for the advertised name. GATT callbacks then drive the rest: service discovery fills a
 * FIFO queue of reads, subscriptions and writes, which is sent one request at a time, and each
 * completion callback starts the next. The monitor's time requests are answered with the phone's
 * clock, and battery levels and connection states go out as broadcasts. Every measure is either
 * sent at once or stored in SQL when no internet is available. The service and its callbacks share
 * the fields bluetoothGatt, txQueue and txQueueProcessing.
 */
package com.evnomex.saludconectadaplugin.omron;

import android.Manifest;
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
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evnomex.saludconectadaplugin.EvnomexApplication;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionService;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionUtils;
import com.evnomex.saludconectadaplugin.constants.Broadcast;
import com.evnomex.saludconectadaplugin.constants.DeviceType;
import com.evnomex.saludconectadaplugin.constants.Devices;
import com.evnomex.saludconectadaplugin.constants.MeasureType;
import com.evnomex.saludconectadaplugin.notification.Notification;
import com.evnomex.saludconectadaplugin.persistence.PersistentServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAO;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAOImpl;
import com.evnomex.saludconectadaplugin.vo.Device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;

import org.json.JSONException;

/**
 * Servicio que se regula cómo se va a conectar el tensiometro y cómo procesaremos las medidas
 *
 */

public class OmronTensiometerService extends Service {

    private static final String TAG = OmronTensiometerService.class.getSimpleName();
    /**
     * Looks up and updates the stored tensiometer row that holds the monitor's MAC.
     */
    private DevicesDAO devicesDAO;

    /**
     * The scan callback compares the advertised name with this string by exact equality, so only a
     * device advertising this full name is picked.
     */
    private final String deviceName = "BLEsmart_0000011AB0495F02A5DC";

    //UUID SERVICIO DE DEVICE INFORMATION
    private final UUID SERVICE_DEVICE = UUID.fromString("0000180A-0000-1000-8000-00805f9b34fb");
    /**
     * Manufacturer Name String characteristic of the Device Information service above, in the
     * standard Bluetooth SIG base UUID form; it is read once after discovery.
     */
    private final UUID SERVICE_DEVICE_MANU = UUID.fromString("00002A29-0000-1000-8000-00805f9b34fb");

    //UUID SERVICIO DE FEATURE BLOOD PRESSURE
    private final UUID SERVICE_BLOOD_FEATURE = UUID.fromString("00002A49-0000-1000-8000-00805f9b34fb");
    //UUID SERVICIO BLOOD PRESSURE (RECORDS)
    private final UUID SERVICE_BLOOD_PREASSURE = UUID.fromString("00001810-0000-1000-8000-00805f9b34fb");
    //UUID Características de los servicios
    private final UUID NOTIF_END_MEASURE = UUID.fromString("00002a35-0000-1000-8000-00805f9b34fb");

    /**
     * Client Characteristic Configuration descriptor. Writing it is what makes the peripheral send
     * notifications or indications; the local setCharacteristicNotification call only routes them
     * to this service's callback.
     */
    private final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    //UUID SERVICIO DE BATTERY SERVICE
    private final UUID SERVICE_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    /**
     * Battery Level characteristic; its first byte goes out as the battery broadcast.
     */
    private final UUID SERVICE_BATTERYC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    //PARA LA SINCRONIZACION DE LA HORA EN EL APARATO
    //UUID SERVICIO CURRENT TIME SERVICE
    private final UUID SERVICE_TIME = UUID.fromString("00001805-0000-1000-8000-00805f9b34fb");
    /**
     * Current Time characteristic; a change notification on it is answered by writing the phone's
     * time back.
     */
    private final UUID SERVICE_TIMEC = UUID.fromString("00002a2b-0000-1000-8000-00805f9b34fb");

    /**
     * Obtained in onCreate; when it is null or Bluetooth is off, none of the helpers below are
     * built.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The single GATT client. It is set by connectToDeviceByMac or by the scan timeout, used by
     * every request method and callback, and closed and cleared in onDestroy.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Application context, used for permission checks, broadcasts and the storage helpers.
     */
    private Context context;

    /**
     * Store for unsent records, filled by sendDataOrStore when there is no internet.
     */
    private PersistentServiceSQL persistentServiceSQL;

    /**
     * Sends records straight away when isInternetAvailable reports a connection.
     */
    private RTHConnectionService rthConnectionService;

    /**
     * Builds storage units and sends the local broadcasts; it is only created when Bluetooth is on
     * in onCreate.
     */
    private RTHConnectionUtils rthConnectionUtils;

    /**
     * Created in onCreate, which runs on the main thread for a service, so the scan timeout runs
     * there too.
     */
    private Handler handler;
    /**
     * MAC of the monitor, reloaded from storage before each scan and filled from the first
     * matching scan result; null and empty both mean not yet known.
     */
    private String macAddress = "";

    //Lista encolada de acciones con BLE
    private enum TxQueueItemType {
        /**
         * Enables notifications or indications through setNotificationForCharacteristic;
         * onDescriptorWrite answers it.
         */
        SubscribeCharacteristic,
        /**
         * Answered in onCharacteristicRead.
         */
        ReadCharacteristic,
        /**
         * Answered in onCharacteristicWrite.
         */
        WriteCharacteristic
    }

    /**
     * One pending GATT request. dataToWrite is used only by WriteCharacteristic items, and notif
     * chooses notification over indication for SubscribeCharacteristic items.
     */
    private class TxQueueItem {
        public TxQueueItemType type;
        BluetoothGattCharacteristic characteristic;
        byte[] dataToWrite;
        boolean notif;
        boolean ind;
    }


    /**
     * Connection-state values for the broadcast. 0 and 2 match BluetoothProfile's disconnected and
     * connected states, so the connecting state can be forwarded as
     * BluetoothProfile.STATE_CONNECTING unchanged.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED = 2;

    /**
     * Extra broadcast value, outside BluetoothProfile's states, meaning a name scan is under way.
     */
    private static final int SCAN_DEVICES = 5;

    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;

    /**
     * True from onCreate until onDestroy; the scan timeout checks it so no new scan or connection
     * starts after the service is gone.
     */
    private boolean active = false;

    /**
     * Set by the scan callback when the name matches, then read by the scan timeout to open the
     * connection.
     */
    BluetoothDevice btDevice;

    /**
     * With no adapter or with Bluetooth off, only the flag is set and no helper is built, so the
     * service stays idle. Otherwise it broadcasts the disconnected state and starts a scan or a
     * direct connection.
     */
    @Override
    public void onCreate() {
        this.bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        context = getApplicationContext();
        active = true;
        //Se comprueba que tiene activo el Bluetooth
        if(this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled()){
            persistentServiceSQL = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
            rthConnectionService = new RTHConnectionService(context);
            rthConnectionUtils = new RTHConnectionUtils(context);
            devicesDAO = new DevicesDAOImpl(context);
            handler = new Handler();
            // Sent before scanning so listeners start from the disconnected state.
            broadcastEstadoConexion(STATE_DISCONNECTED);
            scanDevice(true);
        }
        super.onCreate();
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again and so restarts the scan.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        //Creación de NotificationChannel para el servicio en primer plano
        Notification.configureChannelForBackgroundServices(context);
        try {
            // A failure to go foreground is only logged, and the service keeps running.
            startForeground(1, Notification.getNotificationBackground(this));
        }catch(Exception e){
            Log.e(TAG, e.getMessage());
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Teardown needs the connect permission; without it nothing below runs.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Asks the link to drop before close releases the client.
        disconnectDevice();
        // Only onCreate with Bluetooth on sets up what the broadcast uses.
        if (rthConnectionUtils != null) {
            broadcastEstadoConexion(STATE_DISCONNECTED);
        }
        // Cleared before the scan stops, so a timeout still pending finds it false and neither
        // rescans nor connects.
        active = false;
        bluetoothAdapter.stopLeScan(leScanCallback);
        if (this.bluetoothGatt == null) {
            return;
        }
        // close frees the GATT client, and the field is cleared so later calls see no connection.
        this.bluetoothGatt.close();
        this.bluetoothGatt = null;
        Log.d(TAG, "onDestroy - OREO: " + Build.VERSION_CODES.O);
        stopForeground(true);
    }


    public void disconnectDevice() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Does nothing when no connection has been opened yet.
        if(bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     *    Scan for BLE devices.
     * @param enable
     */
    @SuppressLint("MissingPermission")
    private void scanDevice(final boolean enable) {
        // With enable true, it connects directly when a MAC is stored and otherwise starts a timed
        // name scan. With enable false, it only stops the scan.
        if (enable) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            //Recuperamos la MAC si la tenemos para conectarnos directamente
            macAddress = getMacAddressFromStorage();
            // A null or empty MAC both count as unknown, and only then is a scan needed.
            if (macAddress != null && !"".equals(macAddress)) {
                connectToDeviceByMac(macAddress);
            } else {
                // Tells listeners a scan is running by sending SCAN_DEVICES (5).
                broadcastEstadoConexion(SCAN_DEVICES);
                // The timeout is posted before the scan starts. After SCAN_PERIOD (10 000 ms) it
                // stops the scan and connects to the device seen, or starts another 10 s round, so
                // scanning repeats until the name is found or the service is destroyed.
                handler.postDelayed(new Runnable() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void run() {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        bluetoothAdapter.stopLeScan(leScanCallback);

                        if (active) {
                            //Nos conectamos con el device que se anuncia con ese nombre de BLE
                            if (btDevice != null) {
                                // The connection starts only here, at the end of the 10 s window,
                                // even if the name was found earlier; autoConnect true lets the
                                // system wait until the device is reachable.
                                bluetoothGatt = btDevice.connectGatt(context, true,
                                        gattCallback);
                            } else {
                                // Nothing was found, so this call re-reads storage, posts a new
                                // timeout and scans again.
                                scanDevice(true);
                            }
                        }
                    }
                }, SCAN_PERIOD);
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        } else {
            // Called from the scan callback once the name matches; the pending timeout still fires
            // later and opens the connection.
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }


    /**
     * Opens the GATT client without scanning. getRemoteDevice throws IllegalArgumentException for
     * a malformed address, and with autoConnect true the connection completes only once the device
     * is reachable.
     */
    @SuppressLint("MissingPermission")
    public void connectToDeviceByMac(String macAddress) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
        bluetoothGatt = device.connectGatt(context, true, gattCallback);
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                // Runs for each advertisement seen. Devices with no name are skipped; on an exact
                // name match the device is kept, its MAC is stored if not yet known, and the scan
                // is stopped.
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    if (device.getName() != null) {
                        Log.i(TAG + " nombre " + device.getName(), device.toString());
                        if (device.getName().equals(deviceName)) {
                            btDevice = device;

                            //Obtenemos y salvamos la Mac Address del aparato
                            if (macAddress == null || "".equals(macAddress)) {
                                saveMacAddress(device.getAddress());
                                macAddress = device.getAddress();
                            }
                            scanDevice(false);
                        }
                    }
                }
            };

    //GATT CLIENT CALLBACK
    private boolean txQueueProcessing = false;
    /**
     * The Android GATT client handles one request at a time, so requests wait here in FIFO order.
     * The flag declared above stays true while one request awaits its callback.
     */
    private Queue<TxQueueItem> txQueue = new LinkedList<TxQueueItem>();
    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                // Maps connection changes to broadcasts; on connect it starts service discovery,
                // whose result arrives in onServicesDiscovered.
                @SuppressLint("MissingPermission")
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        broadcastEstadoConexion(STATE_CONNECTED);
                        Log.i(TAG, "Connected to GATT server.");
                        // discoverServices is called inside the log message, so the log shows
                        // whether the request was accepted.
                        Log.i(TAG, "Attempting to start service discovery:" +
                                bluetoothGatt.discoverServices());

                    } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                        // Forwarded with BluetoothProfile's own value, 1.
                        broadcastEstadoConexion(BluetoothProfile.STATE_CONNECTING);

                    } else {
                        // Every other state, disconnecting included, is handled as a disconnect.
                        Log.i(TAG, "Disconnected from GATT server.");
                        // No answer comes to a request still waiting, so the queue starts afresh
                        // when the connection comes back.
                        txQueue.clear();
                        // Clearing the flag lets the first item queued after a reconnect be sent
                        // directly by addToTxQueue.
                        txQueueProcessing = false;
                        broadcastEstadoConexion(STATE_DISCONNECTED);
                        Log.i(TAG, "Estado " + newState);
                    }
                }

                // Queues five requests in this order: read the manufacturer name, read the blood
                // pressure feature, subscribe to current time, subscribe to battery level, and
                // subscribe to measurement indications. The queue sends them one by one, so the
                // measurement subscription goes out last.
                @SuppressLint("MissingPermission")
                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // When discovery fails, nothing is queued and the connection stays open with
                    // no subscriptions.
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        //Obtenemos el nombre del fabricante
                        BluetoothGattService mBluetoothGattService = gatt.getService(SERVICE_DEVICE);
                        // Each service fetched here has to be present: a null from getService
                        // makes the following getCharacteristic call throw.
                        BluetoothGattCharacteristic mBluetoothGattCharacteristic = mBluetoothGattService.getCharacteristic(SERVICE_DEVICE_MANU);
                        TxQueueItem manufacturerNameItem = new TxQueueItem();
                        manufacturerNameItem.characteristic = mBluetoothGattCharacteristic;
                        manufacturerNameItem.type = TxQueueItemType.ReadCharacteristic;
                        // notif is also set on read items, but it only matters for subscriptions.
                        manufacturerNameItem.notif = true;
                        manufacturerNameItem.ind = false;
                        addToTxQueue(manufacturerNameItem);

                        //Leemos la característica Blood Pressure Feature
                        BluetoothGattService mBluetoothGattServiceBlood = gatt.getService(SERVICE_BLOOD_PREASSURE);
                        BluetoothGattCharacteristic mBluetoothGattCharacteristicBlood = mBluetoothGattServiceBlood.getCharacteristic(SERVICE_BLOOD_FEATURE);
                        // This call only changes local routing of incoming values; the device
                        // starts sending only after its configuration descriptor is written by a
                        // subscribe item.
                        bluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristicBlood, true);
                        TxQueueItem bloodPressureFeatureItem = new TxQueueItem();
                        bloodPressureFeatureItem.characteristic = mBluetoothGattCharacteristicBlood;
                        bloodPressureFeatureItem.type = TxQueueItemType.ReadCharacteristic;
                        bloodPressureFeatureItem.notif = true;
                        bloodPressureFeatureItem.ind = false;
                        addToTxQueue(bloodPressureFeatureItem);


                        // Intentar obtener la actualización hora/fecha
                        BluetoothGattService mBluetoothGattServiceTime = gatt.getService(SERVICE_TIME);
                        BluetoothGattCharacteristic mBluetoothGattCharacteristicTime = mBluetoothGattServiceTime.getCharacteristic(SERVICE_TIMEC);
                        bluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristicTime, true);
                        TxQueueItem currentTimeItem = new TxQueueItem();
                        currentTimeItem.characteristic = mBluetoothGattCharacteristicTime;
                        currentTimeItem.type = TxQueueItemType.SubscribeCharacteristic;
                        currentTimeItem.notif = true;
                        currentTimeItem.ind = false;
                        // Subscribing to Current Time lets the monitor notify when it wants the
                        // time, and onCharacteristicChanged answers with a write.
                        addToTxQueue(currentTimeItem);

                        //Pedimos la batería
                        BluetoothGattService mBluetoothGattServiceBattery = gatt.getService(SERVICE_BATTERY);
                        BluetoothGattCharacteristic mBluetoothGattCharacteristicBattery = mBluetoothGattServiceBattery.getCharacteristic(SERVICE_BATTERYC);
                        bluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristicBattery, true);
                        TxQueueItem batteryLevelItem = new TxQueueItem();
                        batteryLevelItem.characteristic = mBluetoothGattCharacteristicBattery;
                        batteryLevelItem.type = TxQueueItemType.SubscribeCharacteristic;
                        batteryLevelItem.notif = true;
                        batteryLevelItem.ind = false;
                        addToTxQueue(batteryLevelItem);

                        //Suscribirnos a las notificaciones de cada medida
                        BluetoothGattCharacteristic mBluetoothGattCharacteristicEndMeasure = mBluetoothGattServiceBlood.getCharacteristic(NOTIF_END_MEASURE);
                        bluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristicEndMeasure, true);
                        TxQueueItem measurementItem = new TxQueueItem();
                        measurementItem.characteristic = mBluetoothGattCharacteristicEndMeasure;
                        measurementItem.type = TxQueueItemType.SubscribeCharacteristic;
                        // With notif false, setNotificationForCharacteristic writes the indication
                        // value, so the phone's stack acknowledges each measure it receives.
                        measurementItem.notif = false;
                        measurementItem.ind = true;
                        addToTxQueue(measurementItem);
                    }
                }


                // Advances the queue, then passes the written characteristic to
                // readBluetoothCharacteristic, which acts only on the measurement and battery
                // UUIDs, so the time write has no further effect there.
                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    processTxQueue(); // Letting the queue know that we got our response, and that it can continue
                    readBluetoothCharacteristic(characteristic);
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt,
                                                 BluetoothGattCharacteristic characteristic,
                                                 int status) {
                    // The queue advances whatever the status, so a failed read does not hold back
                    // later requests.
                    processTxQueue(); // Letting the queue know that we got our response, and that it can continue

                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        readBluetoothCharacteristic(characteristic);
                    }
                }

                // Handles values the device pushes. A Current Time notification is answered with
                // the phone's clock; anything else, such as measurement indications or battery
                // notifications, goes to readBluetoothCharacteristic. Values arriving here do not
                // advance the queue.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    if (characteristic.getUuid().equals(SERVICE_TIMEC)) {
                        StringBuilder sb = new StringBuilder();


                        // Ten bytes in the Current Time layout: year low and high byte, month,
                        // day, hour, minute, second, day of week, 1/256 fractions and adjust
                        // reason. Byte 9 stays 0.
                        byte[] rowData = new byte[10];
                        Calendar cal = Calendar.getInstance();
                        int year = cal.get(Calendar.YEAR);
                        // The cast keeps the year's low byte and the next line takes the high
                        // byte, giving little-endian order.
                        rowData[0] = (byte) year;
                        rowData[1] = (byte) ((year >> 8) & 0xff);
                        // Calendar months count from 0, so 1 is added to get 1 to 12.
                        rowData[2] = (byte) (cal.get(Calendar.MONTH) + 1);
                        rowData[3] = (byte) (cal.get(Calendar.DAY_OF_MONTH));
                        rowData[4] = (byte) (cal.get(Calendar.HOUR_OF_DAY));
                        rowData[5] = (byte) (cal.get(Calendar.MINUTE));
                        rowData[6] = (byte) (cal.get(Calendar.SECOND));
                        // Calendar counts Sunday as 1 and Saturday as 7, while this maps Monday to
                        // 1 through Sunday to 7. For example, Monday (2) gives 7 % 7 + 1 = 1 and
                        // Sunday (1) gives 6 + 1 = 7.
                        rowData[7] = (byte) (((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1);
                        // Milliseconds scaled to 256ths of a second: 500 ms gives 500 * 256 / 1000
                        // = 128.
                        rowData[8] = (byte) ((cal.get(Calendar.MILLISECOND) * 256) / 1000);


                        // A readable form built only for the log; the bytes actually sent are
                        // rowData.
                        String mTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d WeekOfDay:%d Fractions256:%d AdjustReason:0x%02x",
                                year,
                                rowData[2],
                                rowData[3],
                                rowData[4],
                                rowData[5],
                                rowData[6],
                                rowData[7],
                                rowData[8],
                                rowData[9]);
                        for (byte c : rowData)
                            sb.append(String.format(Locale.US, "%02x ", c));
                        Log.i(TAG, "CTS Tx Time:" + mTime);
                        Log.i(TAG, "CTS Tx Data:" + sb.toString());


                        // The value is set here and again by writeDataToCharacteristic when the
                        // queued item runs.
                        characteristic.setValue(rowData);
                        // The default write type asks for a write response, which triggers
                        // onCharacteristicWrite and so advances the queue.
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        TxQueueItem txQueueItem = new TxQueueItem();
                        txQueueItem.characteristic = characteristic;
                        txQueueItem.dataToWrite = rowData;
                        txQueueItem.type = TxQueueItemType.WriteCharacteristic;
                        // Queued rather than written directly, so it does not collide with a
                        // request already in flight.
                        addToTxQueue(txQueueItem);


                    }else {
                        readBluetoothCharacteristic(characteristic);
                    }
                }

                @Override
                public void onDescriptorWrite (BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Each subscribe item ends with this descriptor write, so this callback is
                    // what moves the queue past subscriptions.
                    Log.d("-----", "Wrote a descriptor");
                    processTxQueue(); // Letting the queue know that we got our response, and that it can continue
                }
            };

    /**
     * Appends the item and, when nothing is in flight, sends it right away; otherwise it waits for
     * the callback of the current request.
     */
    private void addToTxQueue (TxQueueItem txQueueItem) {

        txQueue.add(txQueueItem);
        if (!txQueueProcessing) {
            processTxQueue();
        }
    }

    /**
     * Only one GATT request is in flight at a time. The callback answering a request calls this
     * method to start the next item in FIFO order. txQueueProcessing is cleared when a callback
     * finds the queue empty, or on a disconnect.
     */
    private void processTxQueue () {
        if (txQueue.size() > 0) {
            txQueueProcessing = true;
            TxQueueItem txQueueItem = txQueue.remove();
            // Each branch issues one GATT request, and the matching callback (onDescriptorWrite,
            // onCharacteristicRead or onCharacteristicWrite) runs this method again.
            switch (txQueueItem.type) {
                case SubscribeCharacteristic: {
                    setNotificationForCharacteristic(txQueueItem.characteristic,txQueueItem.notif, txQueueItem.ind);
                    break;
                }
                case ReadCharacteristic: {
                    requestCharacteristicValue(txQueueItem.characteristic);
                    break;
                }
                case WriteCharacteristic: {
                    writeDataToCharacteristic(txQueueItem.characteristic, txQueueItem.dataToWrite);
                    break;
                }
            }
        } else {
            txQueueProcessing = false;
        }
    }


    /**
     * Sets the bytes and starts the write; result only says whether the request was accepted, and
     * the outcome arrives in onCharacteristicWrite.
     */
    @SuppressLint("MissingPermission")
    public void writeDataToCharacteristic (BluetoothGattCharacteristic ch, byte[] dataToWrite) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        ch.setValue(dataToWrite);

        boolean result = bluetoothGatt.writeCharacteristic(ch);
        Log.i(TAG, "Escritura " + result);
    }


    /**
     * Two steps are needed: the local flag routes incoming values to onCharacteristicChanged, and
     * the descriptor write tells the device to send them. notification true writes the notify
     * value and false writes the indicate value.
     */
    @SuppressLint("MissingPermission")
    public void setNotificationForCharacteristic(BluetoothGattCharacteristic ch, boolean notification, boolean indication) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        boolean success = bluetoothGatt.setCharacteristicNotification(ch, true);
        if (!success) {
            Log.e("------", "Seting proper notification status for characteristic failed!");
        }

        // Write the client characteristic configuration descriptor to enable notifications/indications
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);

        // A characteristic without the configuration descriptor gets only the local flag, and no
        // descriptor write is issued.
        if (descriptor != null) {
            byte[] val = notification ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE ;
            descriptor.setValue(val);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }


    @SuppressLint("MissingPermission")
    public void requestCharacteristicValue(BluetoothGattCharacteristic ch) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        bluetoothGatt.readCharacteristic(ch);
        // ^^ we should wait for server to reply, once it sends value to us
        // one will get `void onCharacteristicRead (BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {`
    }

    /**
     * Sends the state as a number on the tensiometer connection broadcast. It uses
     * rthConnectionUtils, so it needs the helpers onCreate builds when Bluetooth is on.
     */
    private void broadcastEstadoConexion(final int estado) {
        rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_TENSI_OMRON_HEM_9210T.getValue(), estado);
    }


    /**
     * Turns a measurement value into three storage units, then sends or stores each one and
     * broadcasts it. A battery value is broadcast from its first byte. Other UUIDs are ignored.
     */
    private void readBluetoothCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (NOTIF_END_MEASURE.equals(characteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            //Sístole en el byte 1, diástole en el byte 3 y pulso en el byte 14

            int SystolicBloodPressure = value[1] & 0xFF;
            // Masking with 0xFF reads each byte as 0 to 255 instead of a signed -128 to 127; for
            // example, 0x8C gives 140 rather than -116.
            int DiastolicBloodPressure = value[3] & 0xFF;
            // Reading index 14 needs a value of at least 15 bytes; a shorter one throws here,
            // outside the try, before anything is stored.
            int Pulse = value[14] & 0xFF;
            Log.i(TAG, SystolicBloodPressure + " " + DiastolicBloodPressure + " " + Pulse);
            Log.i(TAG, "MEDIDA ");
            for(int i = 0; i < value.length; i++) {
                Log.i(TAG, "BYTES  " + value[i]);
            }
            try {
                // The pattern gives a date with milliseconds and a numeric zone offset, in the
                // default locale and time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                String dateStr = "";
                // When byte 7 is 0, the phone's current time is used; otherwise the seven bytes
                // from index 7 are read as the time stamp.
                if(value[7] == 0) {
                    dateStr = formatter.format(new Date());
                }else {
                    dateStr = parse7BytesAsDateString(value, 7, true);
                    // Dashes become slashes so the Date(String) constructor can parse the text;
                    // for example, month 3, day 7, 08:05:09 is built as yyyy-03-07 08:05:09 and
                    // parsed as yyyy/03/07 08:05:09, then reformatted with the pattern above.
                    dateStr = formatter.format(new Date(dateStr.replace("-", "/")));
                }
                Log.i(TAG, "FECHA RECUPERADA " + dateStr);
                // All three units get the same date string, so the records of one reading share
                // one time stamp.
                StorageUnit storageUnitPulse = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PULSO, "" + Pulse, Devices.HEM9210T.getValue(), dateStr);
                StorageUnit storageUnitSBP = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PRESION_SANGUINEA_ALTA, "" + SystolicBloodPressure, Devices.HEM9210T.getValue(), dateStr);
                StorageUnit storageUnitDBP = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PRESION_SANGUINEA_BAJA, "" + DiastolicBloodPressure, Devices.HEM9210T.getValue(), dateStr);
                sendDataOrStore(storageUnitPulse);
                sendDataOrStore(storageUnitSBP);
                sendDataOrStore(storageUnitDBP);


                broadcastEstadoConexion(STATE_CONNECTED);
                rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PULSO.getValue(), storageUnitPulse.getJson());
                rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_SISTOLICA.getValue(), storageUnitSBP.getJson());
                rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_DIASTOLICA.getValue(), storageUnitDBP.getJson());


            } catch (JSONException e) {
                Log.e(TAG, "Error formando json: ", e);
            } catch (Exception e) {
                // Any other failure, such as a date Date(String) cannot parse, is logged, and the
                // steps after it are skipped for this measure.
                Log.e(TAG, "Error procesando medidas json: ", e);
            }
        } else if (SERVICE_BATTERYC.equals(characteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            // Battery Level holds a single byte, the charge in percent, which goes out as the
            // broadcast number.
            rthConnectionUtils.sendBroadcastNumber(context, Broadcast.BATERIA_TENSI_OMRON.getValue(), value[0]);
        }
    }


    //METODOS AUXILIARES
    private String getMacAddressFromStorage() {
        // Returns null when no tensiometer row exists, and scanDevice treats that the same as an
        // empty MAC.
        Device device = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.TENSIOMETRO, Devices.OMRON.getValue());
        return device != null ? device.getMac() : null;
    }


    /**
     * Writes the MAC into the stored tensiometer row and hands the updated device to
     * sendDataOrStore. Any exception, including one from a missing row, is only logged, and the
     * MAC then lives only in the macAddress field.
     */
    private void saveMacAddress(String macAddress) {
        try {
            Log.d(TAG, "saveTensiMacAddress: " + macAddress);
            Device device = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.TENSIOMETRO, Devices.OMRON.getValue());
            device.setMac(macAddress);
            device.setPlatform("android");
            devicesDAO.updateDeviceMac(device);
            // Because the update goes through sendDataOrStore, it is kept locally when offline.
            StorageUnit storageUnit = rthConnectionUtils.getPutDeviceStorageUnit(device);
            sendDataOrStore(storageUnit);
        } catch (Exception e) {
            Log.e(TAG, "Error formando json: ", e);
        }
    }



    /**
     * Seguida de subfunciones auxiliares para extraer los datos correctamente del
     * tensiómetro
     **/
    public static String parse7BytesAsDateString(byte[] src, int offset, boolean isLittleEndian) {
        // The year is two bytes at offset, followed by one byte each for month, day, hour, minute
        // and second; the result reads yyyy-MM-dd HH:mm:ss with US digits.
        int year = parse2BytesAsInt(src, offset, isLittleEndian);
        byte month = src[offset + 2];
        byte dayOfMonth = src[offset + 3];
        byte hourOfDay = src[offset + 4];
        byte minutes = src[offset + 5];
        byte seconds = src[offset + 6];
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", year, month, dayOfMonth, hourOfDay, minutes, seconds);
    }

    /**
     * getShort is signed, so results range from -32768 to 32767; for example, bytes 0x10 0x00 give
     * 16 little-endian and 4096 big-endian.
     */
    public static int parse2BytesAsInt(byte[] src, int offset, boolean isLittleEndian) {
        ByteBuffer bb = parseBytesAsByteBuffer(src, offset, isLittleEndian, 2);
        return bb.getShort();
    }

    /**
     * Copies length bytes from offset into a new array, so src is left unchanged; arraycopy throws
     * when src holds fewer than offset + length bytes.
     */
    private static ByteBuffer parseBytesAsByteBuffer(byte[] src, int offset, boolean isLittleEndian, int length) {
        byte[] longArray = new byte[length];
        System.arraycopy(src, offset, longArray, 0, length);
        ByteBuffer byteBuffer = ByteBuffer.wrap(longArray);
        if (isLittleEndian) {
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            byteBuffer.order(ByteOrder.BIG_ENDIAN);
        }
        return byteBuffer;
    }


    /**
     * Sends at once when internet is reported and otherwise adds the unit to the SQL store. The
     * check runs per unit, so the three measures of one reading can go different ways if
     * connectivity changes between calls.
     */
    private void sendDataOrStore(StorageUnit storageUnit) {
        if (rthConnectionService.isInternetAvailable(context)) {
            rthConnectionService.sendData(storageUnit, context, true);
        } else {
            persistentServiceSQL.addElement(storageUnit);
        }
    }


}
