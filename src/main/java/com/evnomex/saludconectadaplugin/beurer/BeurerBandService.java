/*
 * Runs as a sticky foreground Android service that connects to a Bluetooth LE band named "AS97",
 * sets its clock and pulls heart rate and daily activity readings from it. onCreate connects
 * straight away to a bonded device of that name, or else starts a scan whose callback connects
 * once the band shows up; both routes store the connection in one shared BeurerGattCallback. That
 * callback runs a chained setup driven by a string state field: four descriptor writes, then a
 * date write and a timezone write, then one activity request per day going back in time. Each
 * parsed reading is broadcast locally and then either sent at once or saved for later, depending
 * on internet access.
 */
package com.evnomex.saludconectadaplugin.beurer;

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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.UUID;

/**
 * Started service with no binding; onCreate does the Bluetooth work and onStartCommand only moves
 * the service into the foreground.
 */
public class BeurerBandService extends Service {

    private final static String TAG = "BeurerBandService";

    /**
     * Standard Client Characteristic Configuration descriptor, written to turn notifications or
     * indications on for a characteristic.
     */
    private static final UUID CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Heart Rate service and its Heart Rate Measurement characteristic.
     */
    private static final UUID UUID_HEART_RATE_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /**
     * Vendor service of the band; characteristic 1 carries commands and their acknowledgements,
     * and characteristics 2 and 4 deliver activity records.
     */
    private static final UUID UUID_CUSTOM_SERVICE_AS97 = UUID.fromString("D0A2FF00-2996-D38B-E214-86515DF5A1DF");
    private static final UUID UUID_CUSTOM_CHARACTERISTIC_AS97_1 = UUID.fromString("7905FF01-B5CE-4E99-A40F-4B1E122D00D0");
    private static final UUID UUID_CUSTOM_CHARACTERISTIC_AS97_2 = UUID.fromString("7905FF02-B5CE-4E99-A40F-4B1E122D00D0");
    private static final UUID UUID_CUSTOM_CHARACTERISTIC_AS97_4 = UUID.fromString("7905FF04-B5CE-4E99-A40F-4B1E122D00D0");

