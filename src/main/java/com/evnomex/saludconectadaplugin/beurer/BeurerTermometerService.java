/*
 * Runs as a sticky foreground Android service that links to a Bluetooth LE thermometer named FT95
 * and turns its temperature indications into stored or uploaded measurements. onCreate either
 * connects straight to a bonded device with that name or starts a scan through BeurerScanCallback,
 * which connects once it sees the device; both paths hand the same BeurerGattCallback to
 * connectGatt and keep the returned connection in its gatt field. The GATT callback discovers
 * services, enables indications on the standard temperature measurement characteristic, waits one
 * second for values to settle, decodes them, broadcasts each new reading and then uploads it or
 * stores it locally. Connection progress reaches the app as numeric broadcasts, and onDestroy
 * stops any scan and closes the connection.
 */
package com.evnomex.saludconectadaplugin.beurer;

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
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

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
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BeurerTermometerService extends Service {

    private static final String TAG = BeurerTermometerService.class.getSimpleName();

    /**
     * Client Characteristic Configuration descriptor (0x2902) of the Bluetooth GATT standard;
     * writing it switches a characteristic's notifications or indications on at the device.
     */
    private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Health Thermometer service (0x1809); onServicesDiscovered looks up the measurement
     * characteristic inside it.
     */
    private static final UUID UUID_HEALTH_TERMOMETER_SERVICE = UUID.fromString("00001809-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Temperature Measurement characteristic (0x2A1C), the only characteristic whose
     * changes onCharacteristicChanged acts on.
     */
    private static final UUID UUID_TEMPERATURE_MEASUREMENT = UUID.fromString("00002a1c-0000-1000-8000-00805f9b34fb");

    /**
     * Application context, set in onCreate; onStartCommand passes it on for the notification
     * channel, which works because Android runs onCreate before onStartCommand.
     */
    private Context context;
    // What onCreate started, for onDestroy to end: the scan, and the callback holding the connection.
    private BeurerScanCallback beurerScanCallback;
    private BeurerGattCallback beurerGattCallback;

    /**
     * Returns null, so the service cannot be bound and is driven only by start requests.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Called onBind method.");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Called onStartCommand method.");
        Notification.configureChannelForBackgroundServices(context);
        // A failing startForeground is only logged, and the method still returns START_STICKY.
        try {
            startForeground(1, Notification.getNotificationBackground(this));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and redoes the connect-or-scan setup.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Called onCreate method.");
        context = getApplicationContext();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // requireNonNull throws when there is no Bluetooth system service; a null adapter or
        // disabled Bluetooth instead skips all setup, leaving nothing to connect or scan.
        final BluetoothAdapter bluetoothAdapter = Objects.requireNonNull(bluetoothManager).getAdapter();
        final RTHConnectionUtils rthConnectionUtils = new RTHConnectionUtils(getApplicationContext());
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            final Context context = getApplicationContext();
            beurerGattCallback = new BeurerGattCallback(context);
            final BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
            // Built up front but stored in the field only when the scan branch is taken, so
            // onDestroy stops a scan only if one was started.
            final BeurerScanCallback beurerScanCallback = new BeurerScanCallback(context, bluetoothLeScanner, beurerGattCallback);
            BluetoothDevice mdeviceBeurer = null;
            // Without BLUETOOTH_CONNECT, onCreate returns before reading bonded devices or
            // starting a connection.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            // Picks a bonded device by its name FT95; if several bonded devices share that name,
            // the last one iterated wins.
            for (BluetoothDevice device : pairedDevices) {
                if ("FT95".equals(device.getName())) {
                    mdeviceBeurer = device;
                }
            }
            // Reports 5 on the FT95 connection broadcast before either path begins;
            // onConnectionStateChange later reports 0, 1 and 2 on the same broadcast.
            rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_TERMOMETRO_BEURER_FT95.getValue(), 5L);
            if (mdeviceBeurer != null) {
                // With autoConnect set to true, Android keeps waiting and connects whenever the
                // bonded thermometer comes into range.
                beurerGattCallback.gatt = mdeviceBeurer.connectGatt(context, true, beurerGattCallback);
            } else {
                this.beurerScanCallback = beurerScanCallback;
                // No bonded FT95 was found, so the scan callback has to find, bond and connect it.
                bluetoothLeScanner.startScan(beurerScanCallback);
            }
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (beurerScanCallback != null) {
            // Uses the scanner kept inside the callback, since onCreate holds no other reference
            // to it.
            beurerScanCallback.bluetoothLeScanner.stopScan(beurerScanCallback);
        }
        // Disconnects and closes the connection, so the device's readings no longer reach the service.
        if (beurerGattCallback != null && beurerGattCallback.gatt != null) {
            beurerGattCallback.gatt.disconnect();
            beurerGattCallback.gatt.close();
        }
        super.onDestroy();
    }

    /**
     * Handles one GATT connection from state changes through decoding; the Bluetooth callbacks
     * arrive on system callback threads, while writeTemperature runs on a Timer thread.
     */
    static class BeurerGattCallback extends BluetoothGattCallback {
        private final Context context;
        /**
         * Guards timer, because each new indication cancels and replaces it.
         */
        private final Lock lock = new ReentrantLock();
        private Timer timer;
        /**
         * Set by whichever path calls connectGatt, onCreate or the scan callback, and read by
         * onDestroy to disconnect and close.
         */
        private BluetoothGatt gatt;
        private PersistentService persistentService;
        private BluetoothGattCharacteristic temperatureMeasurementCharacteristic;
        private RTHConnectionService rthConnectionService;
        private RTHConnectionUtils rthConnectionUtils;
        /**
         * Starts at 0.0, so the first reading is sent unless it decodes to exactly 0.0.
         */
        float comparisonTemperature = 0.0f;

        BeurerGattCallback(Context context) {
            this.context = context;
            this.rthConnectionService = new RTHConnectionService(context);
            this.rthConnectionUtils = new RTHConnectionUtils(context);
            persistentService = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Each state is forwarded as a number on the FT95 connection broadcast: 0
            // disconnected, 1 connecting, 2 connected; disconnecting and unknown states are only
            // logged.
            switch (newState) {
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "Device disconnected.");
                    rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_TERMOMETRO_BEURER_FT95.getValue(), 0L);
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_TERMOMETRO_BEURER_FT95.getValue(), 1L);
                    Log.d(TAG, "Device connecting.");
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(TAG, "Device connected.");
                    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // Discovery must finish before the characteristic can be looked up; its result
                    // arrives in onServicesDiscovered, and 2 is broadcast only once discovery has
                    // been started.
                    gatt.discoverServices();
                    rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_TERMOMETRO_BEURER_FT95.getValue(), 2L);
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d(TAG, "Device disconnecting.");
                    break;
                default:
                    Log.d(TAG, "Device state unknown.");
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // A failed discovery status leaves indications off, so no readings arrive on this
            // connection.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Services discovered success.");
                for (BluetoothGattService service : gatt.getServices()) {
                    Log.d(TAG, String.format("Service discovered: %s", service.getUuid()));
                }
                temperatureMeasurementCharacteristic = gatt.
                        getService(UUID_HEALTH_TERMOMETER_SERVICE).
                        getCharacteristic(UUID_TEMPERATURE_MEASUREMENT);
                // Indications are requested rather than plain notifications; each measurement then
                // arrives in onCharacteristicChanged.
                indicateCharacteristic(gatt, temperatureMeasurementCharacteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, String.format("Characteristic updated: %s", bytesToHex(characteristic.getValue())));
            // Each indication cancels the pending task and schedules a new one a second later, so
            // from values arriving less than a second apart only the last is decoded; for example,
            // values at 0 ms and 400 ms give one write at 1400 ms, reading the characteristic's
            // value at that time.
            if (UUID_TEMPERATURE_MEASUREMENT.equals(characteristic.getUuid())) {
                this.lock.lock();
                try {
                    if (this.timer != null) {
                        this.timer.cancel();
                    }
                    // A cancelled Timer accepts no new tasks, so a fresh one is created for each
                    // indication.
                    this.timer = new Timer();
                    this.timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            writeTemperature(characteristic);
                        }
                    }, 1000L);
                } finally {
                    this.lock.unlock();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            Log.d(TAG, "Called onDescriptorWrite");
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic, final int status) {
            Log.d(TAG, String.format("Characteristic write: %s", bytesToHex(characteristic.getValue())));
        }

        @Override
        public void onCharacteristicRead(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue();
            Log.d(TAG, String.format("Characteristic read: %s", bytesToHex(value)));
        }

        /**
         * Same steps as indicateCharacteristic but writes ENABLE_NOTIFICATION_VALUE, asking the
         * device for unacknowledged notifications instead of indications.
         */
        private void notifyCharacteristic(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        private void indicateCharacteristic(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Enables delivery of changes to this callback on the phone; the descriptor write
            // below is what makes the device start sending them, so both steps are needed.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        private void writeTemperature(BluetoothGattCharacteristic characteristic) {
            // Skips the first byte, the flags byte in the standard measurement layout, reads the
            // next two as an unsigned little-endian value and divides it by 10; for example, bytes
            // 71 01 give (0x01 << 8) | 0x71 = 369, which becomes 36.9.
            final ByteBuffer byteBuffer = ByteBuffer.wrap(characteristic.getValue());
            byteBuffer.get();
            int b0 = byteBuffer.get() & 0xFF;
            int b1 = byteBuffer.get() & 0xFF;
            float temperatura = ((b1 << 8) | (b0 << 0)) / 10f;
            try {
                // A reading is skipped only when it equals comparisonTemperature, the last
                // reading sent, so a repeated equal reading is not sent again.
                if (comparisonTemperature != temperatura) {
                    // Local time with milliseconds and a numeric zone offset, taken when the
                    // delayed task runs rather than when the indication arrived.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    String formattedDate = dateFormat.format(new Date());
                    StorageUnit storageUnit = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.TEMPERATURA, temperatura + "", Devices.FT95.getValue(), formattedDate);
                    // The reading is broadcast to the app before it is sent or stored, and
                    // comparisonTemperature changes only after both steps succeed, so after a
                    // failure the next equal reading is still sent.
                    rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_TEMPERATURA.getValue(), storageUnit.getJson());
                    sendDataOrStore(storageUnit);
                    comparisonTemperature = temperatura;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private void sendDataOrStore(StorageUnit storageUnit) {
            // With internet the measurement goes straight to the server; otherwise it is added to
            // the local persistent store.
            if (rthConnectionService.isInternetAvailable(context)) {
                rthConnectionService.sendData(storageUnit, context, true);
            } else {
                persistentService.addElement(storageUnit);
            }
        }

        /**
         * Two lowercase hex digits per byte, so a negative byte such as -1 prints as ff; an empty
         * array gives an empty string.
         */
        private static String bytesToHex(byte[] bytes) {
            StringBuilder result = new StringBuilder();
            for (byte aByte : bytes) {
                result.append(String.format("%02x", aByte));
            }
            return result.toString();
        }
    }

    /**
     * Looks for an advertising device named FT95 when none is bonded, and connects it with the
     * service's shared GATT callback.
     */
    static class BeurerScanCallback extends ScanCallback {
        private final Context context;
        private final BluetoothLeScanner bluetoothLeScanner;
        private final BeurerGattCallback beurerGattCallback;

        BeurerScanCallback(Context context, BluetoothLeScanner bluetoothLeScanner, BeurerGattCallback beurerGattCallback) {
            this.context = context;
            this.bluetoothLeScanner = bluetoothLeScanner;
            this.beurerGattCallback = beurerGattCallback;
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            Log.d(TAG, String.format("Device find: %s", result.getDevice().getName()));
            final BluetoothDevice device = result.getDevice();
            // The name must match exactly; the first match stops the scan so later results cannot
            // open a second connection, then bonding is requested and the connection opened.
            if (device != null && "FT95".equals(device.getName())) {
                bluetoothLeScanner.stopScan(this);
                device.createBond();
                beurerGattCallback.gatt = device.connectGatt(context, true, beurerGattCallback);
            }
        }
    }
}
