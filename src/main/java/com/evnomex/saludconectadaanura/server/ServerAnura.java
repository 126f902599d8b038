/*
 * Drives the license and study-configuration exchange with the SDK's RestClient and turns its JSON
 * replies into stored state or error reports. connectToServer sets the REST and WebSocket
 * endpoints and registers the license, and the onResult methods then parse the replies.
 * onResultGetStudyHash compares the server's MD5Hash with the hash that onResultGetStudyFile saved
 * in the SharedPreferences file named by configFileName. It asks for the study file only when the
 * two differ or no config is stored. Failures are reported through Response.enviarResultadoError
 * with code 103 or 109.
 */
package com.evnomex.saludconectadaanura.server;

import ai.dordevik.anurasdk.network.DeepAffexDataSpec;
import ai.dordevik.anurasdk.network.RestClient;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.evnomex.saludconectadaanura.responsePlugin.Response;
import com.evnomex.saludconectadaanura.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerAnura
{

    public static void connectToServer(String url_server, String ws_server, String license)
    {
        // The endpoints are written before the registration call below, so every RestClient
        // request made from this class starts after they are set.
        DeepAffexDataSpec.REST_SERVER = url_server;
        DeepAffexDataSpec.WS_SERVER = ws_server;

        // The device label is manufacturer, model and OS release joined by " / ", the same format
        // TokenAnura.getDeviceName builds.
        String deviceName = Build.MANUFACTURER + " / " + Build.MODEL + " / " + android.os.Build.VERSION.RELEASE;

        // The version string sent with the license is fixed at "1.0.0".
        RestClient.getInstance().registerLicense(deviceName, "1.0.0", license);
    }

    public static void onResultRegisterLicense(String configFile, String md5Hash)
    {
        // Passes the configuration file name and hash straight to RestClient.getHash with the
        // "default" argument; nothing is parsed here.
        RestClient.getInstance().getHash(configFile, md5Hash, "default");
    }


    public static Boolean onResultLicenseStatus(String msg, Activity activity)
    {
        try
        {
            JSONObject jsonObj = new JSONObject(msg);
            // getBoolean throws JSONException when the key is missing or not boolean, which lands
            // in the 103 branch below, so only an explicit true reaches the final return true.
            Boolean isActive = jsonObj.getBoolean("ActiveLicense");
            if (!isActive)
            {
                Response.enviarResultadoError(activity, false, 109, "Anura licence not active");
                return false;
            }
        }
        catch (JSONException e)
        {
            Response.enviarResultadoError(activity, false, 103, "Anura license registration error 2");
            return false;
        }

        return true;
    }

    public static void onResultGetStudyFile(String msg, String configFileName, Activity activity)
    {
        byte[] array = null;
        String md5Hash = "";
        String fileConfig = "";
        try
        {
            JSONObject jsonObj = new JSONObject(msg);
            fileConfig = (String)jsonObj.get("ConfigFile");
            md5Hash = jsonObj.getString("MD5Hash");
            // If either key is missing, the exception skips the decode and leaves array null, so
            // nothing is written or saved below.
            array = Base64.decode(fileConfig, Base64.DEFAULT);
        }
        catch (JSONException e)
        {
            Response.enviarResultadoError(activity, false, 103, "Anura license registration error 3");
        }

        if (array != null)
        {
            Utils.writeDataToFile(array, activity);

        }

        // The hash and the original Base64 text are stored together only when both parsed, so
        // getConfigAnura and the hash check in onResultGetStudyHash see a matching pair.
        if (!md5Hash.isEmpty() && array != null)
        {
            SharedPreferences preferences = activity.getSharedPreferences(configFileName, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("config_file_hash", md5Hash);
            editor.putString("configFile", fileConfig);
            editor.commit();
        }

    }


    // Returns true only when a new study file has been requested from the server
    public static Boolean onResultGetStudyHash(String msg, String configFileName, String studyName, String studyVersion, Activity activity)
    {
        String md5Hash = "";
        try
        {
            JSONObject jsonObj = new JSONObject(msg);
            md5Hash = jsonObj.getString("MD5Hash");

            if (!md5Hash.isEmpty())
            {
                String md5OldHash = null;

                SharedPreferences preferences = activity.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
                md5OldHash = preferences.getString("config_file_hash", null);

                // A null stored hash never equals the new one, so a first run always requests the
                // file, and a matching hash still refetches when getConfigAnura finds no stored
                // config.
                if (!md5Hash.equals(md5OldHash) || getConfigAnura(configFileName,activity) == null)
                {
                    RestClient.getInstance().getStudyFile(studyName, studyVersion, "default");
                    return true;
                }
            }
            else
            {
                Response.enviarResultadoError(activity, false, 103, "Anura license registration error 5");
            }

        }
        catch (JSONException e)
        {
            Response.enviarResultadoError(activity, false, 103, "Anura license registration error 5");
        }

        // false covers both the error paths and the case where the stored config is already
        // current.
        return false;
    }


    public static byte[] getConfigAnura (String configFileName, Context activity)
    {
        SharedPreferences preferences = activity.getSharedPreferences(configFileName, Context.MODE_PRIVATE);
        // Returns null when nothing has been saved; otherwise the Base64 text saved by
        // onResultGetStudyFile is decoded back to the same bytes that were written to disk.
        String configFile64 = preferences.getString("configFile", null);

        byte[] configFile = null;
        if (configFile64 != null)
        {
            configFile = Base64.decode(configFile64, Base64.DEFAULT);
        }

        return configFile;
    }

    public static void renewToken (String token, String refresh)
    {
        RestClient.getInstance().renewToken(token, refresh);
    }

    public static void comprobarLicenciaActivaServer(String token)
    {
        RestClient.getInstance().verifyToken(token);
    }
}
