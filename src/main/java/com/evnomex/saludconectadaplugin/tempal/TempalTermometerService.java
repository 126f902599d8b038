/*
 * Runs in the foreground and connects to a Bluetooth LE thermometer, either directly by the MAC
 * address stored for it in the devices table or by scanning for its advertised name. Once
 * connected, the GATT callback runs a fixed chain: discover services, enable notifications through
 * the configuration descriptor, then write the characteristic. After that, each notification is
 * parsed into a battery voltage and a temperature. New readings are sent to the server or queued
 * in SQL, and broadcast. Connection status goes out as broadcast codes 0, 1, 2 and 5. The last
 * sent temperature is shared between the callback thread and a timer that clears it.
 */
package com.evnomex.saludconectadaplugin.tempal;

import android.Manifest;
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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evnomex.saludconectadaplugin.EvnomexApplication;
import com.evnomex.saludconectadaplugin.bluetooth.ScanBluetooth;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionService;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionUtils;
import com.evnomex.saludconectadaplugin.constants.Broadcast;
import com.evnomex.saludconectadaplugin.constants.DeviceType;
import com.evnomex.saludconectadaplugin.constants.Devices;
import com.evnomex.saludconectadaplugin.constants.MeasureType;
import com.evnomex.saludconectadaplugin.constants.NotificationId;
import com.evnomex.saludconectadaplugin.notification.Notification;
import com.evnomex.saludconectadaplugin.persistence.PersistentServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAO;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAOImpl;
import com.evnomex.saludconectadaplugin.vo.Device;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;

public class TempalTermometerService extends Service implements ScanBluetooth {
    private static final String TAG = "TempalTermometerService";
    /**
     * Status code broadcast while scanning for the thermometer. The other codes are 0 for
     * disconnected, 1 for connecting and 2 for connected.
     */
    private static final int SCAN_DEVICES = 5;

    /**
     * Short Bluetooth UUIDs expanded onto the base UUID by convertFromInteger. 0x2902 is the
     * standard Client Characteristic Configuration descriptor.
     */
    private UUID TEMPALSERVICE = convertFromInteger(0xC050);
    private UUID TEMPALNOTIF = convertFromInteger(0xC05A);
    private UUID CLIENTCHARACTERISTICCONFIGUUID = convertFromInteger(0x2902);

    private RTHConnectionUtils rthConnectionUtils;
    private RTHConnectionService rthConnectionService;
    private PersistentServiceSQL persistentServiceSQL;

    /**
     * Last temperature that was sent. It starts at 0, so the first valid reading always counts as
     * a change. The GATT callback writes it, and ResetLastTemp sets it back to 0 on the timer
     * thread.
     */
    private float ultimaMedida;
    /**
     * Non-null only while the most recently accepted reading was below 35. While it exists, it
     * repeats the unusual-reading notification.
     */
    private Timer timerTempBaja;
    // Reinicia periódicamente la última medida registrada
    private Timer resetLastTempTimer = new Timer();
    //milliseconds
    private static final int RESET_ULTIMA_TEMPERATURA_INTERVAL = 1000 * 60 * 15;
    /**
     * Both the first delay and the repeat period of the low-temperature notification, so the first
     * one appears two minutes after the low reading.
     */
    private static final int SHOW_NOTIF_TEMPERATURA_INTERVAL = 1000 * 60 * 2;

    private BluetoothAdapter mBluetoothAdapter;
    private String macAddress;
    private Context context;

    // BLE
    private BluetoothLeScanner mLEScanner;
    private ScanSettings settings;
    private List<ScanFilter> filters;
    private BluetoothGatt mGatt;
    private ScanCallback mScanCallback;
    private DevicesDAO devicesDAO;
    private Notification notifications;

    /**
     * Battery voltage range mapped linearly onto 0–100 percent. The span
     * DIF_MAX_MIN_BATERIA_VOLTAJE works out to 310.
     */
    private static final long MIN_BATERIA_VOLTAJE = 3675;
    private static final long MAX_BATERIA_VOLTAJE = 3985;
    private static final long DIF_MAX_MIN_BATERIA_VOLTAJE = MAX_BATERIA_VOLTAJE - MIN_BATERIA_VOLTAJE;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        this.context = getApplicationContext();
        notifications = new Notification();

