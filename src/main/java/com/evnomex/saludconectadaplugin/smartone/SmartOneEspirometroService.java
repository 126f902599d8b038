/*
 * Runs as a started Android foreground service that finds a spirometer over Bluetooth Low Energy,
 * connects to it and runs blow tests until two results arrive, then saves the higher FEV1 and the
 * higher PEF. onCreate starts two timers. connectDevice runs every 5 seconds and either connects
 * to a stored address or starts discovery. HandleZalsarenState runs every second and acts on the
 * state string that the SDK callbacks set. Flow and result values are broadcast as they arrive,
 * and saved measures go to the server when the internet is reachable, or to the local persistent
 * store otherwise. onStartCommand must run setPatient before results arrive, because the callbacks
 * use the Patient it builds.
 */
package com.evnomex.saludconectadaplugin.smartone;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.evnomex.saludconectadaplugin.EvnomexApplication;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionService;
import com.evnomex.saludconectadaplugin.connection.RTHConnectionUtils;
import com.evnomex.saludconectadaplugin.constants.Broadcast;
import com.evnomex.saludconectadaplugin.constants.DeviceType;
import com.evnomex.saludconectadaplugin.constants.Devices;
import com.evnomex.saludconectadaplugin.constants.Ethnic;
import com.evnomex.saludconectadaplugin.constants.MeasureType;
import com.evnomex.saludconectadaplugin.constants.User;
import com.evnomex.saludconectadaplugin.notification.Notification;
import com.evnomex.saludconectadaplugin.persistence.PersistentServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;
import com.evnomex.saludconectadaplugin.persistence.comun.IonicStorageServiceSQL;
import com.evnomex.saludconectadaplugin.persistence.dao.DevicesDAOImpl;
import com.zalsaren.smartonesdk.Device;
import com.zalsaren.smartonesdk.DeviceCallback;
import com.zalsaren.smartonesdk.DeviceInfo;
import com.zalsaren.smartonesdk.DeviceManager;
import com.zalsaren.smartonesdk.DeviceManagerCallback;
import com.zalsaren.smartonesdk.Patient;
import com.zalsaren.smartonesdk.Results;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SmartOneEspirometroService extends Service {

    private static final String TAG = "SpirometerService";

    // Time in ms to check connection with spirometer
    private static final int CHECK_SPIROMETER_CONNECTION_INTERVAL = 5000; // 5 seconds

    /**
     * Application context taken in onCreate and passed to every SDK, DAO and broadcast call in
     * this class.
     */
    private Context context;
    private DeviceManager deviceManager;
    /**
     * Set by the deviceConnected callback and cleared on disconnect, on stopping and in onDestroy.
     * HandleZalsarenState calls startTest and stopTest on it without a null check, so the test
     * states must only be reached after a connection.
     */
    private Device deviceConnected;
    /**
     * Gates the connectivity timer: while true, no new search or connect is started. Discovery or
     * a stored-address connect attempt sets it, and a disconnect or a failed connection clears it.
     */
    private boolean deviceFound = false;
    private DeviceCallback deviceCallback;
    /**
     * Device to connect to. It is either the one reported by deviceDiscovered or one rebuilt from
     * the stored record in getSpirometerMacAddressFromStorage.
     */
    private DeviceInfo deviceInfoFound;
    private String result = "";
    /**
     * Quality code of the most recent result, which getMessageResults turns into a message key.
     */
    private int qualityMsgCode;

    /**
     * Current step of the zalsaren state machine. SDK callbacks write it and the
     * HandleZalsarenState timer reads it, and the two run on different threads. The switch
     * compares these strings, so each constant must keep a distinct value.
     */
    private String state = STATE_DISCOVERING;
    private static final String STATE_DISCOVERING = "discovering";
    private static final String STATE_DISCOVERED = "discovered";
    private static final String STATE_CONNECTING = "connecting";
    private static final String STATE_CONNECTED_TEST_STARTED = "connected_test_started";
    private static final String STATE_CONNECTED_TEST_STOPPED = "connected_test_stopped";
    private static final String STATE_CONNECTED_TEST_FINISHED = "connected_test_finished";
    private static final String STATE_CONNECTED_STOPPING = "stopping";
    private static final String STATE_DISCONNECTED = "disconnected";

    // Patient variables
    private Date dateOfBirthPatient;
    private Float heightPatient;
    private Float weightPatient;
    private int sexPatient; // 0 = male 1 = female
    private int ethnicPatient; // Caucausian : 18 African : 19 NorthEastAsian : 20, SouthEastAsian : 21, Other : 22
    private DevicesDAOImpl devicesDAO;

    /**
     * Null or empty means no known spirometer. deviceDiscovered saves a discovered address only
     * while it is empty, and searchDeviceForConnect overwrites it from storage on every search.
     */
    private String macAddress = "";
    /**
     * Built in setPatient; the device callbacks and the save methods dereference it without
     * checks.
     */
    private Patient patient;
    private PersistentServiceSQL persistentServiceSQL;
    private IonicStorageServiceSQL ionicStorageServiceSQL;
    /**
     * Broadcast action for status events such as discovery, connection and test start or stop.
     */
    private String spirometerInformationFlow = "spirometerInformationFlow";
    private RTHConnectionService rthConnectionService;
    private RTHConnectionUtils rthConnectionUtils;
    private Timer connectivityTimer;
    /**
     * Latest progress toward the blow target, as computed by Patient; it is reset to 1 when a test
     * restarts or stops.
     */
    private Float actualPercentageOfTarget;
    // Interval in ms between runs of the handleZalsarenState timer
    private static final int HANDLE_ZALSAREN_STATE_INTERVAL = 1000;
    private Timer handleZalsarenStateTimer;
    // Variables to save the results, when we have two results we have completed the zalsaren test
    private Results firstResults;
    /**
     * Both results stay set until the state task saves them and clears them together.
     */
    private Results secondResults;

    // Time between the Start and Stop test
    private byte timeIntervalBetweenStartStopTest = 120;

    /**
     * Fallbacks parsed with Float.parseFloat whenever the stored height or weight is missing,
     * empty or not a number.
     */
    private String heightDefault = "170";
    private String weightDefault = "70";

    /**
     * Set once two results have been saved. It stops the connectivity task and turns the next
     * stopped state into a disconnect; no code in this class sets it back to false.
     */
    private Boolean testFinished = false;

    /**
     * The DAO, storage services and utils are built before the timers start, because both timer
     * tasks begin immediately (delay 0) on their own threads. deviceCallback is created before the
     * first search, so deviceConnected has a callback to attach.
     */
    @Override
    public void onCreate() {
        Log.d(TAG,"onCreate");
        //Get handles for plugin context and EvnomexApplication
        context = getApplicationContext();
        devicesDAO = new DevicesDAOImpl(context);
        ionicStorageServiceSQL = EvnomexApplication.getInstance(context).getIonicStorageServiceSQL();
        persistentServiceSQL = EvnomexApplication.getInstance(context).getPersistentServiceSQL();
        rthConnectionUtils = new RTHConnectionUtils(context);

        deviceManager = DeviceManager.getInstance(context);
        deviceManager.setDeviceManagerCallback(creaDeviceManagerCallBack());
        deviceCallback = creaDeviceCallBack();
        // Timer to execute connectDevice task repeatedly every x time.
        connectivityTimer = new Timer();
        // Delay 0 makes the first search run at once; after that it runs every 5 seconds, while
        // the task's guard allows it.
        connectivityTimer.schedule(new connectDevice(), 0, CHECK_SPIROMETER_CONNECTION_INTERVAL);
        handleZalsarenStateTimer = new Timer();
        // Each Timer has its own thread, so this task, the connectivity task and the SDK callbacks
        // all touch the shared fields concurrently.
        handleZalsarenStateTimer.schedule(new HandleZalsarenState(), 0, HANDLE_ZALSAREN_STATE_INTERVAL);
        rthConnectionService = new RTHConnectionService(context);
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"onBind");
        return null;
    }

    /**
     * Rebuilds the Patient from the stored user on every start command, so a changed profile takes
     * effect on the next start. The foreground notification uses id 1. If startForeground throws,
     * the error is logged and the method still returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setPatient();
        Log.d(TAG, "onStartCommand");
        Notification.configureChannelForBackgroundServices(context);
		try {
		    startForeground(1,Notification.getNotificationBackground(this));
		} catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // START_STICKY, so the system recreates the service after killing it.
        return START_STICKY;
    }

    /**
     * Stops any running test before disconnecting, since stopTest needs the live Device.
     * Cancelling and purging both timers ends the search and state tasks. stopForeground(true)
     * also removes the notification.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        if (deviceConnected != null) {
            Log.d(TAG, "Parando test...");
            deviceConnected.stopTest(context);
        }
        if (deviceManager != null) {
            Log.d(TAG, "Desconectando dispositivo...");
            deviceManager.disconnect();    // disconnects from Device if connected
            deviceConnected = null;
        }
        macAddress = "";
        if (connectivityTimer != null) {
            connectivityTimer.cancel();
            connectivityTimer.purge();
            connectivityTimer = null;
        }
        if (handleZalsarenStateTimer != null) {
            handleZalsarenStateTimer.cancel();
            handleZalsarenStateTimer.purge();
            handleZalsarenStateTimer = null;
        }
        Log.d(TAG,"onDestroy - OREO: 26");
        stopForeground(true);
        super.onDestroy();
    }

    // ------------------------------------------------
    // DeviceManagerCallback
    // ------------------------------------------------

    private DeviceManagerCallback creaDeviceManagerCallBack() {
        // Handles scan and connection events. Each event is broadcast on the
        // spirometerInformationFlow action with the value "true", and HandleZalsarenState picks up
        // any state change here on its next tick.
        return new DeviceManagerCallback() {
            // Only the first discovered address is stored and written back to the device record.
            // Later discoveries still replace deviceInfoFound, so the connection goes to the
            // latest device found. STATE_DISCOVERED makes the state task call connect within about
            // a second.
            @Override
            public void deviceDiscovered(DeviceInfo deviceInfo) {
                deviceFound = true;
                deviceInfoFound = deviceInfo;
                if (macAddress == null || "".equals(macAddress)) {
                    macAddress = deviceInfo.getAddress();
                    saveEspirometerMacAddress(deviceInfo);
                }
                Log.d(TAG, "creaDeviceManagerCallBack.deviceDiscovered.deviceInfo:" + deviceInfo);
                sendSpirometerInformationFlowBroadcast("deviceFound", "true");
                state = STATE_DISCOVERED;
            }

            // Attaching deviceCallback here is what routes flow, result and test events to this
            // service. STATE_CONNECTED_TEST_STOPPED makes the state task start a test on its next
            // tick, unless a test has already finished.
            @Override
            public void deviceConnected(Device device) {
                deviceConnected = device;
                deviceConnected.setDeviceCallback(deviceCallback);
                Log.d(TAG, "creaDeviceManagerCallBackdeviceConnected: Spirometer connected");
                sendSpirometerInformationFlowBroadcast("deviceConnected", "true");
                state = STATE_CONNECTED_TEST_STOPPED;
            }

            // Clearing deviceFound lets the connectivity task search again, but only while
            // testFinished is false. In STATE_DISCONNECTED the state task just logs.
            @Override
            public void deviceDisconnected(Device device) {
                deviceFound = false;
                deviceConnected = null;
                Log.d(TAG, "creaDeviceManagerCallBack.deviceDisconnected: " + device);
                sendSpirometerInformationFlowBroadcast("deviceDisconnected", "true");
                state = STATE_DISCONNECTED;
            }

            @Override
            public void deviceConnectionFailed(DeviceInfo deviceInfo) {
                Log.d(TAG, "creaDeviceManagerCallBack.deviceConnectionFailed: " + deviceInfo);
                sendSpirometerInformationFlowBroadcast("deviceConnectionFailed", "true");
                // After a failed connection the state goes back to discovering, and the
                // connectivity task searches again.
                deviceFound = false;
                state = STATE_DISCOVERING;
            }

            // This callback and the next two only log and broadcast; they leave state and
            // deviceFound untouched.
            @Override
            public void bluetoothLowEnergieIsNotSupported() {
                //  Bluetooth Low Energy is not supported on your device, cannot continue
                Log.d(TAG, "creaDeviceManagerCallBack.bluetoothLowEnergieIsNotSupported");
                sendSpirometerInformationFlowBroadcast("bluetoothLowEnergieIsNotSupported", "true");
            }

            @Override
            public void bluetoothIsPoweredOFF() {
                //  Bluetooth is powered OFF, use system settings to power it ON ...
                Log.d(TAG, "creaDeviceManagerCallBack.bluetoothIsPoweredOFF");
                sendSpirometerInformationFlowBroadcast("bluetoothIsPoweredOFF", "true");
            }

            @Override
            public void accessCoarseLocationPermissionRequired() {
                // On Android, devices discovery require access to Coarse Location
                Log.d(TAG, "creaDeviceManagerCallBack.accessCoarseLocationPermissionRequired");
                sendSpirometerInformationFlowBroadcast("accessCoarseLocationPermissionRequired", "true");
            }
        };
    }

    // ------------------------------------------------
    // DeviceCallback
    // ------------------------------------------------

    private DeviceCallback creaDeviceCallBack() {
        // Handles events from the connected spirometer during a test. Results fill firstResults
        // and secondResults, which the state task inspects every second.
        return new DeviceCallback() {
            // Patient turns the raw flow sample into progress toward the target, which relies on
            // setPatient having run in onStartCommand. The value is only broadcast with a
            // timestamp, never stored.
            @Override
            public void flowUpdated(Device device, float flow, int msCounter, boolean testPhase2) {
                actualPercentageOfTarget = patient.actualPercentageOfTargetWithFlow(flow, msCounter, testPhase2);
                Log.d(TAG, "creaDeviceCallBack.flowUpdated: actualPercentageOfTarget: " + actualPercentageOfTarget);

                sendInformationFlowUpdatedBroadCast(actualPercentageOfTarget);
            }

            // Every result is broadcast live, but only the first two are kept for saving. Any
            // further result before the state task clears them is not stored. qualityMsgCode is
            // updated for each result, so the broadcast message reflects the latest one.
            @Override
            public void resultsUpdated(Results results) {
                // FEV1 is shown in liters, PEF in liters per minute
                String pef = String.valueOf(results.getPef_cLs() * 60 / 100);
                // Worked example: getFev1_cL 350 gives 3.5 L, and on the line above, getPef_cLs
                // 500 gives 500 * 60 / 100 = 300 L/min.
                String fev = String.valueOf(results.getFev1_cL() / 100.0F);
                String sPefTime = String.valueOf(results.getPefTime_sec());
                String eVol = String.valueOf(results.geteVol_mL());
                result = "PEF: " + pef + " L/m | FEV1: " + fev + " L | PefTime_sec: " + sPefTime + " | eVol_mL: " + eVol;
                qualityMsgCode = patient.getQualityMessage(results);
                Log.d(TAG, "creaDeviceCallBack.resultsUpdated: resultsUpdated:" + result + " / qualityMsgCode: " + qualityMsgCode );

                if(firstResults == null) {
                    firstResults = results;
                } else {
                    if(secondResults == null) {
                        secondResults = results;
                    }
                }
                // The timestamp uses the default locale with a numeric zone offset such as +0200;
                // all measure dates in this class use this pattern.
                String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
                sendInformationResultsBroadCast(results, now);
            }

            // Like testStarted, but it also resets the progress value to 1.
            @Override
            public void testRestarted(Device device) {
                actualPercentageOfTarget = 1f;
                state = STATE_CONNECTED_TEST_STARTED;
                Log.d(TAG, "creaDeviceCallBack.testRestarted");
                sendSpirometerInformationFlowBroadcast("testRestarted", "true");
            }

            // In STATE_CONNECTED_TEST_STARTED the state task waits for two results.
            @Override
            public void testStarted(Device device) {
                state = STATE_CONNECTED_TEST_STARTED;
                Log.d(TAG, "creaDeviceCallBack.testStarted: " + device.getDeviceInfo().getAdvertisementDataName());
                sendSpirometerInformationFlowBroadcast("testStarted", "true");
            }

            // Returns to STATE_CONNECTED_TEST_STOPPED. If testFinished is still false, the state
            // task starts a new test on its next tick; otherwise it moves on to disconnect.
            @Override
            public void testStopped(Device device) {
                actualPercentageOfTarget = 1f;
                state = STATE_CONNECTED_TEST_STOPPED;
                Log.d(TAG, "creaDeviceCallBack.testStopped: " + device.getDeviceInfo().getAdvertisementDataName());
                sendSpirometerInformationFlowBroadcast("testStopped", "true");
            }

            // Progress, status and error message are not forwarded; only a fixed "true" flag is
            // broadcast.
            @Override
            public void softwareUpdateProgress(float progress, Device.UpdateStatus status, String errorMessage) {
                Log.d(TAG, "creaDeviceCallBack.softwareUpdateProgres: ");
                sendSpirometerInformationFlowBroadcast("softwareUpdateProgress", "true");
            }
        };
    }

    /**
     * Timer task that looks for the spirometer every 5 seconds. It does nothing while a device is
     * found or connected, or after the test has finished, so repeated ticks do not restart
     * discovery during a session.
     */
    class connectDevice extends TimerTask {
        @Override
        public void run() {
            if (!deviceFound && !testFinished) {
                searchDeviceForConnect();
                Log.d(TAG, "connectDevice:: Device found: "+ deviceFound);
            }
        }
    }

    /**
     * One step of the state machine, run every second. The usual path is DISCOVERING, DISCOVERED
     * (connect), CONNECTING, TEST_STOPPED (start test), TEST_STARTED (wait for two results, then
     * save), TEST_FINISHED (stop test), TEST_STOPPED again, STOPPING (disconnect) and
     * DISCONNECTED. This task never moves the state out of CONNECTING, TEST_FINISHED or STOPPING;
     * only SDK callbacks do.
     */
    class HandleZalsarenState extends TimerTask {
        @Override
        public void run() {
            switch (state) {
                // disconnect is called on every tick until deviceDisconnected sets
                // STATE_DISCONNECTED.
                case STATE_CONNECTED_STOPPING:
                    Log.d(TAG, "Stopping...");
                    deviceManager.disconnect();
                    deviceConnected = null;
                    break;
                // stopTest is repeated every second until testStopped or testRestarted changes the
                // state.
                case STATE_CONNECTED_TEST_FINISHED:
                    Log.d(TAG, "Connected test finished...");
                    deviceConnected.stopTest(context);
                    break;
                case STATE_CONNECTED_TEST_STOPPED:
                    Log.d(TAG, "Connected test stopped...");
                    // Once a save has happened, the stopped state leads to disconnecting instead
                    // of a new test.
                    if(testFinished) {
                        Log.d(TAG, "\tTest finished...");
                        state = STATE_CONNECTED_STOPPING;
                    } else {
                        Log.d(TAG, "\tTest NOT finished, restarting test...");
                        // startTest is repeated on each tick until testStarted changes the state.
                        deviceConnected.startTest(context, timeIntervalBetweenStartStopTest);
                    }
                    break;
                case STATE_CONNECTED_TEST_STARTED:
                    Log.d(TAG, "Connected test in progress...");
                        Log.d(TAG, "\tFirst Results: " + firstResults);
                        Log.d(TAG, "\tSecond Results: " + secondResults);
                        // Both results are needed. saveResult then stores the higher FEV1 and the
                        // higher PEF, and clearing both fields means a later test collects fresh
                        // results.
                        if(firstResults != null && secondResults != null) {
                            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
                            saveResult(now);
                            firstResults = null;
                            secondResults = null;
                            testFinished = true;
                            state = STATE_CONNECTED_TEST_FINISHED;
                        }
                    break;
                case STATE_CONNECTING:
                    Log.d(TAG, "Connecting...");
                    break;
                case STATE_DISCOVERED:
                    Log.d(TAG, "Discovered...");
                    // connect is issued once, because the state moves to STATE_CONNECTING right
                    // away and the connection callbacks decide what follows.
                    deviceManager.connect(context, deviceInfoFound);
                    state = STATE_CONNECTING;
                    break;
                case STATE_DISCOVERING:
                    Log.d(TAG, "Discovering...");
                    break;
                case STATE_DISCONNECTED:
                    Log.d(TAG, "Disconnected. Waiting the service to destroy...");
                    break;
                default:
                    Log.d(TAG, "STATE NOT DEFINED");
                    break;
            }
        }
    };

    /**
     * Builds the Patient that the SDK uses for targets, predicted values and quality codes. With
     * no stored user, every field gets a default: birth date today, 170, 70, male and 18.
     * Otherwise each setter parses the stored JSON on its own and falls back independently, so one
     * bad field does not reset the others.
     */
    private void setPatient(){
        String savedUser = ionicStorageServiceSQL.getElement(User.USUARIO.getName());
        if (savedUser == null || "".equals(savedUser)) {
            // Assign values by default
            dateOfBirthPatient = new Date();
            heightPatient = Float.parseFloat(heightDefault);
            weightPatient = Float.parseFloat(weightDefault);
            sexPatient = 0;
            ethnicPatient = 18;
        } else {
            setDateOfBirth(savedUser);
            setHeight(savedUser);
            setWeight(savedUser);
            setSex(savedUser);
            setEthnic(savedUser);
        }
        patient = new Patient(dateOfBirthPatient, heightPatient, weightPatient, sexPatient, ethnicPatient);
        Log.d(TAG, "dateOfBirthPatient: "+ dateOfBirthPatient + " heightPatient: " + heightPatient + " weightPatient: " + weightPatient + " sexPatient: " + sexPatient + " ethnicPatient: " + ethnicPatient);
    }

    /**
     * Reads the birth date from the personal data, which is stored as a JSON string inside the
     * user JSON and parsed a second time. getString throws when the key is missing, and that case
     * also ends at today's date.
     */
    private void setDateOfBirth(String savedUser) {
        try {
            JSONObject jsonObject = new JSONObject(savedUser);
            String datosPersonales = jsonObject.getString(User.DATOS_PERSONALES.getName());
            JSONObject json = new JSONObject(datosPersonales);
            String date = json.getString(User.FECHA_NACIMIENTO.getName());
            // An empty date falls back to today, as does a value that is not yyyy-MM-dd (it
            // throws).
            if(date != null && !"".equals(date)) {
                dateOfBirthPatient = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date);
            } else {
                dateOfBirthPatient = new Date();
            }
        } catch(Exception e) {
            Log.d(TAG, "Error forming json: ", e);
            dateOfBirthPatient = new Date();
        }
    }

    /**
     * Height comes from the medical data, held as a JSON string inside the user JSON under the
     * ALTURA measure name.
     */
    private void setHeight(String savedUser){
        try {
            JSONObject jsonObject = new JSONObject(savedUser);
            String datosMedicos = jsonObject.getString(User.DATOS_MEDICOS.getName());
            JSONObject json = new JSONObject(datosMedicos);
			String height = json.getString(MeasureType.ALTURA.getName());
            // An empty height, a missing key or an unparsable number falls back to 170.
            if(height != null && !"".equals(height)) {
                heightPatient = Float.parseFloat(height);
            } else {
                heightPatient = Float.parseFloat(heightDefault);
            }
        } catch(Exception e) {
            Log.d(TAG, "Error forming json: ", e);
            heightPatient = Float.parseFloat(heightDefault);
        }
    }

    /**
     * Same two-level parse as setHeight, reading the PESO measure name.
     */
    private void setWeight(String savedUser){
        try {
            JSONObject jsonObject = new JSONObject(savedUser);
            String datosMedicos = jsonObject.getString(User.DATOS_MEDICOS.getName());
            JSONObject json = new JSONObject(datosMedicos);
			String weight = json.getString(MeasureType.PESO.getName());
            // An empty weight, a missing key or an unparsable number falls back to 70.
            if(weight != null && !"".equals(weight)) {
                weightPatient = Float.parseFloat(weight);
            } else {
                weightPatient = Float.parseFloat(weightDefault);
            }
        } catch(Exception e) {
            Log.d(TAG, "Error forming json: ", e);
            weightPatient = Float.parseFloat(weightDefault);
        }
    }

    /**
     * Only "Hombre", in any letter case, maps to 0, and any other value, including an empty one,
     * maps to 1. A parse failure or missing key falls back to 0.
     */
    private void setSex(String savedUser){
        try {
            JSONObject jsonObject = new JSONObject(savedUser);
            String datosPersonales = jsonObject.getString(User.DATOS_PERSONALES.getName());
            JSONObject json = new JSONObject(datosPersonales);
			String sex = json.getString(User.SEXO.getName());
            if(sex != null && "Hombre".equalsIgnoreCase(sex)) {
                sexPatient = 0;
            } else {
                // Female
                sexPatient = 1;
            }
        } catch(Exception e) {
            Log.d(TAG, "Error forming json: ", e);
            sexPatient = 0;
        }
    }

    /**
     * Compares the stored ethnicity with each Ethnic value, ignoring case. A parse failure or
     * missing key falls back to 18.
     */
    private void setEthnic(String savedUser){
        try {
            JSONObject jsonObject = new JSONObject(savedUser);
            String datosPersonales = jsonObject.getString(User.DATOS_PERSONALES.getName());
            JSONObject json = new JSONObject(datosPersonales);
            String ethnic = json.getString(User.ETNIA.getName());
            // Map the stored ethnicity to the Smart One spirometer protocol value
            if(ethnic != null && Ethnic.CAUCASIAN.getValue().equalsIgnoreCase(ethnic)) {
                ethnicPatient = 18;
            } else  if(ethnic != null && Ethnic.AFRICAN.getValue().equalsIgnoreCase(ethnic)) {
                ethnicPatient = 19;
            } else  if(ethnic != null && Ethnic.NORTHEASTASIAN.getValue().equalsIgnoreCase(ethnic)) {
                ethnicPatient = 20;
            } else  if(ethnic != null && Ethnic.SOUTHEASTASIAN.getValue().equalsIgnoreCase(ethnic)) {
                ethnicPatient = 21;
            } else  if(ethnic != null && Ethnic.OTHER.getValue().equalsIgnoreCase(ethnic)) {
                ethnicPatient = 22;
            }
        } catch(Exception e) {
            Log.d(TAG, "setEthnic: We don't have the ethnicity of the patient by default we put 'Caucasian'.");
            ethnicPatient = 18;
        }
    }

    /**
     * Called only from connectDevice. With a stored address, it connects straight to the rebuilt
     * DeviceInfo and sets deviceFound so the next ticks wait. Otherwise it starts discovery, whose
     * result arrives in deviceDiscovered.
     */
    private void  searchDeviceForConnect(){
        // Reloading macAddress on every search gives the stored record priority; a null return
        // clears the field, so discovery runs.
        macAddress = getSpirometerMacAddressFromStorage();
        if (isSpirometerMacAddress()) {
            Log.d(TAG, "searchDeviceForConnect. Searching mac device for connect: " + macAddress);
            deviceFound = true;
            // On this path the state stays DISCOVERING until deviceConnected or
            // deviceConnectionFailed reports the outcome.
            deviceManager.connect(context, deviceInfoFound);
        } else {
            Log.d(TAG, "searchDeviceForConnect. Searching device.");
            deviceFound = false;
            deviceManager.startDiscovery(context);
        }
    }

    /**
     * Looks up the spirometer record by type and manufacturer. It returns the MAC only when the
     * record has extra set, which saveEspirometerMacAddress fills with the serial number. As a
     * side effect, it replaces deviceInfoFound when the MAC and extra are both present.
     */
    private String getSpirometerMacAddressFromStorage() {
        Log.d(TAG, "getSpirometerMacAddressFromStorage");
        com.evnomex.saludconectadaplugin.vo.Device deviceSpirometer = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.ESPIROMETRO, Devices.SMARTONE.getValue());
        if (deviceSpirometer != null && deviceSpirometer.getMac() != null && !"".equals(deviceSpirometer.getMac())) {
            if (deviceSpirometer.getExtra() != null) {
                // DeviceInfo rebuilt from the stored device, only meant to be used to connect
                deviceInfoFound = new DeviceInfo(deviceSpirometer.getMac(),
                        deviceSpirometer.getManufacturer(), "4",
                        deviceSpirometer.getExtra(), "SO-004-" + deviceSpirometer.getExtra());
            }
        }
        // Null when there is no record or no extra. A record with extra but an empty MAC returns
        // the empty string, which isSpirometerMacAddress treats as absent.
        return deviceSpirometer != null && deviceSpirometer.getExtra() != null ? deviceSpirometer.getMac() : null;
    }

    /**
     * TextUtils.isEmpty treats null and the empty string alike, which covers both the null from
     * storage and a cleared value.
     */
    private boolean isSpirometerMacAddress() {
        return !TextUtils.isEmpty(macAddress);
    }

    /**
     * Writes the discovered MAC and the trimmed serial number into the existing spirometer record,
     * then sends the updated device upstream or stores it. Without an existing record nothing is
     * saved, and each later search still falls back to discovery.
     */
    private void saveEspirometerMacAddress(DeviceInfo deviceInfo) {
        Log.d(TAG, "saveEspirometerMacAddress: " + deviceInfo.getAddress());
        com.evnomex.saludconectadaplugin.vo.Device deviceSpirometer = devicesDAO.getDevicesByTypeAndManufacturer(DeviceType.ESPIROMETRO, Devices.SMARTONE.getValue());
        if (deviceSpirometer != null) {
            deviceSpirometer.setMac(deviceInfo.getAddress());
            deviceSpirometer.setPlatform("android");
            // The serial number goes into extra, which getSpirometerMacAddressFromStorage requires
            // before it uses the stored MAC.
            deviceSpirometer.setExtra(deviceInfo.getSerialNumber().trim());
            devicesDAO.updateDeviceMac(deviceSpirometer);
            try {
                // A failure while building or sending the device update is only logged; the local
                // update above has already been written.
                StorageUnit storageUnit = rthConnectionUtils.getPutDeviceStorageUnit(deviceSpirometer);
                sendDataOrStore(storageUnit);
            } catch (Exception e) {
                Log.e(TAG, "Error forming json: ", e);
            }
        }
    }

    /**
     * Chooses FEV1 and PEF independently, so the saved FEV1 and PEF can come from different blows.
     * On a tie the second result is saved; for example, FEV1 350 and 350 saves the second. Both
     * fields must be non-null, which the state task checks before calling.
     */
    private void saveResult(String now) {
        // Save fev
        if (firstResults.getFev1_cL() > secondResults.getFev1_cL()) {
            // Highest FEV1 value
            saveResultsFev1(firstResults, now);
        } else {
            // This branch covers both a higher second FEV1 and an equal one.
            saveResultsFev1(secondResults, now);
        }
        // Save pef
        if (firstResults.getPef_cLs() > secondResults.getPef_cLs()) {
            // Highest PEF value
            saveResultsPef(firstResults, now);
        } else {
            saveResultsPef(secondResults, now);
        }
    }

    /**
     * Builds three measures with the same timestamp: FEV1 in liters, FEV1 as a percentage of the
     * predicted value, and the predicted value itself. Each is sent or stored, then the saved
     * broadcasts follow. Example: 350 cL with a predicted 4.0 L gives 3.5 L and 3.5 * 100 / 4.0 =
     * 87.5 percent.
     */
    private void saveResultsFev1(Results results, String now) {
        try {
			StorageUnit storageUnitFev1 = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.FEV1, "" + String.valueOf(results.getFev1_cL() / 100.0F), Devices.SO.getValue(), now);
            StorageUnit storageUnitFev1Percentage = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PORCENTAJE_FEV1, "" + String.valueOf(results.getFev1_cL() / 100.0F * 100.0F / patient.getFev1Predicted_L()), Devices.SO.getValue(), now);
            StorageUnit storageUnitFev1TheoricValue = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.VALOR_TEORICO_FEV1, "" + String.valueOf(patient.getFev1Predicted_L()), Devices.SO.getValue(), now);

            sendDataOrStore(storageUnitFev1);
            sendDataOrStore(storageUnitFev1Percentage);
            sendDataOrStore(storageUnitFev1TheoricValue);

            sendResultFev1Broadcast(storageUnitFev1, storageUnitFev1Percentage, storageUnitFev1TheoricValue);

            Log.d(TAG, "saveResultsFev1: " + " FEV1: " + "" + String.valueOf((results.getFev1_cL() / 100.0F)) +
                    " Percentage fev1: "+ results.getFev1_cL() / 100.0F * 100.0F / patient.getFev1Predicted_L() +
                    " Theoric value fev1: "+ patient.getFev1Predicted_L());
        } catch(JSONException e) {
            Log.e(TAG, "Error forming json: ", e);
        } catch(Exception e) {
            Log.e(TAG, "Error processing json measures: ", e);
        }
    }

    /**
     * Same three-measure pattern for PEF in L/min. Example: 500 cL/s with a predicted 400 L/min
     * gives 300 L/min and 300 * 100 / 400 = 75 percent.
     */
    private void saveResultsPef(Results results, String now) {
        try {
			StorageUnit storageUnitPEF = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PEF, "" + String.valueOf(results.getPef_cLs() * 60 / 100), Devices.SO.getValue(), now);
            StorageUnit storageUnitPEFPercentage = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PORCENTAJE_PEF, "" + String.valueOf(results.getPef_cLs() * 60 / 100 *100 / patient.getPefPredicted_Lm()), Devices.SO.getValue(), now);
            StorageUnit storageUnitPEFTheoricValue = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.VALOR_TEORICO_PEF, "" + String.valueOf(patient.getPefPredicted_Lm()), Devices.SO.getValue(), now);

            sendDataOrStore(storageUnitPEF);
            sendDataOrStore(storageUnitPEFPercentage);
            sendDataOrStore(storageUnitPEFTheoricValue);

            sendResultPefBroadCast(storageUnitPEF, storageUnitPEFPercentage, storageUnitPEFTheoricValue);

            Log.d(TAG, "saveResultsPef: " + " PEF: " + "" + String.valueOf((results.getPef_cLs() * 60 / 100)) +
                    " Percentage pef: "+ results.getPef_cLs() * 60 / 100 *100 / patient.getPefPredicted_Lm() +
                    " Theoric value pef: "+ patient.getPefPredicted_Lm());
        } catch(JSONException e) {
            Log.e(TAG, "Error forming json: ", e);
        } catch(Exception e) {
            Log.e(TAG, "Error processing json measures: ", e);
        }
    }

    /**
     * Sends a one-key status object plus a "fecha" timestamp, such as
     * {"deviceFound":"true","fecha":...}, on the spirometerInformationFlow action. If building the
     * JSON fails, the error is logged and the event is dropped.
     */
    private void sendSpirometerInformationFlowBroadcast(String status, String value) {
        try {
            JSONObject infoJson = new JSONObject();
            infoJson.put(status, value);
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
            infoJson.put("fecha", now);
            rthConnectionUtils.sendBroadcast(context, spirometerInformationFlow, infoJson.toString());
        } catch(Exception e) {
            Log.e(TAG, "Error forming json: ", e);
        }
    }

    /**
     * Progress broadcast sent for every flow sample; the value goes into the JSON as a number, not
     * a string.
     */
    private void sendInformationFlowUpdatedBroadCast(Float actualPercentageOfTarget) {
        try {
            JSONObject dataJson = new JSONObject();
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
            dataJson.put("fecha", now);
            dataJson.put("actualPercentageOfTarget", actualPercentageOfTarget);
            rthConnectionUtils.sendBroadcast(context, Broadcast.INFORMACION_ESPIROMETRO_ACTUAL_PORCENTAJE.getValue(), dataJson.toString());
        } catch(Exception e) {
            Log.e(TAG, "Error forming json: ", e);
        }
    }

    /**
     * Broadcasts each result as it arrives, without saving: the same six measures as the save
     * path, followed by the quality message. A predicted value of 0 is replaced by 1 as the
     * divisor, so with FEV1 3.5 L and a predicted 0 the percentage becomes 3.5 * 100 / 1.0 = 350.
     */
    private void sendInformationResultsBroadCast(Results results, String now) {
        try {
            //Fev1
			StorageUnit storageUnitFev1 = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.FEV1, "" + String.valueOf(results.getFev1_cL() / 100.0F), Devices.SO.getValue(), now);
            StorageUnit storageUnitFev1Percentage = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PORCENTAJE_FEV1, "" + String.valueOf(results.getFev1_cL() / 100.0F * 100.0F / ((patient.getFev1Predicted_L() != 0.0) ? patient.getFev1Predicted_L() : 1.0)), Devices.SO.getValue(), now);
            StorageUnit storageUnitFev1TheoricValue = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.VALOR_TEORICO_FEV1, "" + String.valueOf(patient.getFev1Predicted_L()), Devices.SO.getValue(), now);

            //Pef
			StorageUnit storageUnitPEF = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PEF, "" + String.valueOf(results.getPef_cLs() * 60 / 100), Devices.SO.getValue(), now);
            StorageUnit storageUnitPEFPercentage = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.PORCENTAJE_PEF, "" + String.valueOf(results.getPef_cLs() * 60 / 100 *100 / ((patient.getPefPredicted_Lm() != 0) ? patient.getPefPredicted_Lm() :1)), Devices.SO.getValue(), now);
            StorageUnit storageUnitPEFTheoricValue = rthConnectionUtils.getPostMeasureStorageUnit(MeasureType.VALOR_TEORICO_PEF, "" + String.valueOf(patient.getPefPredicted_Lm()), Devices.SO.getValue(), now);

            // Live measures use the plain action names, while sendResultFev1Broadcast and
            // sendResultPefBroadCast extend them with GUARDADO, so listeners can tell a live value
            // from a saved one.
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_FEV1.getValue(), storageUnitFev1.getJson());
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PORCENTAJE_FEV1.getValue(), storageUnitFev1Percentage.getJson());
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_VALOR_TEORICO_FEV1.getValue(), storageUnitFev1TheoricValue.getJson());

            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PEF.getValue(), storageUnitPEF.getJson());
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PORCENTAJE_PEF.getValue(), storageUnitPEFPercentage.getJson());
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_VALOR_TEORICO_PEF.getValue(), storageUnitPEFTheoricValue.getJson());

            // The quality message comes from qualityMsgCode, which resultsUpdated sets just before
            // this call.
            JSONObject messageResultJson = new JSONObject();
            messageResultJson.put("fecha", now);
            messageResultJson.put("messageResults", getMessageResults());
            rthConnectionUtils.sendBroadcast(context, Broadcast.INFORMACION_ESPIROMETRO_MENSAJE_RESULTADO.getValue(), messageResultJson.toString());
        } catch(JSONException e) {
            Log.e(TAG, "Error forming json: ", e);
        } catch(Exception e) {
            Log.e(TAG, "Error processing json: ", e);
        }
    }

    /**
     * Action names join the live name and GUARDADO with a colon. The quality message is broadcast
     * again with a fresh timestamp.
     */
    private void sendResultFev1Broadcast(StorageUnit storageUnitFev1, StorageUnit storageUnitFev1Percentage, StorageUnit storageUnitFev1TheoricValue) {
        try {
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_FEV1.getValue() + ":" + Broadcast.GUARDADO, storageUnitFev1.getJson());
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PORCENTAJE_FEV1.getValue() + ":" + Broadcast.GUARDADO, storageUnitFev1Percentage.getJson());
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_VALOR_TEORICO_FEV1.getValue() + ":" + Broadcast.GUARDADO, storageUnitFev1TheoricValue.getJson());
            JSONObject messageResultJson = new JSONObject();
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
            messageResultJson.put("fecha", now);
            messageResultJson.put("messageResults", getMessageResults());
            rthConnectionUtils.sendBroadcast(context, Broadcast.INFORMACION_ESPIROMETRO_MENSAJE_RESULTADO.getValue(), messageResultJson.toString());
        } catch(JSONException e) {
            Log.e(TAG, "Error forming json: ", e);
        } catch(Exception e) {
            Log.e(TAG, "Error processing json: ", e);
        }
    }

    /**
     * Action names here append GUARDADO directly to the live names. The quality message is
     * broadcast again, so one save sends it twice in total.
     */
    private void sendResultPefBroadCast(StorageUnit storageUnitPEF, StorageUnit storageUnitPEFPercentage, StorageUnit storageUnitPEFTheoricValue) {
        try {
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PEF.getValue() + Broadcast.GUARDADO, storageUnitPEF.getJson());
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_PORCENTAJE_PEF.getValue() + Broadcast.GUARDADO, storageUnitPEFPercentage.getJson());
            rthConnectionUtils.sendBroadcast(context, Broadcast.NUEVA_MEDIDA_VALOR_TEORICO_PEF.getValue() + Broadcast.GUARDADO, storageUnitPEFTheoricValue.getJson());

            JSONObject messageResultJson = new JSONObject();
            String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date());
            messageResultJson.put("fecha", now);
            messageResultJson.put("messageResults", getMessageResults());
            rthConnectionUtils.sendBroadcast(context, Broadcast.INFORMACION_ESPIROMETRO_MENSAJE_RESULTADO.getValue(), messageResultJson.toString());
        } catch(JSONException e) {
            Log.e(TAG, "Error forming json: ", e);
        } catch(Exception e) {
            Log.e(TAG, "Error processing json: ", e);
        }
    }

    // Maps the quality code of the last result to its message key
    private String getMessageResults(){
        // Codes 0 to 6 map to fixed message keys; for example, 4 maps to the good blow key.
        if( (qualityMsgCode >= 0) && (qualityMsgCode <= 6)) {
            switch (qualityMsgCode) {
                case 0:
                    return "QUALITY_MESSAGE_DontEsitate";
                case 1:
                    return "QUALITY_MESSAGE_BlowOutFaster";
                case 2:
                    return "QUALITY_MESSAGE_DontStartTooEarly";
                case 3:
                    return "QUALITY_MESSAGE_AvoidCoughing";
                case 4:
                    return "QUALITY_MESSAGE_GoodBlow";
                case 5:
                    return "QUALITY_MESSAGE_GoodSession";
                case 6:
                    return "QUALITY_MESSAGE_BlowOutLonger";
            }
        }
        // Any other code yields an empty string, which callers still broadcast.
        return "";
    }

    /**
     * Sends the unit when rthConnectionService reports an internet connection. Otherwise it writes
     * the unit to the persistent SQL store instead.
     */
    private void sendDataOrStore(StorageUnit storageUnit) {
        if (rthConnectionService.isInternetAvailable(context)) {
            rthConnectionService.sendData(storageUnit, context, true);
        } else {
            persistentServiceSQL.addElement(storageUnit);
        }
    }
}
