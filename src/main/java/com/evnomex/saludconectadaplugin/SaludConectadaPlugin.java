/*
 * Receives Cordova actions from the web layer and turns each one into an Android operation:
 * starting or stopping a device-specific service, building a measure to send, or reading and
 * writing string values in the shared IonicStorageServiceSQL. Any action whose name contains
 * "inicio", and "sync", first asks for Bluetooth permissions, and "sync" plus two device starts
 * save their first JSON argument before the service starts. Manual measures, deletions and the two
 * form saves become a StorageUnit through RTHConnectionUtils and pass through sendDataOrStore,
 * which sends now when internet is reachable or queues the unit in PersistentServiceSQL for
 * SyncService to retry.
 */
package com.evnomex.saludconectadaplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evnomex.saludconectadaplugin.beurer.BeurerBandAS99Service;
import com.evnomex.saludconectadaplugin.beurer.BeurerBandService;
import com.evnomex.saludconectadaplugin.beurer.BeurerTermometerService;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionService;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionUtils;
import com.evnomex.saludconectadaplugin.constants.Broadcast;
import com.evnomex.saludconectadaplugin.constants.MeasureType;
import com.evnomex.saludconectadaplugin.lifevit.LifeVitBasculaService;
import com.evnomex.saludconectadaplugin.lifevit.LifeVitOxyService;
import com.evnomex.saludconectadaplugin.lifevit.LifeVitPulsiService;
import com.evnomex.saludconectadaplugin.lifevit.LifeVitTensiService;
import com.evnomex.saludconectadaplugin.omron.OmronTensiometerService;
import com.evnomex.saludconectadaplugin.persistence.PersistentServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;
import com.evnomex.saludconectadaplugin.persistence.comun.IonicStorageService;
import com.evnomex.saludconectadaplugin.smartone.SmartOneEspirometroService;
import com.evnomex.saludconectadaplugin.tempal.TempalTermometerService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaludConectadaPlugin extends CordovaPlugin {

    private static final String TAG = "saludconectadaplugin";

    /**
     * Requested by requestBlePermissions on devices below API level 31.
     */
    private static final String[] BLE_PERMISSIONS = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

    /**
     * Requested from API level 31 on, where scanning and connecting are separate runtime
     * permissions; fine location stays in the list.
     */
    private static final String[] ANDROID_12_BLE_PERMISSIONS = {
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.ACCESS_FINE_LOCATION",
    };

    /**
     * Dispatches by exact action name, except the permission request, which matches any name
     * containing "inicio" as a substring. Only the storage actions, and setDatosDatabase on
     * failure, answer callbackContext; start, stop and measure actions send no result. The method
     * returns true for every action, including unknown names, so Cordova never reports an invalid
     * action from here.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {

        // The activity supplies both the Context for starting services and the target of the
        // permission request.
        Activity activity = cordova.getActivity();

        // EN CASO DE INICIAR BÚSQUEDA DE DISPOSITIVOS BLE
        if (action.indexOf("inicio") > -1 || action.equals("sync")) {
            // PERMISO BLE
            requestBlePermissions(activity, 1);
        }

        // The whole first argument is saved as JSON text under the key SESION before SyncService
        // starts. If argument 0 is missing or is not an object, getJSONObject throws out of
        // execute and the service is never started.
        if (action.equals("sync")) {
            setDatosDatabase(activity, callbackContext, "SESION", args.getJSONObject(0).toString());
            inicioSync(activity);
        } else if (action.equals("pararSync")) {
            pararSync(activity);
        } else if (action.equals("inicioLifevitTensi")) {
            inicioLifevitTensi(activity);
        } else if (action.equals("pararLifevitTensi")) {
            pararLifevitTensi(activity);
        } else if (action.equals("inicioLifevitOxy")) {
            inicioLifevitOxy(activity);
        } else if (action.equals("pararLifevitOxy")) {
            pararLifevitOxy(activity);
        } else if (action.equals("inicioLifevitPulsi")) {
            inicioLifevitPulsi(activity);
        } else if (action.equals("pararLifevitPulsi")) {
            pararLifevitPulsi(activity);
        } else if (action.equals("inicioBeurerPulseraAS99")) {
            inicioBeurerPulseraAS99(activity);
        } else if (action.equals("pararBeurerPulseraAS99")) {
            pararBeurerPulseraAS99(activity);
        }
        else if (action.equals("inicioLifevitBascula")) {
            // Same pattern as sync, but the first argument is saved under USUARIO before the scale
            // service starts.
            setDatosDatabase(activity, callbackContext, "USUARIO", args.getJSONObject(0).toString());
            inicioLifevitBascula(activity);
        } else if (action.equals("pararLifevitBascula")) {
            pararLifevitBascula(activity);
        } else if (action.equals("tieneUsuarioPluginActualizadoSmartoneEspirometro")) {
            // Only writes a log line; no result is sent back.
            tieneUsuarioPluginActualizadoSmartoneEspirometro(activity);
        } else if (action.equals("inicioSmartoneEspirometro")) {
            // Saves the first argument under USUARIO, the same key the scale start uses, so the
            // later of the two calls wins.
            setDatosDatabase(activity, callbackContext, "USUARIO", args.getJSONObject(0).toString());
            inicioSmartoneEspirometro(activity);
        } else if (action.equals("pararSmartoneEspirometro")) {
            pararSmartoneEspirometro(activity);
        } else if (action.equals("inicioTermometroTempal")) {
            inicioTermometroTempal(activity);
        } else if (action.equals("pararTermometroTempal")) {
            pararTermometroTempal(activity);
        } else if (action.equals("inicioOmronTensi")) {
            inicioOmronTensi(activity);
        } else if (action.equals("pararOmronTensi")) {
            pararOmronTensi(activity);
        } else if ("inicioBeurerPulsi".equals(action)) {
            inicioBeurerPulsi(activity);
        } else if ("pararBeurerPulsi".equals(action)) {
            pararBeurerPulsi(activity);
        } else if ("inicioBeurerTermometro".equals(action)) {
            inicioBeurerTermometro(activity);
        } else if ("pararBeurerTermometro".equals(action)) {
            pararBeurerTermometro(activity);
        }
        else if (action.equals("registroTomaManual")) {
            registroTomaManual(activity, args);
        }
        else if (action.equals("eliminaMedida")) {
            eliminaMedida(activity, args);
        }
        else if (action.equals("guardaReproduccionAsistida")) {
            guardaReproduccionAsistida(activity, args);
        }
        else if (action.equals("guardaObesidad")) {
            guardaObesidad(activity, args);
        }
        else if (action.equals("getDataFromBBDD")) {
            // Returns the stored text for key argument 0. A missing or non-string argument gives
            // JSON_EXCEPTION, and any other failure from the store gives IO_EXCEPTION.
            try {
                IonicStorageService ionicStorageService = EvnomexApplication.getInstance(activity.getApplicationContext()).getIonicStorageServiceSQL();
                String elementoRecuperado = ionicStorageService.getElement(args.getString(0));
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, elementoRecuperado));
            }
            catch (JSONException jsonExc){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            }
            catch (Exception exc) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
            }
        }
        else if (action.equals("setDataFromBBDD")) {
            try {
                IonicStorageService ionicStorageService = EvnomexApplication.getInstance(activity.getApplicationContext()).getIonicStorageServiceSQL();
                // Buscamos si el valor a guardar (key) existe antes, para decidir si se tiene que hacer:
                // - un addElement: si es la primera vez
                // - un updateElement: si ya existe el valor para esa clave (key)
                String elementoRecuperado = ionicStorageService.getElement(args.getString(0));
                // An empty string from getElement is taken to mean the key has no row yet.
                if (elementoRecuperado.equals("")) {
                    ionicStorageService.addElement(args.getString(0), args.getString(1));
                }
                else {
                    ionicStorageService.updateElement(args.getString(0), args.getString(1));
                }

                // Replies with the value that was written, taken from argument 1, not read back
                // from the store.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, args.getString(1)));
            }
            catch (JSONException jsonExc){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            }
            catch (Exception exc) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
            }
        }
        else if (action.equals("deleteDataFromBBDD")) {
            try {
                IonicStorageService ionicStorageService = EvnomexApplication.getInstance(activity.getApplicationContext()).getIonicStorageServiceSQL();
                // Deletes the single key given as argument 0 and replies "OK".
                ionicStorageService.deleteElement(args.getString(0));
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "OK"));
            }
            catch (JSONException jsonExc){
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
            }
            catch (Exception exc) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
            }
        }
        else if (action.equals("deleteAllDataFromBBDD")) {
            try {
                IonicStorageService ionicStorageService = EvnomexApplication.getInstance(activity.getApplicationContext()).getIonicStorageServiceSQL();
                // Argument 0 must be an array of keys; they are copied into a List in order. An
                // empty array passes an empty list on. Here a JSONException falls into the generic
                // catch and is reported as IO_EXCEPTION, not JSON_EXCEPTION.
                JSONArray array = args.getJSONArray(0);
                List<String> listaKeys = new ArrayList<String>();
                for (int iKey = 0; iKey < array.length(); iKey ++) {
                    listaKeys.add(array.getString(iKey));
                }
                ionicStorageService.deleteAll(listaKeys);
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, "OK"));
            }
            catch (Exception exc) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
            }
        }
        return true;
    }

    public void inicioSync(Activity activity) {
        // Every start method builds an explicit Intent for one service class, so stop and start
        // address the same component.
        Intent mServiceIntent = new Intent(activity, SyncService.class);
        // Se para antes de iniciarlo por si ya estuviera iniciado
        activity.stopService(mServiceIntent);
        // startForegroundService obliges the service to call startForeground soon after it starts;
        // SyncService does so in onStartCommand.
        activity.startForegroundService(mServiceIntent);
    }

    public void pararSync(Activity activity) {
        Log.d(TAG, "pararSync");
        Intent mServiceIntent = new Intent(activity, SyncService.class);
        activity.stopService(mServiceIntent);
    }

    /**
     * Stopping first means that a second start tears down any running instance, so the service
     * always begins again from a fresh onStartCommand.
     */
    public void inicioLifevitTensi(Activity activity) throws JSONException {
        Intent mServiceIntent = new Intent(activity, LifeVitTensiService.class);
        activity.stopService(mServiceIntent);
        activity.startForegroundService(mServiceIntent);
    }

    /**
     * Stopping a service that is not running has no effect, so each stop action is safe to repeat.
     */
    public void pararLifevitTensi(Activity activity) {
        Intent mServiceIntent = new Intent(activity, LifeVitTensiService.class);
        activity.stopService(mServiceIntent);
    }

    public void inicioLifevitOxy(Activity activity) throws JSONException {
        Intent mServiceIntent = new Intent(activity, LifeVitOxyService.class);
        activity.stopService(mServiceIntent);
        activity.startForegroundService(mServiceIntent);
    }

    public void pararLifevitOxy(Activity activity) {
        Intent mServiceIntent = new Intent(activity, LifeVitOxyService.class);
        activity.stopService(mServiceIntent);
    }

    public void inicioLifevitPulsi(Activity activity) throws JSONException {
        Log.d(TAG, "conectarLifevitPulsi");

        Intent mServiceIntent = new Intent(activity, LifeVitPulsiService.class);
        activity.stopService(mServiceIntent);
        activity.startForegroundService(mServiceIntent);
    }

    public void pararLifevitPulsi(Activity activity) {
        Log.d(TAG, "desconectarLifevitPulsi");
        Intent mServiceIntent = new Intent(activity, LifeVitPulsiService.class);
        activity.stopService(mServiceIntent);
    }



    public void inicioBeurerPulseraAS99(Activity activity) throws JSONException {
        Log.d(TAG, "conectarLifevitPulsi");

        Intent mServiceIntent = new Intent(activity, BeurerBandAS99Service.class);
        activity.stopService(mServiceIntent);
        activity.startForegroundService(mServiceIntent);
    }

    public void pararBeurerPulseraAS99(Activity activity) {
        Log.d(TAG, "desconectarLifevitPulsi");
        Intent mServiceIntent = new Intent(activity, BeurerBandAS99Service.class);
        activity.stopService(mServiceIntent);
    }


    public void inicioLifevitBascula(Activity activity) throws JSONException {
        Log.d(TAG, "conectarLifevitBascula");

        Intent mServiceIntent = new Intent(activity, LifeVitBasculaService.class);
        activity.stopService(mServiceIntent);
        activity.startForegroundService(mServiceIntent);
    }

    public void pararLifevitBascula(Activity activity) {
        Log.d(TAG, "desconectarLifevitPulsi");
        Intent mServiceIntent = new Intent(activity, LifeVitBasculaService.class);
        activity.stopService(mServiceIntent);
    }

    public void tieneUsuarioPluginActualizadoSmartoneEspirometro(Activity activity) throws JSONException {
        Log.d(TAG, "tieneUsuarioPluginActualizadoSmartoneEspirometro");
    }

    /**
     * Unlike the other devices, the spirometer is started with startService and is not stopped
     * first, so a second call delivers another onStartCommand to the instance that is already
     * running.
     */
    public void inicioSmartoneEspirometro(Activity activity) throws JSONException {
        Log.d(TAG, "conectarSmartoneEspirometro");
        Intent mServiceIntent = new Intent(activity, SmartOneEspirometroService.class);
        activity.startService(mServiceIntent);
    }

    public void pararSmartoneEspirometro(Activity activity) {
        Log.d(TAG, "desconectarSmartoneEspirometro");
        Intent mServiceIntent = new Intent(activity, SmartOneEspirometroService.class);
        activity.stopService(mServiceIntent);
    }

    public void inicioTermometroTempal(Activity activity) {
        Log.d(TAG, "inicioTermometroTempal");
        Intent mServiceIntent = new Intent(activity, TempalTermometerService.class);
        activity.stopService(mServiceIntent);
        activity.startForegroundService(mServiceIntent);
    }

    public void pararTermometroTempal(Activity activity) {
        Log.d(TAG, "pararTermometroTempal");
        Intent mServiceIntent = new Intent(activity, TempalTermometerService.class);
        activity.stopService(mServiceIntent);
    }

    public void inicioOmronTensi(Activity activity) throws JSONException {
        Log.d(TAG, "inicioOmronTensi");
        Intent mServiceIntent = new Intent(activity, OmronTensiometerService.class);
        activity.stopService(mServiceIntent);
        activity.startForegroundService(mServiceIntent);
    }

    public void pararOmronTensi(Activity activity) {
        Log.d(TAG, "pararOmronTensi");
        Intent mServiceIntent = new Intent(activity, OmronTensiometerService.class);
        activity.stopService(mServiceIntent);
    }

    /**
     * Private, like the other Beurer methods, because only execute calls them; they use the same
     * stop-then-start pattern.
     */
    private void inicioBeurerPulsi(Activity activity) {
        Intent mServiceIntent = new Intent(activity, BeurerBandService.class);
        activity.stopService(mServiceIntent);
        activity.startForegroundService(mServiceIntent);
    }

    private void pararBeurerPulsi(Activity activity) {
        Intent mServiceIntent = new Intent(activity, BeurerBandService.class);
        activity.stopService(mServiceIntent);
    }

    private void inicioBeurerTermometro(Activity activity) {
        Intent mServiceIntent = new Intent(activity, BeurerTermometerService.class);
        activity.stopService(mServiceIntent);
        activity.startForegroundService(mServiceIntent);
    }

    private void pararBeurerTermometro(Activity activity) {
        Intent mServiceIntent = new Intent(activity, BeurerTermometerService.class);
        activity.stopService(mServiceIntent);
    }

    /**
     * Builds a manually entered measure from the object in argument 0, which holds tipo, valor,
     * device and fecha, then sends or queues it and broadcasts it locally. Any exception is only
     * logged, and the broadcast is skipped when building or sending fails.
     */
    public void registroTomaManual(Activity activity, JSONArray args) {
        Context context = activity.getApplicationContext();

        // persistentService is fetched here, but storing goes through sendDataOrStore, which
        // fetches the same shared instance again.
        PersistentServiceSQL persistentService = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        RTHConnectionService connectionService = new RTHConnectionService(context);
        RTHConnectionUtils rthConnectionUtils = new RTHConnectionUtils(context);

        try {
            JSONObject medida = args.getJSONObject(0);
            String validDateString;
            // The pattern has milliseconds and a numeric zone offset such as +0100, taken from the
            // device's default time zone.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            if (medida.getString("fecha") != null) {
                // fecha is read as epoch milliseconds, so a numeric value or a numeric string both
                // work here.
                validDateString = formatter.format(medida.getLong("fecha"));
            }
            else {
                validDateString = formatter.format(new Date());
            }
            // The type string is parsed into a MeasureType, which then chooses how
            // RTHConnectionUtils builds the request body from the value, device name and formatted
            // date.
            StorageUnit storageUnit = rthConnectionUtils.getPostMeasureStorageUnit(
                    MeasureType.newMeasureTypeByString(medida.getString("tipo")),
                    medida.getString("valor"),
                    medida.getString("device"),
                    validDateString
            );

            // Sending or queuing happens before the broadcast, so listeners are told of the
            // measure whether it went out now or waits in the queue.
            sendDataOrStore(storageUnit, context);

            // The broadcast action is derived from the same measure type, and its payload is the
            // unit's JSON, so in-app listeners for that type get the new value.
            rthConnectionUtils.sendBroadcast(
                    context,
                    Broadcast.newBroadcastNuevaMedidaByMeasureType(
                            MeasureType.newMeasureTypeByString(medida.getString("tipo"))
                    ).getValue(),
                    storageUnit.getJson()
            );
        } catch (JSONException e) {
            Log.e(TAG, "Error formando json: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Error procesando medidas json: ", e);
        }
    }

    /**
     * Builds a delete request from tipo and the raw fecha string in argument 0; unlike
     * registroTomaManual the date is passed on without formatting.
     */
    public void eliminaMedida(Activity activity, JSONArray args) {
        Context context = activity.getApplicationContext();

        PersistentServiceSQL persistentService = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        RTHConnectionUtils rthConnectionUtils = new RTHConnectionUtils(context);

        try {
            JSONObject medida = args.getJSONObject(0);
            StorageUnit storageUnit = rthConnectionUtils.getDeleteMeasureStorageUnit(
                    MeasureType.newMeasureTypeByString(medida.getString("tipo")),
                    medida.getString("fecha")
            );

            // Deletions go through the same send-or-queue path, so a delete made offline waits in
            // the queue with new measures and is retried by SyncService.
            sendDataOrStore(storageUnit, context);
        } catch (JSONException e) {
            Log.e(TAG, "Error formando json: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Error procesando medidas json: ", e);
        }
    }

    /**
     * Wraps the whole object in argument 0 into a StorageUnit through RTHConnectionUtils and sends
     * or queues it; errors are only logged.
     */
    public void guardaReproduccionAsistida(Activity activity, JSONArray args) {
        Context context = activity.getApplicationContext();

        PersistentServiceSQL persistentService = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        RTHConnectionUtils rthConnectionUtils = new RTHConnectionUtils(context);

        try {
            JSONObject datos = args.getJSONObject(0);

            StorageUnit storageUnit = rthConnectionUtils.getPostReproduccionAsistidaStorageUnit(datos);

            sendDataOrStore(storageUnit, context);
        } catch (JSONException e) {
            Log.e(TAG, "Error formando json: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Error procesando medidas json: ", e);
        }
    }

    /**
     * Same flow as guardaReproduccionAsistida, with the obesity builder.
     */
    public void guardaObesidad(Activity activity, JSONArray args) {
        Context context = activity.getApplicationContext();

        PersistentServiceSQL persistentService = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        RTHConnectionUtils rthConnectionUtils = new RTHConnectionUtils(context);

        try {
            JSONObject datos = args.getJSONObject(0);

            StorageUnit storageUnit = rthConnectionUtils.getPostObesidadStorageUnit(datos);

            sendDataOrStore(storageUnit, context);
        } catch (JSONException e) {
            Log.e(TAG, "Error formando json: ", e);
        } catch (Exception e) {
            Log.e(TAG, "Error procesando medidas json: ", e);
        }
    }

    /**
     * Checks connectivity at call time. When it is reachable the unit is sent at once with the
     * third argument true, where SyncService passes false for queued units; otherwise the unit is
     * stored and nothing is sent now.
     */
    private void sendDataOrStore(StorageUnit storageUnit, Context context) {
        PersistentServiceSQL persistentService = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        RTHConnectionService connectionService = new RTHConnectionService(context);

        // Send to RTH service if there is internet connection
        if (connectionService.isInternetAvailable(context)) {
            connectionService.sendData(storageUnit, context, true);
        }
        // If not store the data to sync the data in background service later
        else {
            // Queued units are picked up by SyncService's timer only while that service is
            // running.
            persistentService.addElement(storageUnit);
        }
    }


    /**
     * True for null, for text that is empty or only whitespace, and for the literal word null with
     * surrounding spaces; for example " null " gives true and "0" gives false.
     */
    private static boolean isEmptyString(String string) {
        return string == null || string.trim().equals("null") || string.trim().length() <= 0;
    }

    /**
     * Asks on every start action even when permissions are already granted. The request is not
     * waited on, so execute goes on to start the service while the permission dialog may still be
     * open.
     */
    public static void requestBlePermissions(Activity activity, int requestCode) {
        // API level 31 is Android 12, the first level with BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
        if (Build.VERSION.SDK_INT >= 31) {
            ActivityCompat.requestPermissions(activity, ANDROID_12_BLE_PERMISSIONS, requestCode);
        } else {
            ActivityCompat.requestPermissions(activity, BLE_PERMISSIONS, requestCode);
        }
    }

    /**
     * Saves value under key as an add or an update. On failure it sends IO_EXCEPTION on the
     * callback but returns normally, so execute still starts the device or sync service.
     */
    private void setDatosDatabase(Activity activity, CallbackContext callbackContext, String key, String value) {
        try {
            IonicStorageService ionicStorageService = EvnomexApplication.getInstance(activity.getApplicationContext()).getIonicStorageServiceSQL();
            // Buscamos si el valor a guardar (key) existe antes, para decidir si se tiene que hacer:
            // - un addElement: si es la primera vez
            // - un updateElement: si ya existe el valor para esa clave (key)
            String elementoRecuperado = ionicStorageService.getElement(key);
            if (elementoRecuperado.equals("")) {
                ionicStorageService.addElement(key, value);
            }
            else {
                ionicStorageService.updateElement(key, value);
            }
        }
        catch (Exception exc) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION));
        }
    }
}
