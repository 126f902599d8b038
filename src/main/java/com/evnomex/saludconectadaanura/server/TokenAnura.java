/*
 * Supplies the SDK's TokenStore with the license, device name, version and device tokens. It keeps
 * the token pair in memory and in a SharedPreferences file named by the config string passed to
 * the constructor. The constructor reloads any saved pair, and extractTokensAndSave replaces it
 * from a login response and hands the new token to DeepFXClient. The getters return the current
 * in-memory values.
 */
package com.evnomex.saludconectadaanura.server;

import ai.dordevik.anurasdk.network.DeepFXClient;
import ai.dordevik.anurasdk.network.TokenStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenAnura implements TokenStore
{

    private Context context;

    private String savedDeviceToken;
    private String savedDeviceRefreshToken;
    private String versionName;
    private String licenseToken;
    private TokenStore.TokenType tokenType;
    private String anuraConfig;

    public TokenAnura(String fileConfigAnura, String licenseAnura, String VersionnName, Context contextnew)
    {
        licenseToken = licenseAnura;
        versionName = VersionnName;
        anuraConfig = fileConfigAnura;
        context = contextnew;
        // Because the preferences are read in the constructor, getToken and getRefreshToken return
        // the last saved pair, or empty strings if none was saved, before any login.
        checkToken();

    }

    private void checkToken()
    {
        SharedPreferences preferences = context.getSharedPreferences(anuraConfig, Context.MODE_PRIVATE);

        savedDeviceToken = preferences.getString("tokenLogin", "");
        savedDeviceRefreshToken = preferences.getString("refreshLogin", "");
    }

    @Override
    public TokenExpirySetting getTokenExpirySettings()
    {
        return new TokenExpirySetting(86400, 2592000);
    }

    @Override
    public void setTokenExpirySettings(TokenExpirySetting tokenExpirySetting)
    {
        tokenExpirySetting = new TokenExpirySetting();
    }

    public TokenStore.TokenType getTokenUsed()
    {
        return tokenType;
    }

    public void setTokenUsed(TokenStore.TokenType type)
    {

    }

    public void clearTokens(TokenStore.TokenType type)
    {
        // Only the in-memory fields are reset; the preference keys keep their values, so an
        // instance built later reloads them.
        savedDeviceToken = "";
        savedDeviceRefreshToken = "";
    }

    public void extractTokensAndSave(String loginResponse, TokenStore.TokenType tokenType)
    {
        try
        {
            JSONObject jsonObj = new JSONObject(loginResponse);
            // Token is assigned before RefreshToken is read, so a response without RefreshToken
            // leaves the new token in memory with nothing saved, and the JSONException is rethrown
            // unchecked.
            savedDeviceToken = jsonObj.getString("Token");
            savedDeviceRefreshToken = jsonObj.getString("RefreshToken");

            SharedPreferences preferences = context.getSharedPreferences(anuraConfig, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("tokenLogin", savedDeviceToken);
            editor.putString("refreshLogin", savedDeviceRefreshToken);

            editor.commit();

            DeepFXClient.getInstance().setTokenAuthorisation(savedDeviceToken);

        }
        catch (JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    public String getDeviceName()
    {
        return Build.MANUFACTURER + " / " + Build.MODEL + " / " + android.os.Build.VERSION.RELEASE;
    }

    public String getLicense()
    {
        return licenseToken;
    }

    public String getRefreshToken()
    {
        return savedDeviceRefreshToken;
    }

    public String getToken() {
        return savedDeviceToken;
    }

    public String getVersionName() {
        return versionName;
    }
}