        final BluetoothManager bluetoothManager =
                (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // If the adapter is missing or off, or BLUETOOTH_CONNECT is not granted, none of the
        // helpers, timers or callbacks below are created. They stay null, which onDestroy has to
        // allow for.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            persistentServiceSQL = EvnomexApplication.getInstance(this.context).getPersistentServiceSQL();
            rthConnectionService = new RTHConnectionService(this.context);
            rthConnectionUtils = new RTHConnectionUtils(this.context);
            // Reports "disconnected" before any connection attempt, so listeners start from a
            // known state.
            sendBroadcastConexion(0);
            devicesDAO = new DevicesDAOImpl(this.context);
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            filters = new ArrayList<ScanFilter>();
            ScanFilter filter = new ScanFilter.Builder().setDeviceName("iWEECARE Temp Pal").build();
            filters.add(filter);
            // The first reset comes after one second, then one every 15 minutes. Each reset lets
            // an unchanged temperature be sent again.
            resetLastTempTimer.schedule(new ResetLastTemp(), 1000, RESET_ULTIMA_TEMPERATURA_INTERVAL);

            macAddress = getMacAddressFromStorage();

            mScanCallback = creaScanCallback();

            // A stored MAC skips scanning entirely. Without one, status 5 is broadcast and the
            // scan callback picks the device by name.
            if (macAddress != null && !macAddress.isEmpty()) {
                connectToDeviceByMac(macAddress);
            } else {
                sendBroadcastConexion(SCAN_DEVICES);
                mLEScanner.startScan(mScanCallback);
            }
        }