    private Context context;
    // What onCreate started, for onDestroy to end: the scan, and the callback holding the connection.
    private BeurerScanCallback beurerScanCallback;
    private BeurerGattCallback beurerGattCallback;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "Called onBind method.");
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "Called onCreate method.");

        // Kept for onStartCommand, which builds the foreground notification with it.
        context = getApplicationContext();

        BluetoothManager bluetoothManager = (BluetoothManager) Objects.requireNonNull(getSystemService(Context.BLUETOOTH_SERVICE));
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        RTHConnectionUtils rthConnectionUtils = new RTHConnectionUtils(getApplicationContext());

        // With no adapter, or Bluetooth switched off, the service stays up but does nothing until
        // it is recreated.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            super.onCreate();
            return;
        }

        Context context = getApplicationContext();

        beurerGattCallback = new BeurerGattCallback(context);
        BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        // This local shadows the field; the field is set only when a scan is really started, so
        // onDestroy stops a scan only in that case.
        BeurerScanCallback beurerScanCallback = new BeurerScanCallback(context, bluetoothLeScanner, beurerGattCallback);

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        BluetoothDevice bluetoothDevice = null;

        // If several bonded devices are named "AS97", the last one in the set is the one used.
        for (BluetoothDevice bondedDevice : bluetoothAdapter.getBondedDevices()) {
            String deviceName = bondedDevice.getName();
            if ("AS97".equals(deviceName)) {
                bluetoothDevice = bondedDevice;
            }
        }

        if (bluetoothDevice != null) {
            // autoConnect is true, so the stack waits for the band to come into range and can
            // reconnect later through the same Gatt object.
            beurerGattCallback.gatt = bluetoothDevice.connectGatt(context, true, beurerGattCallback);
        } else {
            // With no bonded band, a status value is broadcast before scanning; the scan callback
            // later bonds the device, so the next start can take the bonded branch.
            rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_PULSERA_BEURER_AS97.getValue(), 5L);
            this.beurerScanCallback = beurerScanCallback;
            bluetoothLeScanner.startScan(beurerScanCallback);
        }

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (beurerScanCallback != null) {
            beurerScanCallback.bluetoothLeScanner.stopScan(beurerScanCallback);
        }
        // Disconnects and closes the connection, so the band's readings no longer reach the service.
        if (beurerGattCallback != null && beurerGattCallback.gatt != null) {
            beurerGattCallback.gatt.disconnect();
            beurerGattCallback.gatt.close();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Called onStartCommand method.");

        Notification.configureChannelForBackgroundServices(context);
        try {
            // Notification id 1; if startForeground throws, the error is logged and the service
            // keeps running as a background service.
            startForeground(1, Notification.getNotificationBackground(this));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // START_STICKY: after being killed the service is recreated and onStartCommand is
        // called again, possibly with a null intent.
        return START_STICKY;
    }

    /**
     * Holds the whole connection state: the Gatt handle, the setup step in state, the day counter
     * and the characteristics cached at discovery. Android allows one GATT operation at a time, so
     * each step is started from the callback of the one before.
     */
    static class BeurerGattCallback extends BluetoothGattCallback {

        private final Context context;
        /**
         * Assigned from outside, by onCreate or by BeurerScanCallback, and read by onDestroy to
         * disconnect and close.
         */
        private BluetoothGatt gatt;
        private RTHConnectionService rthConnectionService;
        private RTHConnectionUtils rthConnectionUtils;
        private PersistentService persistentService;
        /**
         * Null until discovery; the step strings are matched in onDescriptorWrite,
         * onCharacteristicWrite and onCharacteristicChanged, so renaming one means changing every
         * match.
         */
        private String state = null;
        /**
         * Days back from today for the current activity request; it runs from 0 to 15.
         */
        private int activityDayCount = 0;
        private BluetoothGattCharacteristic heartRateCharacteristic;
        private BluetoothGattCharacteristic customCharacteristic1;
        private BluetoothGattCharacteristic customCharacteristic2;
        private BluetoothGattCharacteristic customCharacteristic4;

        BeurerGattCallback(Context context) {
            this.context = context;
            this.rthConnectionService = new RTHConnectionService(context);
            this.rthConnectionUtils = new RTHConnectionUtils(context);
            // Fallback store for readings taken while there is no internet.
            this.persistentService = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.d(TAG, "Device connected.");

                    // Discovery completes in onServicesDiscovered, which starts the setup chain;
                    // after an automatic reconnect this runs again and repeats the whole setup.
                    gatt.discoverServices();
                    rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_PULSERA_BEURER_AS97.getValue(), 2L);
                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "Device disconnected.");

                    rthConnectionUtils.sendBroadcastNumber(context, Broadcast.CONEXION_PULSERA_BEURER_AS97.getValue(), 0L);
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

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "Services discovered success.");

                // Log all discovered services
                for (BluetoothGattService gattService : gatt.getServices()) {
                    Log.d(TAG, String.format("Service discovered: %s", gattService.getUuid()));
                }

                // Get the services and characteristics we need
                BluetoothGattService heartRateService = gatt.getService(UUID_HEART_RATE_SERVICE);
                // The two services are fetched by UUID with no null check, so this expects a band
                // that exposes both.
                heartRateCharacteristic = heartRateService.getCharacteristic(UUID_HEART_RATE_MEASUREMENT);
                BluetoothGattService customService = gatt.getService(UUID_CUSTOM_SERVICE_AS97);
                customCharacteristic1 = customService.getCharacteristic(UUID_CUSTOM_CHARACTERISTIC_AS97_1);
                customCharacteristic2 = customService.getCharacteristic(UUID_CUSTOM_CHARACTERISTIC_AS97_2);
                customCharacteristic4 = customService.getCharacteristic(UUID_CUSTOM_CHARACTERISTIC_AS97_4);

                // The first descriptor written is for custom characteristic 1, despite this step
                // name; onDescriptorWrite advances from this value to the next write.
                state = "SETTING_DESCRIPTOR_HEART_RATE_CHARACTERISTIC";
                indicateCharacteristic(gatt, customCharacteristic1);
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, String.format("Characteristic updated: %s", bytesToHex(characteristic.getValue())));

            // Notify data
            if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
                // Standard heart rate notifications.
                writeHeartRate(characteristic);

            // Indicate state
            } else if (UUID_CUSTOM_CHARACTERISTIC_AS97_1.equals(characteristic.getUuid())) {
                byte[] data = characteristic.getValue();
                ByteBuffer buffer = ByteBuffer.wrap(data);
                // Acknowledgement of an activity request: the first value counts only in a 4-byte
                // packet, the second in a longer packet too. Each acknowledgement asks for the day
                // before, so the requests cover offsets 0 through 15, which is 16 days in all.
                if ((data.length == 4 && buffer.getInt(0) == 0xDE0201ED) ||buffer.getInt(0) == 0xDE020106) {
                    if ("REQUESTING_ACTIVITY_DATA".equals(state)) {
                        if (activityDayCount < 15) {
                            activityDayCount++;
                            requestActivityData(gatt, customCharacteristic1);
                        }
                    }
                }

            // Read data
            } else if (UUID_CUSTOM_CHARACTERISTIC_AS97_2.equals(characteristic.getUuid())) {
                // Characteristics 2 and 4 are both parsed the same way; writeActivityData ignores
                // packets that do not match its layout.
                writeActivityData(characteristic);
            } else if (UUID_CUSTOM_CHARACTERISTIC_AS97_4.equals(characteristic.getUuid())) {
                writeActivityData(characteristic);
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            // The status is not checked, so the chain moves on even if a descriptor write failed.
            Log.d(TAG, "Called onDescriptorWrite");

            if ("SETTING_DESCRIPTOR_HEART_RATE_CHARACTERISTIC".equals(state)) {
                state = "SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_1";
                // Chain order: indication on custom 1, notification on heart rate, indication on
                // custom 2, notification on custom 4, then the date write. Each branch sets the
                // next state before starting its write, so the matching callback finds it already
                // advanced.
                notifyCharacteristic(gatt, heartRateCharacteristic);

            } else if ("SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_1".equals(state)) {
                state = "SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_2";
                indicateCharacteristic(gatt, customCharacteristic2);

            } else if ("SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_2".equals(state)) {
                state = "SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_4";
                notifyCharacteristic(gatt, customCharacteristic4);

            } else if ("SETTING_DESCRIPTOR_CUSTOM_CHARACTERISTIC_4".equals(state)) {
                state = "SETTING_BAND_DATE";
                setBandDate(gatt, customCharacteristic1);
            }
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Only the date and timezone steps go further from here; the activity requests' own
            // write callbacks do nothing, because the next request waits for the band's
            // acknowledgement in onCharacteristicChanged.
            Log.d(TAG, String.format("Characteristic write: %s", bytesToHex(characteristic.getValue())));

            if ("SETTING_BAND_DATE".equals(state)) {
                state = "SETTING_BAND_TIMEZONE";
                setBandTimezone(gatt, customCharacteristic1);

            } else if ("SETTING_BAND_TIMEZONE".equals(state)) {
                state = "REQUESTING_ACTIVITY_DATA";
                // Reset to today at the start of every download, including after a reconnect.
                activityDayCount = 0;
                requestActivityData(gatt, customCharacteristic1);
            }
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            Log.d(TAG, String.format("Characteristic read: %s", bytesToHex(characteristic.getValue())));

        }

        /**
         * Turns on local delivery and writes the notification value to the descriptor; completion
         * arrives in onDescriptorWrite, which moves the setup on.
         */
        private void notifyCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Both this call and the descriptor write are needed: the first makes Android pass
            // changes to the app, the second tells the band to send them.
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        /**
         * Same as notifyCharacteristic but with the indication value, for which the band waits for
         * an acknowledgement from the phone.
         */
        private void indicateCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CONFIG_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        /**
         * Builds a 16-byte big-endian command from the current local time and writes it;
         * completion reaches onCharacteristicWrite in state SETTING_BAND_DATE.
         */
        private void setBandDate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so March (2) is sent as 3.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);

            ByteBuffer buffer = ByteBuffer.allocate(16);
            buffer.putInt(0xBE0101FE);
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x00);
            buffer.put((byte) 0x02);
            buffer.put((byte) 0x02);
            buffer.putShort((short) year);
            buffer.put((byte) month);
            buffer.put((byte) day);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the band gets 0 to 6.
            buffer.put((byte) (dayOfWeek - 1));
            buffer.put((byte) hours);
            buffer.put((byte) minutes);
            buffer.put((byte) seconds);

            // 4 + 4 + 2 + 6 bytes fill all 16, so no trailing padding is left.
            byte[] data = buffer.array();

            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }

        /**
         * 14-byte command with its own header and the same local date and time fields as
         * setBandDate, plus fixed bytes in between and at the end; all 14 bytes are written.
         */
        private void setBandTimezone(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int hours = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            int seconds = calendar.get(Calendar.SECOND);

            ByteBuffer buffer = ByteBuffer.allocate(14);
            buffer.putInt(0xBE0102FE);
            buffer.putShort((short) year);
            buffer.put((byte) month);
            buffer.put((byte) day);
            buffer.put((byte) (dayOfWeek - 1));
            buffer.put((byte) 0x02);
            buffer.put((byte) hours);
            buffer.put((byte) minutes);
            buffer.put((byte) seconds);
            buffer.put((byte) 0x00);

            byte[] data = buffer.array();

            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }

        /**
         * Asks the band for the activity record of the day activityDayCount days before today.
         */
        private void requestActivityData(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Calendar calendar = Calendar.getInstance();
            // Calendar.add rolls over month and year borders; on the 3rd of a month with a count
            // of 5 it yields a date near the end of the month before.
            calendar.add(Calendar.DAY_OF_MONTH, -activityDayCount);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);


            // Only 10 bytes are filled; the last 4 stay zero, as allocate starts with all zero
            // bytes.
            ByteBuffer buffer = ByteBuffer.allocate(14);
            buffer.putInt(0xBE0201FE);
            buffer.putShort((short) year);
            buffer.put((byte) month);
            buffer.put((byte) day);
            buffer.putShort((short) 0x00FF);

            byte[] data = buffer.array();


            characteristic.setValue(data);
            gatt.writeCharacteristic(characteristic);
        }

        private void writeHeartRate(BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            // Only 2-byte packets are used: a flags byte, then an 8-bit rate. Packets of any other
            // length are logged by the caller and dropped.
            if (data.length == 2) {
                // Heart rate is an unsigned 8-bit value
                int heartRateValue = data[1] & 0xFF;
                Log.d(TAG, String.format("Heart rate value: %s", heartRateValue));

                // The timestamp is when the phone got the value, in the local zone with a numeric
                // offset.
                String isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
                try{
                    // Any failure while building, broadcasting or storing is thrown again
                    // unchecked from the Bluetooth callback.
                    StorageUnit storageUnit = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PULSO, heartRateValue + "", Devices.AS97.getValue(), isoDate);
                    rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PULSO.getValue(), storageUnit.getJson());
                    sendDataOrStore(storageUnit);
                }catch(Exception e){
                    throw new RuntimeException(e);
                }

            }
        }

        private void writeActivityData(BluetoothGattCharacteristic characteristic) {
            byte[] data = characteristic.getValue();

            ByteBuffer buffer = ByteBuffer.wrap(data);
            // Layout after the 4-byte header: year (2), month (1), day (1), steps (4), calories
            // (4), distance (2), read in big-endian order; the last 2 bytes of the 20 are not
            // read.
            if (data.length == 20 && buffer.getInt() == 0xDE0201FE) {
                short year = buffer.getShort();
                byte month = buffer.get();
                byte day = buffer.get();
                int stepsValue = buffer.getInt();
                int caloriesValue = buffer.getInt();
                short distanceValue = buffer.getShort();
                Log.d(TAG, String.format("Steps value: %s", stepsValue));
                Log.d(TAG, String.format("Calories value: %s", caloriesValue));
                Log.d(TAG, String.format("Distance distance: %s", distanceValue));

                Calendar now = Calendar.getInstance();
                int currentYear = now.get(Calendar.YEAR);
                int currentMonth = now.get(Calendar.MONTH) + 1;
                int currentDay = now.get(Calendar.DAY_OF_MONTH);

                String isoDate;
                // A record for today is stamped with the current time; an earlier day is stamped
                // 23:59:59 local time on that day, so the timestamp follows the band's date and
                // not the time of download.
                if (year == currentYear && month == currentMonth && day == currentDay) {
                    isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
                } else {
                    now.set(Calendar.YEAR, year);
                    // The band's month is one-based and Calendar's is zero-based; MILLISECOND is
                    // not reset, so the current milliseconds stay in the timestamp.
                    now.set(Calendar.MONTH, month - 1);
                    now.set(Calendar.DAY_OF_MONTH, day);
                    now.set(Calendar.HOUR_OF_DAY, 23);
                    now.set(Calendar.MINUTE, 59);
                    now.set(Calendar.SECOND, 59);
                    isoDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(now.getTime());
                }

                try{
                    StorageUnit storageUnitSteps = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PASOS, stepsValue + "", Devices.AS97.getValue(), isoDate);
                    StorageUnit storageUnitCalories = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.CALORIAS, caloriesValue + "", Devices.AS97.getValue(), isoDate);
                    // The raw distance is divided by 100, so a raw 250 is reported as 2.5.
                    StorageUnit storageUnitDistance = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.DISTANCIA, distanceValue / 100.0f + "", Devices.AS97.getValue(), isoDate);
                    // Each of the three readings is broadcast first and then sent or stored, one
                    // after another; if one throws, the ones after it are not handled.
                    rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PASOS.getValue(), storageUnitSteps.getJson());
                    sendDataOrStore(storageUnitSteps);
                    rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_CALORIAS.getValue(), storageUnitCalories.getJson());
                    sendDataOrStore(storageUnitCalories);
                    rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_DISTANCIA.getValue(), storageUnitDistance.getJson());
                    sendDataOrStore(storageUnitDistance);
                }catch(Exception e){
                    throw new RuntimeException(e);
                }

            }
        }

        /**
         * Chooses the route per reading: with internet it goes to RTHConnectionService.sendData,
         * otherwise to the local store.
         */
        private void sendDataOrStore(StorageUnit storageUnit) {
            if (rthConnectionService.isInternetAvailable(context)) {
                rthConnectionService.sendData(storageUnit, context, true);
            } else {
                persistentService.addElement(storageUnit);
            }
        }

        // Function to convert byte array to hex String
        private static String bytesToHex(byte[] bytes) {
            // Two lowercase hex digits per byte, with negative bytes read as unsigned; {0x0A,
            // (byte) 0xFF} gives "0aff".
            StringBuilder hexString = new StringBuilder();
            for (byte b : bytes) {
                hexString.append(String.format("%02x", b));
            }
            return hexString.toString();
        }
    }

    /**
     * Watches scan results until a device named "AS97" appears, then hands it to the shared Gatt
     * callback.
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

        @SuppressLint("MissingPermission")
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // getName can return null for devices that do not advertise a name; such results never
            // match below.
            Log.d(TAG, String.format("Device find: %s", result.getDevice().getName()));

            BluetoothDevice bluetoothDevice = result.getDevice();
            if (bluetoothDevice != null) {
                String deviceName = bluetoothDevice.getName();
                if ("AS97".equals(deviceName)) {
                    // Stopped before connecting so later results cannot start a second connection.
                    bluetoothLeScanner.stopScan(this);

                    // Bonding lets the next onCreate find the band among the bonded devices
                    // without scanning.
                    bluetoothDevice.createBond();
                    // Stored in the shared callback so onDestroy can disconnect and close this
                    // connection.
                    beurerGattCallback.gatt = bluetoothDevice.connectGatt(context, true, beurerGattCallback);
                }
            }
        }
    }
}
