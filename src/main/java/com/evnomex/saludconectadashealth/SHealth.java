/*
 * Cordova entry point that sends each JavaScript action to a SHealthConnector. The activity and
 * the connector are kept between calls. The connector is created on the first call, using that
 * call's callback, and is dropped after "disconnect" so the next call builds a new one. Actions
 * that need an argument reply with an error when args[0] is null.
 */
package com.evnomex.saludconectadashealth;

import android.app.Activity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SHealth extends CordovaPlugin {
    Activity activity = null;
    SHealthConnector connector = null;

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callback) throws JSONException {
        if (activity == null) {
            activity = cordova.getActivity();
        }
        if (connector == null)
            connector = new SHealthConnector(activity, callback);
        if (action.equals("connectToSHealth") || action.equals("tryToResolveError")) {
            connector.connect(callback, action.equals("tryToResolveError"));
        } else if (action.equals("getStatusAuth")) {
            callback.success(connector.checkAllPermission());
        } else if (action.equals("getLogsPlugin")) {
            callback.success(connector.getLogsPlugin());
        } else if (action.equals("checkPermission")) {
            if (args.isNull(0)) {
                callback.error("Input parameters required");
            } else {
                callback.success(connector.checkHealthPermissionManager(args.getString(0)));
            }
        } else if (action.equals("requestAuthorization")) {
            if (args.isNull(0)) {
                callback.error("Input parameters required");
            } else {
                connector.callHealthPermissionManager(args.getJSONArray(0), callback);
            }
        } else if (action.equals("disconnect")) {
            connector.disconnect(callback);
            // Clearing the field makes the next execute create a fresh connector.
            connector = null;
        } else if (action.equals("query")) {
            if (args.isNull(0)) {
                callback.error("Input parameters required");
            } else {
                JSONObject queryObject = args.getJSONObject(0);
                // Missing keys become empty strings. ascending defaults to false, which gives
                // newest-first results.
                String dataType = queryObject.optString("dataType", "");
                String measure = queryObject.optString("measure", "");
                String startDate = queryObject.optString("startDate", "");
                String endDate = queryObject.optString("endDate", "");
                boolean ascending = queryObject.optBoolean("ascending", false);
                connector.simpleQuery(dataType, measure, startDate, endDate, ascending, callback);

            }
        }
        // Returns true for every action, so an unknown action gets neither an error nor a reply.
        return true;
    }
}