        super.onCreate();
    }

    private String getMacAddressFromStorage() {
        // Looks up the saved record for a thermometer of the TEMPAL manufacturer. No record means
        // no stored MAC, which leads to scanning.
        Device device = this.devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.TERMOMETRO, Devices.TEMPAL.getValue());
        return device != null ? device.getMac() : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        Notification.configureChannelForBackgroundServices(context);
        try {
            // A failure to enter the foreground is only logged. START_STICKY still asks the system
            // to recreate the service if it is killed.
            startForeground(1, Notification.getNotificationBackground(this));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Log.d(TAG, "onDestroy: Parando servicio.");
        // Only onCreate with Bluetooth on sets up what the broadcast uses.
        if (rthConnectionUtils != null) {
            sendBroadcastConexion(0);
        }

        if (resetLastTempTimer != null) {
            resetLastTempTimer.cancel();
            resetLastTempTimer.purge();
            resetLastTempTimer = null;
        }

        if (timerTempBaja != null) {
            timerTempBaja.cancel();
            timerTempBaja.purge();
            timerTempBaja = null;
        }

        // A scan still looking for the thermometer ends with the service (Bluetooth off has
        // ended it already).
        if (mScanCallback != null && mBluetoothAdapter.isEnabled()) {
            mLEScanner.stopScan(mScanCallback);
        }

        // Disconnects first, then close releases the GATT client. Clearing mGatt prevents a later
        // reuse of the closed object.
        disconnectDevice();
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }

        Log.d(TAG, "onDestroy - " + "OREO: " + Build.VERSION_CODES.O);

        stopForeground(true);
    }

    /**
     * Builds the scan callback. It ignores results without a name, and on the first name matching
     * the thermometer (ignoring case) it stops this same scan and connects to that device.
     */
    @Override
    public ScanCallback creaScanCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                Log.i(TAG, "callbackTy" + String.valueOf(callbackType));
                Log.i(TAG, "result" + result.toString());
                BluetoothDevice btDevice = result.getDevice();

                if (result.getDevice().getName() != null) {
                    Log.i(TAG, "nombre " + result.getDevice().getName() + result.getDevice().toString());
                    if (result.getDevice().getName().equalsIgnoreCase("iWEECARE Temp Pal")) {
                        // The scan is stopped before connecting, so later advertisements from the
                        // same thermometer do not start duplicate connections.
                        mLEScanner.stopScan(this);

                        connectToDevice(btDevice);
                    }
                }
            }
        };
    }

    @Override
    public void connectToDevice(BluetoothDevice device) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Log.d(TAG, "connectToDevice '" + device.getName() + "':" + device.getAddress());
        // autoConnect is true, so Android keeps the connection request pending and connects
        // whenever the device comes into range. The returned client replaces mGatt.
        mGatt = device.connectGatt(context, true, gattCallback);
    }

    @Override
    public void connectToDeviceByMac(String macAddress) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Log.d(TAG, "connectToDevice: " + macAddress);
        // getRemoteDevice rejects a malformed address with IllegalArgumentException, so the stored
        // MAC must be a valid colon-separated Bluetooth address.
        mGatt = mBluetoothAdapter.getRemoteDevice(macAddress).connectGatt(context, true, gattCallback);
    }

    @Override
    public void disconnectDevice() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Log.d(TAG, "disconnectDevice");
        if (mGatt != null) {
            mGatt.disconnect();
        }
    }

    /**
     * Remembers the address in memory, so isMacAddress stops later connections from saving it
     * again. It then updates the local device record and sends the same device to the server, or
     * queues it when offline.
     */
    private void saveTermometroMacAddress(String deviceAddress) {
        Log.d(TAG, "saveTermometroMacAddress: " + deviceAddress);
        macAddress = deviceAddress;
        Device device = new Device(Devices.MB01.getValue(), Devices.TEMPAL.getValue(), DeviceType.TERMOMETRO.getValue(), "android");
        device.setMac(deviceAddress);
        device.setPlatform("android");
        this.devicesDAO.updateDeviceMac(device);
        try {
            StorageUnit deviceData = rthConnectionUtils.getPutDeviceStorageUnit(device);
            sendDataOrStore(deviceData);
        } catch (JSONException e) {
            Log.e(TAG, "Error formando json: ", e);
        }
    }

    /**
     * Places the 16-bit value into the top of the base UUID. For 0x2902: shifting by 32 gives
     * 0x0000290200000000, ORing in 0x1000 gives 0x0000290200001000, and together with the LSB the
     * result is 00002902-0000-1000-8000-00805f9b34fb.
     */
    private UUID convertFromInteger(int i) {
        final long MSB = 0x0000000000001000L;
        final long LSB = 0x800000805f9b34fbL;
        long value = i & 0xFFFFFFFF;
        return new UUID(MSB | (value << 32), LSB);
    }

    private boolean isMacAddress() {
        return !TextUtils.isEmpty(macAddress);
    }

    private void sendBroadcastConexion(int statusCode) {
        // Needs rthConnectionUtils, which only the full onCreate path creates.
        rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_TERMOMETRO_TEMPAL_STP_MB01_1.getValue(), statusCode);
    }

    /**
     * Envia los datos a la nube.
     *
     * @param storageUnit
     */
    private void sendDataOrStore(StorageUnit storageUnit) {
        // With connectivity the unit is sent directly. Without it, the unit is queued in SQL
        // storage.
        if (rthConnectionService.isInternetAvailable(context)) {
            rthConnectionService.sendData(storageUnit, context, true);
        } else {
            persistentServiceSQL.addElement(storageUnit);
        }
    }

    /**
     * The callbacks run in order. A connection triggers service discovery, discovery triggers the
     * descriptor write, and the descriptor write triggers the characteristic write. Only then do
     * notifications arrive in onCharacteristicChanged.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Log.d(TAG, "onConnectionStateChange: Status: " + status + " new: " + newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    String address = gatt.getDevice().getAddress();
                    Log.d(TAG, "onConnectionStateChange: STATE_CONNECTED - : " + address);
                    // Discovery starts the setup chain. The MAC is saved only on the first
                    // connection, when no address was stored yet.
                    gatt.discoverServices();
                    sendBroadcastConexion(2);
                    if (!isMacAddress()) {
                        saveTermometroMacAddress(address);
                    }
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "onConnectionStateChange: STATE_DISCONNECTED");
                    sendBroadcastConexion(0);
                    break;

                case BluetoothProfile.STATE_CONNECTING:
                    Log.d(TAG, "onConnectionStateChange: STATE_CONNECTING");
                    sendBroadcastConexion(1);
                    //Se intenta conectar con el dispositivo.
                    break;

                default:
                    sendBroadcastConexion(0);
                    Log.d(TAG, "onConnectionStateChange: Estado no controlado: " + newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Log.d(TAG, "onServicesDiscovered: status:" + status);

            BluetoothGattService tempalService = gatt.getService(TEMPALSERVICE);
            BluetoothGattCharacteristic tempalChar = tempalService.getCharacteristic(TEMPALNOTIF);
            // Enabling notifications locally only routes them to this callback. The device starts
            // sending them only once the configuration descriptor is written below.
            gatt.setCharacteristicNotification(tempalChar, true);
            BluetoothGattDescriptor configDescriptor = tempalChar.getDescriptor(CLIENTCHARACTERISTICCONFIGUUID);
            configDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(configDescriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Log.d(TAG, "onDescriptorWrite: status:" + status);

            BluetoothGattService tempalService = gatt.getService(TEMPALSERVICE);
            BluetoothGattCharacteristic tempalChar = tempalService.getCharacteristic(TEMPALNOTIF);

            // Runs here rather than straight after the descriptor write, because Android GATT
            // handles one outstanding operation at a time. Starting the characteristic write
            // earlier would be dropped while the descriptor write is pending.
            tempalChar.setValue(new byte[]{0x01, 0x01});
            gatt.writeCharacteristic(tempalChar);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Expects at least four bytes. Bytes 0–1 hold the battery voltage and bytes 2–3 the
            // temperature in hundredths of a degree, both big-endian. Each byte is turned into two
            // hex digits and the four digits are parsed back as a number.
            byte[] data = characteristic.getValue();
            String bateriaVoltajeHex = "";
            for (int i = 0; i < 2; i++) {
                int value = (data[i] >> 4) & 0x0f;
                char c[] = new char[2];
                c[0] = Character.forDigit(value, 16);
                value = data[i] & 0x0f;
                c[1] = Character.forDigit(value, 16);
                bateriaVoltajeHex = bateriaVoltajeHex + new String(c);
            }
            // Example: bytes 0x0F 0x3C give "0f3c", which is 3900. (3900 − 3675) × 100 / 310 = 72
            // after integer division.
            long batteryVoltage = Long.parseLong(bateriaVoltajeHex, 16);
            long bateriaLongPorcentaje = ((batteryVoltage - MIN_BATERIA_VOLTAJE) * 100) / DIF_MAX_MIN_BATERIA_VOLTAJE;
            //En teoria no puede ser pero si llega a dar esto como mucho pondremos el 100%
            if (bateriaLongPorcentaje > 100) {
                bateriaLongPorcentaje = 100;
            }

            String temperaturaHex = "";
            for (int i = 2; i < 4; i++) {
                int value = (data[i] >> 4) & 0x0f;
                char c[] = new char[2];
                c[0] = Character.forDigit(value, 16);
                value = data[i] & 0x0f;
                c[1] = Character.forDigit(value, 16);
                temperaturaHex = temperaturaHex + new String(c);
            }

            // Example: bytes 0x0E 0x74 give "0e74", which is 3700, and dividing by 100 gives 37.0
            // °C.
            float mtemp = Long.parseLong(temperaturaHex, 16);
            mtemp = mtemp / 100;

            Log.d(TAG, "onCharacteristicChanged - " + "temp: " + mtemp + " v: " + Long.parseLong(bateriaVoltajeHex, 16) + " batería: " + bateriaLongPorcentaje + "%");
            // Se evita enviar la misma medida + de una vez
            if (mtemp > 33) {
                if (((mtemp - ultimaMedida > 0.1) || (mtemp - ultimaMedida < -0.1))) {
                    // Updated before the JSON is built, so a reading that fails to serialise is
                    // still treated as sent and is not retried until it changes or the value is
                    // reset.
                    ultimaMedida = mtemp;
                    try {
                        // Timestamp in local time with millisecond precision and a numeric zone
                        // offset such as +0100.
                        SimpleDateFormat dateToString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        String fecha = dateToString.format(new Date());
                        Log.d(TAG, "Se va a intentar guardar nuevo valor de temperatura: " + mtemp + "ºC - fecha: " + fecha);
                        StorageUnit storageUnit = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.TEMPERATURA, mtemp + "", Devices.MB01.getValue(), fecha);

                        sendDataOrStore(storageUnit);
                        sendBroadcastConexion(2);
                        rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_TEMPERATURA.getValue(), storageUnit.getJson());
                        // Broadcasts the raw voltage; the percentage computed above is only
                        // logged.
                        rthConnectionUtils.sendBroadcastNumber(context, Broadcast.BATERIA_TERMOMETRO_TEMPAL.getValue(), Long.parseLong(bateriaVoltajeHex, 16));

                        // An accepted reading between 33 and 35 starts the repeating notification
                        // once. A later accepted reading of 35 or more cancels it. Readings at or
                        // below 33, or unchanged ones, leave the timer as it is.
                        if (mtemp < 35) {
                            if (timerTempBaja == null) {
                                timerTempBaja = new Timer();
                                timerTempBaja.schedule(new ShowNotifTemp(), SHOW_NOTIF_TEMPERATURA_INTERVAL, SHOW_NOTIF_TEMPERATURA_INTERVAL);
                            }
                        } else if (timerTempBaja != null) {
                            timerTempBaja.cancel();
                            timerTempBaja.purge();
                            timerTempBaja = null;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Error formando json: ", e);
                    } catch (Exception e) {
                        Log.e(TAG, "Error procesando medidas json: ", e);
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Log.d(TAG, "onCharacteristicRead: status:" + status);
        }
    };

    /**
     * Runs on the Timer thread and repeats every two minutes until timerTempBaja is cancelled.
     */
    class ShowNotifTemp extends TimerTask {
        @Override
        public void run() {
            notifications.showNotification(context, NotificationId.TEMP_READ_ERROR.getId(), "tempal_lecturaInusual", "tempal_lecturaInusualMessage");
        }
    }

    /**
     * Clearing the last value makes the next reading above 33 look new, so it is sent again at
     * most 15 minutes after an unchanged one.
     */
    class ResetLastTemp extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG, "ResetLastTemp - TimerTask - " + Thread.currentThread().getName());
            ultimaMedida = 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
