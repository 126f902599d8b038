/*
 * Connects a Cordova plugin call to Samsung Health. It opens the health data store, asks for and
 * checks read permissions, and runs date-bounded queries through a DataReporter, replying to the
 * web side with PluginResult objects. Each public entry point overwrites the shared
 * callbackContext, so results from the asynchronous connection and permission listeners go to the
 * context of the most recent call. Most outcomes, whether success or error, are also added to
 * listStatus, which getLogsPlugin turns into a JSON array. connect must run first: its store is
 * what the permission calls use, and its onConnected callback builds the reporter that simpleQuery
 * needs.
 */
package com.evnomex.saludconectadashealth;

import android.app.Activity;
import android.util.Log;

import com.google.gson.Gson;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;
import com.evnomex.saludconectadashealth.types.LogStatus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SHealthConnector {

    /**
     * Log tag used for connection messages sent to logcat.
     */
    String APP_TAG = "SHealthPluginSC";
    /**
     * Replaced by each public method before it does any work. The listeners reply through whatever
     * context is stored here when they fire, so a second call made before a pending result arrives
     * receives that result instead.
     */
    CallbackContext callbackContext;
    Activity activity;
    /**
     * Shared log that this class, the listeners and the reporter all append to. Nothing shown ever
     * clears it, so it keeps growing for the life of the connector.
     */
    List<LogStatus> listStatus = new ArrayList<>();
    /**
     * Set on each connect call. It decides whether a resolvable connection error opens the
     * platform dialog or is sent back to the web app.
     */
    Boolean warningShow = false;
    private HealthDataStore mStore;
    /**
     * Every read permission this connector knows about. callHealthPermissionManager only forwards
     * names found here, and checkAllPermission walks the whole set.
     */
    private Set<HealthPermissionManager.PermissionKey> mKeySet;
    private DataReporter mReporter;
    /**
     * Receives the outcome of a permission request. It counts as granted if at least one key in
     * the result map is true: for example, heart_rate true and weight false gives 1. An empty map,
     * or one with all values false, gives 0.
     */
    private final HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult> mPermissionListener = new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {
        @Override
        public void onResult(HealthPermissionManager.PermissionResult result) {
            Boolean isGranted = result.getResultMap().values().contains(true);
            if (!isGranted) {
                listStatus.add(new LogStatus("permission", 96, "The user has rejected all permissions"));
            } else {
                listStatus.add(new LogStatus("permission", 95, "Any permit has been approved"));
            }
            // The reply is a bare integer 1 or 0, not the status/code/message object that
            // responsePlugin sends.
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isGranted ? 1 : 0));
        }
    };
    private final HealthDataStore.ConnectionListener mConnectionListener = new HealthDataStore.ConnectionListener() {

        @Override
        public void onConnected() {
            Log.d(APP_TAG, "Health data service is connected.");
            // The reporter is built again on every connection, so it reads from the store just
            // connected; simpleQuery depends on it being set.
            mReporter = new DataReporter(mStore,activity);
            responsePlugin("success",1,"success connected");
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {
            // When the SDK offers no resolution, the web app gets code 10 no matter which SDK
            // error code was raised.
            if (!error.hasResolution()) {
                responsePlugin("error",10,"The device is not compatible with Samsung Health");
            } else {
                if (warningShow) {
                    // On this path no plugin result is sent, so the web-side callback only hears
                    // back if a later connection attempt reports.
                    error.resolve(activity); // Have a warning dialog
                } else {
                    // Passes the SDK's own error code through and turns it into text with
                    // getMessageErrorByCode. An SDK code outside 1 to 9 becomes "unknown error".
                    responsePlugin("error",error.getErrorCode(),getMessageErrorByCode(error.getErrorCode())); // Show to webapp the error
                }
            }
        }

        @Override
        public void onDisconnected() {
            // Only logged. Disconnection is not tied to a pending request, so no callback is sent.
            listStatus.add( new LogStatus("disconnected",100,"Health data service is disconnected."));
        }
    };

    /**
     * Stores the activity and the first callback, then fills mKeySet with READ keys for every data
     * type the plugin can request. Adding a data type string here is what makes it both
     * requestable and included in checkAllPermission.
     */
    public SHealthConnector(Activity activity, CallbackContext callbackContext){

        this.activity = activity;
        this.callbackContext = callbackContext;
        this.mKeySet = new HashSet<>();
        this.mKeySet.add(new HealthPermissionManager.PermissionKey("com.samsung.health.waist_circum", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.usg", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.uph", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.triglyceride", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.total_protein", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.total_cholesterol", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.total_bilirubin", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.ldlc", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.ldh", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.homocysteine", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.hip_circum", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.height", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.hdlc", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.globulin", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.ggt", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.fvc", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.fev1", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.direct_bilirubin", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.creatinine", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.cpk", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.bun", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.body_muscle", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.body_fat", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.ast", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.amylase", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.alt", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.alp", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.albumin", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.nutrition", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.food_intake", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.food_info", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.caffeine_intake", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.water_intake", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.exercise", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.uv_exposure", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.ambient_temperature", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.sleep_stage", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.sleep", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.floors_climbed", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.shealth.step_daily_trend", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.step_count", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.oxygen_saturation", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.electrocardiogram", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.heart_rate", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.body_temperature", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.blood_pressure", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.hba1c", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.blood_glucose", HealthPermissionManager.PermissionType.READ) );
        this.mKeySet.add(new HealthPermissionManager.PermissionKey( "com.samsung.health.weight", HealthPermissionManager.PermissionType.READ) );
    }

    /**
     * Creates a new HealthDataStore on every call and stores it in mStore before connecting.
     * Success or failure arrives later through mConnectionListener, not as a return value.
     */
    public void connect(CallbackContext callbackContext, boolean warningShow){
        this.callbackContext = callbackContext;
        this.warningShow = warningShow;
        mStore = new HealthDataStore(activity.getApplicationContext(), mConnectionListener);

        try {
            mStore.connectService();
        } catch (Exception e) {
            // Only errors thrown synchronously by connectService end up here, as code 12 with the
            // stack trace included in the message.
            this.responsePlugin("error",12, "Error in " + "connect" + " - Not successfully connected with SHealth - " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Replies with success code 2 even when no store exists, so the call can be repeated.
     * mReporter is left as it is.
     */
    public void disconnect(CallbackContext callbackContext){
        this.callbackContext = callbackContext;
        try {
            if (mStore != null) {
                mStore.disconnectService();
                mStore = null;
            }
            this.responsePlugin("success",2, "success disconnect");
        } catch (Exception e) {
            this.responsePlugin("error",15,"Error in " + "disconnect" + " - Not successfully connected with SHealth - " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Looks up each requested name in mKeySet by data type string. Unknown names are logged with
     * code 13 and dropped, not sent to the SDK. If every name is unknown, an empty set is still
     * requested. The answer arrives through mPermissionListener, which replies on the callback
     * stored here.
     */
    public void callHealthPermissionManager (JSONArray permissions, CallbackContext callbackContext) throws JSONException {
        Set<HealthPermissionManager.PermissionKey> newKeySet = new HashSet<>();
        this.callbackContext = callbackContext;
        for (int index = 0; index < permissions.length(); index++){
            String perm = permissions.getString(index);
            // The match ignores permission type, which is safe because every key in mKeySet is
            // READ.
            Optional<HealthPermissionManager.PermissionKey> key = mKeySet.stream().filter(x -> x.getDataType().equals(perm)).findAny();
            if (key.isPresent()) {
                newKeySet.add(new HealthPermissionManager.PermissionKey(perm, HealthPermissionManager.PermissionType.READ));
            } else {
                listStatus.add(new LogStatus("error", 13, "Unidentified "+perm+" permission"));
            }
        }

        // Uses whatever mStore connect last created, so connect has to run first.
        HealthPermissionManager pmsManager = new HealthPermissionManager(this.mStore);
        try {
            pmsManager.requestPermissions(newKeySet, this.activity).setResultListener(mPermissionListener);
        } catch (Exception e) {
            // Only synchronous failures from requestPermissions reach here and reply with code 11.
            // Any later result still comes through the listener.
            responsePlugin("error",11, "Error in " + "callHealthPermissionManager" + " - Not successfully connected with SHealth -> " + Arrays.toString(e.getStackTrace()));
        }
    }

    /**
     * Returns 1 as soon as any known key is granted and logs code 97. It returns 0 with code 98
     * only after every key has been checked. HashSet order is not fixed, so which key ends the
     * loop can vary between runs, but the result cannot.
     */
    public int checkAllPermission (){
       Iterator<HealthPermissionManager.PermissionKey> iterator = this.mKeySet.iterator();
        while ( iterator.hasNext() ){
            if ( this.checkHealthPermissionManager(iterator.next().getDataType()) == 1){
                listStatus.add(new LogStatus("permission", 97, "Have any permission granted"));
                return 1;
            }
        }
        listStatus.add(new LogStatus("permission", 98, "Does not have any permission granted"));
        return 0;
    }

    /**
     * Gson serialises the LogStatus list to a JSON string, and that string is parsed again into an
     * org.json array the plugin can return. If parsing fails, the caller gets an empty array
     * rather than an exception.
     */
    public JSONArray getLogsPlugin () {
        JSONArray res = new JSONArray();
        try {
            Gson gson = new Gson();
            String logs = gson.toJson(listStatus);
            res = new JSONArray(logs);
        } catch (JSONException e) {
            res = new JSONArray();
        }
        return res;
    }

    /**
     * Builds a set with a single READ key for dataType and asks the store whether it is acquired.
     * A false, a missing entry or an exception all give 0, and an exception is also logged with
     * code 98.
     */
    public int checkHealthPermissionManager(String dataType) {
        int granted = 0;
        HealthPermissionManager pmsManager = new HealthPermissionManager(mStore);
        Set newKeySet = new HashSet();
        HealthPermissionManager.PermissionKey key = new HealthPermissionManager.PermissionKey(dataType, HealthPermissionManager.PermissionType.READ);
        newKeySet.add(key);

        try {
            Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = pmsManager.isPermissionAcquired(newKeySet);
            // Compares by reference with Boolean.TRUE, so a null map value falls through to 0
            // without unboxing.
            if (resultMap.get(key) == Boolean.TRUE) {
                granted = 1;
            }
        } catch (Exception e) {
            listStatus.add(new LogStatus("error", 98, "checkHealthPermissionManager -> "+Arrays.toString(e.getStackTrace())));
        }
        return granted;
    }

    /**
     * Requires the reporter built in onConnected, otherwise it replies with code 14. Both dates
     * are turned into epoch milliseconds before the reporter runs. The reporter gets listStatus
     * and the callback so it can log and reply itself.
     */
    public void simpleQuery (String dataTypeName, String measure, String tmpStartDate, String tmpEndDate, boolean ascending, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        if (mReporter != null) {
            // A date that cannot be parsed becomes 0 and is logged with code 17, but the query
            // still runs with that value.
            long startDate = this.convertStringDateToLong(tmpStartDate);
            long endDate   = this.convertStringDateToLong(tmpEndDate);
            mReporter.simpleQuery(dataTypeName,measure, startDate, endDate, ascending, listStatus, callbackContext);
        } else {
            responsePlugin("error",14,"Not successfully connected with SHealth");
        }
    }
    /**
     * Turns the SDK connection error codes 1 to 9 into messages for the user. Several codes share
     * the same text, and any other code gets a generic message.
     */
    private String getMessageErrorByCode (int code) {
        switch (code) {
            case 1:
                return "Connection with Samsung Health is not available";
            case 2:
                return "Please install Samsung Health";
            case 3:
                return "Please update Samsung Health";
            case 4:
                return "Please update Samsung Health";
            case 5:
                return "Please make Samsung Health available";
            case 6:
                return "Please enable Samsung Health";
            case 7:
                return "Please agree to Samsung Health policy";
            case 8:
                return "Please update Samsung Health";
            case 9:
                return "Please agree to Samsung Health policy";
            default:
                return "unknown error";
        }
    }
    @Override
    public String toString() {
        return "SHealthConnector";
    }

    /**
     * Logs the outcome first, then sends it with Status.OK even for errors. The web side therefore
     * tells them apart only by the status field of the JSON object.
     */
    private void responsePlugin (String status, int code, String message){
        JSONObject res = new JSONObject();
        try {
            listStatus.add(new LogStatus(status, code, message));
            res.put("status",status);
            res.put("code",code);
            res.put("message",message);

        } catch (JSONException ex) {
            listStatus.add(new LogStatus("error", 18, "Error in " + "responsePlugin" + " - " + Arrays.toString(ex.getStackTrace())));
            // After logging, the exception is rethrown as unchecked, so no plugin result is sent
            // for this call.
            throw new RuntimeException(ex);
        }
        // Sends to the current callbackContext field, which is the context of the latest public
        // call.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, res));
    }

    /**
     * Expects milliseconds and a trailing Z. The Z is a quoted literal, so it is matched as text,
     * and the time is read in the device's default time zone rather than as UTC. Input without the
     * milliseconds part fails to parse and returns 0.
     */
    private long convertStringDateToLong (String date) {
        long res = 0L;
        try {
            // A new formatter is built on every call because SimpleDateFormat holds mutable state
            // and must not be shared between threads.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            Date tspDate = df.parse(date);
            res = tspDate.getTime();
        } catch (Exception ex) {
            listStatus.add(new LogStatus("error", 17, "Error in " + "convertStringDateToLong" + " - Date -> "+date+" - " + Arrays.toString(ex.getStackTrace())));
        }
        return res;
    }
}
