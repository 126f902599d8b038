/*
 * Runs a sticky foreground Android service that keeps a LifeVit weight scale connected over
 * Bluetooth and forwards each body-composition reading. A timer checks the SDK connection every
 * few seconds and calls connectDevice when it is down, which loads the user's age, sex and height
 * so the SDK can set up the scale. SDK callbacks then broadcast the connection state, store the
 * scale's MAC address in the device record, and turn each full measurement into one storage unit
 * per measure type. Each unit is sent at once when internet is available or queued in local
 * persistence otherwise. tipoBascula, listaMedidas and fechaMedicion are shared between the scale
 * callbacks and the send helpers.
 */
package com.evnomex.saludconectadaplugin.lifevit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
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
import com.evnomex.saludconectadaplugin.constants.User;
import com.evnomex.saludconectadaplugin.notification.Notification;
import com.evnomex.saludconectadaplugin.persistence.PersistentServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;
import com.evnomex.saludconectadaplugin.persistence.comun.IonicStorageServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAO;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAOImpl;
import com.evnomex.saludconectadaplugin.vo.Device;

import es.lifevit.sdk.LifevitSDKManager;
import es.lifevit.sdk.listeners.LifevitSDKDeviceListener;
import es.lifevit.sdk.listeners.LifevitSDKWeightScaleListener;
import es.lifevit.sdk.weightscale.LifevitSDKWeightScaleData;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LifeVitBasculaService extends Service {

    private static final String TAG = "LifeVitBasculaService";

    /**
     * Passed to the SDK as the device type for every connect, disconnect and status call, and also
     * broadcast as the state value while a connection attempt is starting.
     */
    private static final int SCAN_DEVICES = 5;
    /**
     * Timeout in milliseconds handed to the SDK for each connect attempt.
     */
    private static final int TIME_TO_DEVICE_CONNECT = 50000; // 50 secs
    private static final int CHECK_BASCULA_CONNECTION_INTERVAL = 5000; // Cada 5 segundos
    private IonicStorageServiceSQL ionicStorageServiceSQL;
    private PersistentServiceSQL persistentServiceSQL;
    /**
     * Starts as "Kryos" and changes only in onScaleTypeDetected; it picks both the device name
     * sent with measures and the broadcast action used for connection state.
     */
    private String tipoBascula = "Kryos";
    /**
     * Body parameters for the SDK scale setup. They are filled once by setUpDatos, which skips
     * loading while edad is non-zero.
     */
    private int sexo;
    private int edad;
    private float altura;
    private LifevitSDKManager lifevitSDKManager;
    private LifevitSDKDeviceListener listener;
    private RTHConnectionUtils rthConnectionUtils;
    private RTHConnectionService rthConnectionService;
    private Context context;
    private DevicesDAO devicesDAO;
    private Timer timer;
    private String macAddress;
    private Notification notification;
    /**
     * Names of the measure types already sent for the current weighing, so each type goes out at
     * most once until the next scale-type detection clears it.
     */
    private List<String> listaMedidas = new ArrayList<String>();
    /**
     * Timestamp shared by every value of one weighing; it is set when the scale type is detected.
     */
    private String fechaMedicion;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, with no binding.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        context = getApplicationContext();
        // The SDK manager comes from the application object, so listeners set here must be removed
        // in onDestroy.
        lifevitSDKManager = EvnomexApplication.getInstance(context).getLifevitSDKManager();
        listener = createLifevitSDKDeviceListener();
        lifevitSDKManager.addDeviceListener(listener);
        lifevitSDKManager.setWeightScaleListener(createLifevitSDKBasculaListener());
        devicesDAO = new DevicesDAOImpl(context);
        ionicStorageServiceSQL = EvnomexApplication.getInstance(context).getIonicStorageServiceSQL();
        rthConnectionUtils = new RTHConnectionUtils(context);
        persistentServiceSQL = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        // Reports state 0 at once so listeners start from a disconnected state; tipoBascula is
        // still "Kryos" here, so the Kryos action is used.
        sendBroadcastConexion(0);
        notification = new Notification();
        timer = new java.util.Timer();
        // First check after one second, then every CHECK_BASCULA_CONNECTION_INTERVAL ms, on the
        // Timer's own background thread rather than the main thread.
        timer.schedule(new CheckBasculaConnection(), 1000, CHECK_BASCULA_CONNECTION_INTERVAL);
        rthConnectionService = new RTHConnectionService(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        Notification.configureChannelForBackgroundServices(context); // Create notification channel

        try {
            // A failure to enter the foreground is only logged, and the service keeps running in
            // the background.
            startForeground(1,
                    com.evnomex.saludconectadaplugin.notification.Notification.getNotificationBackground(LifeVitBasculaService.this));
        } catch(Exception e) {
            Log.e(TAG, e.getMessage());
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and restarts the timer.
        return START_STICKY;
    }

    /**
     * Timer task that polls the SDK. Because connectDevice runs on every tick while disconnected,
     * a new connect attempt can start every interval.
     */
    class CheckBasculaConnection extends TimerTask {

        public void run() {
            Log.d(TAG, "CheckBasculaConection - TimerTask - " + Thread.currentThread().getName());

            if (!isDeviceConnected()) {
                Log.d(TAG, "Dispositivo Desconectado. Intentando la conexión...");
                connectDevice();
            }
        }

    }

    /**
     * Checks Bluetooth and location permission, prepares the user data and asks the SDK to search
     * and connect to the scale.
     */
    private void connectDevice() {
        Log.d(TAG, "connectDevice");

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Either Bluetooth disabled or missing fine location permission shows the same
        // notification, and no connect is tried on this tick.
        if (!bluetoothAdapter.isEnabled() ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // Sistema bluetooth desactivado o error en los permisos
            notification.showNotification(context, NotificationId.BLUETOOTH_OFF.getId(), NotificationMessage.BLUETOOTH_OFF_TITULO.getText(), NotificationMessage.BLUETOOTH_OFF_MESSAGE.getText());
        } else if (bluetoothAdapter.isEnabled()) {
            // Sistema bluetooth activado
            notification.cancelNotification(context, NotificationId.BLUETOOTH_OFF.getId());

            // The stored MAC is kept in the field and used in the connection-change log; the SDK
            // connect call below does not take it.
            macAddress = getMacAddressFromStorage();

            setUpDatos();

            // Height is a float in centimetres, rounded to the nearest int for the SDK.
            lifevitSDKManager.setUpWeightScale(sexo, edad, Math.round(altura), 0);
            sendBroadcastConexion(SCAN_DEVICES);
            Log.d(TAG, "searchDeviceForConnect. Buscando dispositivos...");

            lifevitSDKManager.connectDevice(SCAN_DEVICES, TIME_TO_DEVICE_CONNECT);
        }
    }

    /**
     * Loads age, sex and height from the stored user JSON once. The edad == 0 guard means later
     * calls reuse the first values until the service is recreated.
     */
    private void setUpDatos() {
        if (edad == 0) {
            String usuario = ionicStorageServiceSQL.getElement(User.USUARIO.getName());

            JSONObject jsonObjectUsuario = null;
            try {
                jsonObjectUsuario = new JSONObject(usuario);
                JSONObject datosPersonales = new JSONObject(jsonObjectUsuario.getString(User.DATOS_PERSONALES.getName()));
                JSONObject datosMedicos = new JSONObject(jsonObjectUsuario.getString(User.DATOS_MEDICOS.getName()));

                String fechaNac = datosPersonales.getString(User.FECHA_NACIMIENTO.getName());
                if(fechaNac != null && !"".equals(fechaNac)) {
                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    Date dateFechaNac = df.parse(fechaNac);
                    GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
                    // Setting the Gregorian change date to the earliest instant makes the calendar
                    // purely Gregorian, so year arithmetic from year 0 has no Julian switch.
                    cal.setGregorianChange(new Date(Long.MIN_VALUE));
                    cal.clear();
                    cal.set(Calendar.YEAR, 0);
                    // Puts the time elapsed since birth on top of year 0, so the YEAR field gives
                    // whole years lived; an elapsed span of 34 years and a few days reads as 34.
                    cal.setTimeInMillis(cal.getTimeInMillis() + new Date().getTime() - dateFechaNac.getTime());
                    edad = cal.get(Calendar.YEAR);
                } else {
                    // An empty birth date falls back to 30 years.
                    edad = 30;
                }

                String datoSexo = datosPersonales.getString(User.SEXO.getName());
                // Only the exact string "Hombre" maps to 0; any other value, including different
                // case, maps to 1.
                if (datoSexo != null && "Hombre".equals(datoSexo)) {
                    sexo = 0; // 0 Hombre
                } else {
                    sexo = 1; // 1 Mujer
                }

                // getInt throws JSONException when the key is missing or not numeric, which lands
                // in the catch below with all three defaults.
                Integer datoAltura = datosMedicos.getInt(MeasureType.ALTURA.getName());
                if(datoAltura != null) {
                    altura = datoAltura;
                } else {
                    altura = 170; // Un valor por defecto
                }

            } catch (JSONException e) {
                // A malformed user record or birth date resets all three values to the defaults,
                // even those already read.
                edad = 30;
                sexo = 1; // 1 Mujer
                altura = 170; // Un valor por defecto
                e.printStackTrace();
            } catch (ParseException e) {
                edad = 30;
                sexo = 1; // 1 Mujer
                altura = 170; // Un valor por defecto
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the listener for connection callbacks from the SDK; each callback turns into a
     * numeric state broadcast.
     */
    private LifevitSDKDeviceListener createLifevitSDKDeviceListener() {
        return new LifevitSDKDeviceListener() {
            @Override
            public void deviceOnConnectionError(int deviceType, int errorType) {
                Log.d(TAG, "deviceOnConnectionError. deviceType:" + deviceType + " status:" + errorType);
                // Any connection error is reported as state 0 regardless of the error type.
                sendBroadcastConexion(0);
            }

            @Override
            public void deviceOnConnectionChanged(int deviceType, int status) {
                // Reads the address the SDK reports for the connected device; this local shadows
                // the field, which the log line reads explicitly.
                String macAddress = lifevitSDKManager.getDeviceAddress(SCAN_DEVICES);
                Log.d(TAG, "deviceOnConnectionChanged: Bascula MAC: " + " '" + LifeVitBasculaService.this.macAddress + "' STATUS: '" + status + "'.");

                if (SCAN_DEVICES == deviceType) {
                    // Status 2 counts as connected and 1 as searching. Every other status is
                    // reported to listeners as 0.
                    if (status != 2 && status != 1) {
                        sendBroadcastConexion(0);
                    } else {
                        if (status == 1) {
                            // Se esta buscando
                            sendBroadcastConexion(1);
                        } else if (status == 2) {
                            sendBroadcastConexion(2);

                            // The address is saved only on state 2 and when non-empty.
                            if (!"".equals(macAddress)) {
                                saveBasculaMacAddress(macAddress);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Stores the connected scale's MAC in the field and in the existing LifeVit scale record, then
     * pushes the updated record to the server or the offline queue. Nothing is created when no
     * such record exists.
     */
    private void saveBasculaMacAddress(String macAddress) {
        Log.d(TAG, "saveBasculaMacAddress: " + macAddress);
        this.macAddress = macAddress;

        Device device = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.BASCULA, Devices.LIFEVIT.getValue());

        if (device != null) {
            device.setMac(macAddress);
            device.setPlatform("android");
            // The device name follows the scale type detected so far.
            device.setName(tipoBascula == "Kryos" ? Devices.KRYOS.getValue() : Devices.BL2000.getValue());
            devicesDAO.updateDeviceMac(device);

            try {
                StorageUnit storageUnit = rthConnectionUtils.getPutDeviceStorageUnit(device);
                // A JSON error while building the request is logged, and the local record keeps
                // the new MAC.
                sendDataOrStore(storageUnit);
            } catch (JSONException e) {
                Log.e(TAG, "Error formando json: ", e);
            }
        }
    }

    /**
     * Builds the listener for scale readings; onScaleTypeDetected is expected before a full
     * measurement so the timestamp and the dedup list are fresh.
     */
    private LifevitSDKWeightScaleListener createLifevitSDKBasculaListener() {
        return new LifevitSDKWeightScaleListener() {
            @Override
            public void onScaleMeasurementAllValues(LifevitSDKWeightScaleData data) {
                // Mido todas las medidas
                sendBroadcastConexion(2);

                // IMC is derived locally from the weight and the stored height, not read from the
                // scale.
                enviarMedida(data.getWeight(), MeasureType.PESO, Broadcast.NUEVA_MEDIDA_PESO, fechaMedicion);
                enviarMedida(calculateIMC(data.getWeight()), MeasureType.IMC, Broadcast.NUEVA_MEDIDA_IMC, fechaMedicion);
                enviarMedida(data.getFatPercentage(), MeasureType.GRASA, Broadcast.NUEVA_MEDIDA_GRASA, fechaMedicion);
                enviarMedida(data.getFatRawValue(), MeasureType.PESO_GRASA, Broadcast.NUEVA_MEDIDA_PESO_GRASA, fechaMedicion);
                enviarMedida(data.getWaterPercentage(), MeasureType.AGUA, Broadcast.NUEVA_MEDIDA_AGUA, fechaMedicion);
                enviarMedida(data.getWaterRawValue(), MeasureType.PESO_AGUA, Broadcast.NUEVA_MEDIDA_PESO_AGUA, fechaMedicion);
                enviarMedida(data.getMusclePercentage(), MeasureType.MUSCULO, Broadcast.NUEVA_MEDIDA_MUSCULO, fechaMedicion);
                enviarMedida(data.getMuscleRawValue(), MeasureType.PESO_MUSCULO, Broadcast.NUEVA_MEDIDA_PESO_MUSCULO, fechaMedicion);
                enviarMedida(data.getVisceralPercentage(), MeasureType.GRASA_VISCERAL, Broadcast.NUEVA_MEDIDA_GRASA_VISCERAL, fechaMedicion);
                enviarMedida(data.getVisceralRawValue(), MeasureType.PESO_ABDOMINAL, Broadcast.NUEVA_MEDIDA_PESO_ABDOMINAL, fechaMedicion);
                enviarMedida(data.getBonePercentage(), MeasureType.DENSIDAD_OSEA, Broadcast.NUEVA_MEDIDA_DENSIDAD_OSEA, fechaMedicion);
                enviarMedida(data.getBoneRawValue(), MeasureType.PESO_OSEO, Broadcast.NUEVA_MEDIDA_PESO_OSEO, fechaMedicion);
                enviarMedida(data.getBodyAge(), MeasureType.EDAD_CORPORAL, Broadcast.NUEVA_MEDIDA_EDAD_CORPORAL, fechaMedicion);
                enviarMedida(data.getBmr(), MeasureType.GASTO_CALORICO, Broadcast.NUEVA_MEDIDA_GASTO_CALORICO, fechaMedicion);
                enviarMedida(data.getObesityPercentage(), MeasureType.GRADO_OBESIDAD, Broadcast.NUEVA_MEDIDA_GRADO_OBESIDAD, fechaMedicion);
                enviarMedida(data.getProteinPercentage(), MeasureType.PROTEINAS, Broadcast.NUEVA_MEDIDA_PROTEINAS, fechaMedicion);
                enviarMedida(data.getIdealWeight(), MeasureType.PESO_IDEAL, Broadcast.NUEVA_MEDIDA_PESO_IDEAL, fechaMedicion);

                // The fat-free value (weight less fat mass) is sent only when the scale reported a
                // positive fat percentage.
                if(data.getFatPercentage() > 0) {
                    double pesoSinGrasa = data.getWeight() - data.getFatRawValue();
                    enviarMedida(pesoSinGrasa, MeasureType.PESO_SIN_GRASA, Broadcast.NUEVA_MEDIDA_PESO_SIN_GRASA, fechaMedicion);
                }
            }

            @Override
            public void onScaleTypeDetected(int scaleType) {
                // Clears the list so the new weighing can send every measure type again.
                listaMedidas.removeAll(listaMedidas);

                // The pattern includes milliseconds and the numeric zone offset, and formats in
                // the device's default time zone.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                fechaMedicion = formato.format(new Date());

                // 1 selects BL-200; every other value, including unknown ones, is treated as
                // Kryos.
                if (scaleType == 1) { // La BL200 devuelve 1
                    tipoBascula = "BL-200";
                } else {
                    tipoBascula = "Kryos";
                }
            }

            // A weight-only reading is just logged; nothing is sent or stored for it.
            @Override
            public void onScaleMeasurementOnlyWeight(double weight, int unit) {
                // Mido unicamente el peso
                Log.d(TAG, "Mido peso Unicamente " + weight);

                Log.d(TAG, "Counnt guardar " + weight);
            }
        };
    }

    /**
     * Sends one measure value as a storage unit and as a broadcast. Values of zero or below are
     * dropped, and a type already in listaMedidas is skipped, so repeated callbacks for one
     * weighing send each type once.
     */
    public void enviarMedida(double datoMedicion, MeasureType measureType, Broadcast broadcast, String date) {
        if(datoMedicion > 0 && !listaMedidas.contains(measureType.getName())) {
            try {
                Log.d(TAG, "Nueva medida recogida -> "+ measureType.getName() + " valor -> "+datoMedicion+" bascula -> "+ tipoBascula + " fecha -> " + date);
                // The type is marked as sent before building the request, so a failure below still
                // blocks a retry of that type until the list is cleared.
                listaMedidas.add(measureType.getName());

                String bascula = tipoBascula == "Kryos" ? Devices.KRYOS.getValue() : Devices.BL2000.getValue();
                StorageUnit storageUnit = rthConnectionUtils.getPostMeasureStorageUnit(measureType, String.valueOf(datoMedicion), bascula, date);

                sendDataOrStore(storageUnit);
                // The broadcast goes out even when the data was only queued offline.
                rthConnectionUtils.sendBroadcast(context, broadcast.getValue(), storageUnit.getJson());
            } catch(Exception e) {
                // Any failure is logged per measure, so one bad value does not stop the remaining
                // calls in the full-measurement callback.
                Log.e(TAG, "Error al recoger la medida -> "+ measureType.getName() + " valor -> "+datoMedicion + " error -> " + e.getMessage());
            }
        }
    }

    /**
     * Returns weight over height in metres squared, rounded to two decimals, or 0 when height is
     * not positive, which enviarMedida then drops.
     */
    public double calculateIMC(double valor) {
        double imc = 0;

        if (altura > 0) {
            // Example: height 170 gives 1.7 m, and weight 70 gives 70 / 2.89 = 24.2214...,
            // formatted as 24.22.
            float alturaMetros = altura / 100;
            imc = valor / (alturaMetros * alturaMetros);
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            // DecimalFormat uses the default locale, which may write a comma as the decimal
            // separator; swapping it for a dot lets parseDouble read the text.
            imc = Double.parseDouble(decimalFormat.format(imc).replace(",", "."));
        }

        return imc;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy: Parando servicio.");

        // Listeners receive state 0 before teardown, using the action of the scale type last
        // detected.
        sendBroadcastConexion(0);
        notification.cancelNotification(context, NotificationId.BLUETOOTH_OFF.getId());

        if(timer != null){
            timer.cancel();
            // cancel stops future checks and purge drops the cancelled task from the timer's
            // queue.
            timer.purge();
            timer = null;
        }

        if(lifevitSDKManager != null) {
            // Desconecto el dispositivo tras 10 segundos
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    Log.d(TAG, "onDestroy: Desconectando pulsómetro");
                    lifevitSDKManager.disconnectDevice(SCAN_DEVICES);
                }
            };

            handler.postDelayed(r, 10000);
        }

        if(listener != null) {
            // The listeners are removed from the shared SDK manager so a destroyed instance no
            // longer gets callbacks.
            lifevitSDKManager.removeDeviceListener(listener);
            lifevitSDKManager.setWeightScaleListener(null);
            listener = null;
        }

        Log.d(TAG, "onDestroy - OREO: 26");
        stopForeground(true);
        super.onDestroy();
    }

    private boolean isDeviceConnected() {
        return lifevitSDKManager.isDeviceConnected(SCAN_DEVICES);
    }

    /**
     * Sends a connection state number under the action for the current scale type: 0 disconnected
     * or error, 1 searching, 2 connected, SCAN_DEVICES while starting a connect.
     */
    private void sendBroadcastConexion(int value) {
        String idMedicion = tipoBascula == "Kryos" ? Broadcast.CONEXION_BASCULA_LIFEVIT_KRYOS.getValue() : Broadcast.CONEXION_BASCULA_LIFEVIT_BL_200.getValue();
        rthConnectionUtils.sendBroadcastNumber(context, idMedicion, value);
    }

    /**
     * Returns the MAC stored for the LifeVit scale record, or null when no record exists.
     */
    private String getMacAddressFromStorage() {
        Device device = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.BASCULA, Devices.LIFEVIT.getValue());
        String macAddress = null;

        if (device != null) {
            macAddress = device.getMac();
        }

        return macAddress;
    }

    private boolean isMacAddress() {
        return TextUtils.isEmpty(macAddress) ? false : true;
    }

    /**
     * Chooses the delivery path from a connectivity check made right now; offline units go to
     * persistent storage instead of being sent.
     */
    private void sendDataOrStore(StorageUnit storageUnit) {
        if (rthConnectionService.isInternetAvailable(context)) {
            rthConnectionService.sendData(storageUnit, context, true);
        } else {
            persistentServiceSQL.addElement(storageUnit); // Lo almacena localmente
        }
    }
}
