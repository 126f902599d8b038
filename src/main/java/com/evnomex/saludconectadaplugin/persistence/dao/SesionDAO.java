/*
 * Holds an in-memory copy of session fields read from one JSON object stored under a single key in
 * the shared SQLite table. The constructor loads and parses that object once, and the getters
 * return these copies. The setters change only memory. updateAccesTokenSesion is the only method
 * that writes back: it sets the token in memory, then rewrites the stored object with the new
 * token and keeps the other stored fields.
 */
package com.evnomex.saludconectadaplugin.persistence.dao;

import android.content.Context;

import com.evnomex.saludconectadaplugin.EvnomexApplication;
import com.evnomex.saludconectadaplugin.constants.Sesion;
import com.evnomex.saludconectadaplugin.persistence.comun.IonicStorageServiceSQL;

import org.json.JSONException;
import org.json.JSONObject;

public class SesionDAO {

    private String accesToken;
    private String usuarioId;
    private String usuarioLogin;
    private String password;
    private String endPoint;
    private String clientBasic;
    private IonicStorageServiceSQL ionicStorageServiceSQL;

    /**
     * A field missing from the stored object becomes blank. If the stored text can't be parsed as
     * a JSON object, the exception is printed and all six fields stay null rather than blank.
     */
    public SesionDAO(Context context)
    {
        ionicStorageServiceSQL = EvnomexApplication.getInstance(context).getIonicStorageServiceSQL();
        try {
            JSONObject valorSesion = new JSONObject(ionicStorageServiceSQL.getElement(Sesion.DAO.getValue()));
            setAccesToken(getValueOrBlank(valorSesion, Sesion.AccesToken.getValue()));
            setUsuarioId(getValueOrBlank(valorSesion, Sesion.UsuarioId.getValue()));
            setUsuarioLogin(getValueOrBlank(valorSesion, Sesion.UsuarioLogin.getValue()));
            setPassword(getValueOrBlank(valorSesion, Sesion.Password.getValue()));
            setEndPoint(getValueOrBlank(valorSesion, Sesion.EndPoint.getValue()));
            setClientBasic(getValueOrBlank(valorSesion, Sesion.ClientBasic.getValue()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Funciones de SesionDAO
    public void updateAccesTokenSesion(String accesToken){
        setAccesToken(accesToken);
        // The stored object is read again rather than rebuilt from these fields, so stored values
        // this object never loaded are kept. If parsing fails, the token changes only in memory;
        // if no row exists, updateElement changes nothing.
        try {
            //Actualizar AccesToken en la db
            JSONObject valorSesion = new JSONObject(ionicStorageServiceSQL.getElement(Sesion.DAO.getValue()));
            valorSesion.put(Sesion.AccesToken.getValue(),accesToken);
            ionicStorageServiceSQL.updateElement(Sesion.DAO.getValue(), valorSesion.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //Getters y setters

    public String getEndPoint() {
        return endPoint;
    }

    /**
     * This and the other setters change only this object; nothing is written to storage.
     */
    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getClientBasic() {
        return clientBasic;
    }

    public void setClientBasic(String clientBasic) {
        this.clientBasic = clientBasic;
    }

    public String getAccesToken() {
        return accesToken;
    }

    public void setAccesToken(String accesToken) {
        this.accesToken = accesToken;
    }

    public String getUsuarioId() {
        return usuarioId;
    }

    public void setUsuarioId(String usuarioId) {
        this.usuarioId = usuarioId;
    }

    public String getUsuarioLogin() {
        return usuarioLogin;
    }

    public void setUsuarioLogin(String usuarioLogin) {
        this.usuarioLogin = usuarioLogin;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * A missing key or a getString failure gives blank, so the constructor never sees a
     * JSONException from a single field.
     */
    private String getValueOrBlank(JSONObject jsonObject, String name) {
        String value = "";
        try {
            if (jsonObject.has(name)) {
                value = jsonObject.getString(name);
            }
        } catch (JSONException e) {
        }
        return value;
    }

    /**
     * A missing key, or a value that getBoolean can't read as a boolean, gives false.
     */
    private boolean getValueOrFalse(JSONObject jsonObject, String name) {
        boolean value = false;
        try {
            if (jsonObject.has(name)) {
                value = jsonObject.getBoolean(name);
            }
        } catch (JSONException e) {
        }
        return value;
    }
}
