package com.evnomex.saludconectadaplugin.connection;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.evnomex.saludconectadaplugin.EvnomexApplication;
import com.evnomex.saludconectadaplugin.constants.HttpResources;
import com.evnomex.saludconectadaplugin.constants.MeasureType;
import com.evnomex.saludconectadaplugin.constants.Obesidad;
import com.evnomex.saludconectadaplugin.constants.ReproduccionAsistida;
import com.evnomex.saludconectadaplugin.persistence.StorageUnit;
import com.evnomex.saludconectadaplugin.persistence.comun.IonicStorageServiceSQL;
import com.evnomex.saludconectadaplugin.vo.Device;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase de util para la conexión con el servidor.
 */
public class RTHConnectionUtils {

    private final static String TAG = "RTHConnectionUtils";

    private IonicStorageServiceSQL storageComun;

    /**
     * Constructor
     *
     * @param context Contexto de la aplicación
     */
    public RTHConnectionUtils(final Context context) {
        storageComun = EvnomexApplication.getInstance(context).getIonicStorageServiceSQL();
    }

    /**
     * Metodo para crear la unidad de datos a partir del tipo de medida y el valor tomado del terminal.
     *
     * @param measureType Tipo de medida.
     * @param value       Valor de la medida
     * @param device      MAC del telefono o del dispositivo externo
     * @param fecha       Fecha de la medida
     * @return Unidadad de datos estandar para ser tratada por la app.
     * @throws Exception Error con el valor recibido de la medida
     */
    public StorageUnit getPostMeasureStorageUnit(final MeasureType measureType, final String value, final String device, final String fecha) throws Exception {
        // getMeasureStorageUnit takes fecha before device, so the two arguments swap places here.
        return getMeasureStorageUnit(measureType, value, fecha,  device, Request.Method.POST);
    }

    /**
     * Metodo para crear la unidad de datos a borrar medida en el backend.
     *
     * @param measureType Tipo de medida.
     * @param fecha       Fecha de la medida
     * @return Unidadad de datos estandar para ser tratada por la app.
     * @throws Exception Error no se ha recibido ninguna fecha
     */
    public StorageUnit getDeleteMeasureStorageUnit(final MeasureType measureType, final String fecha) throws Exception {
        // Value and device are empty and validation is skipped. An empty fecha is replaced with
        // the current time, and that time also ends up in the DELETE path.
        return getMeasureStorageUnit(measureType, "", fecha,  "", Request.Method.DELETE);
    }

    /**
     * Metodo que devuelve el recurso para crear un dispositivo nuevo en el backed
     *
     * @param device Datos del dispositivo que queremos añadir
     * @return la unidad de datos estandar para la app con los datos del dispositvo a insertar.
     * @throws JSONException
     */
    public StorageUnit getPostDeviceStorageUnit(final Device device) throws JSONException {
        return getDeviceStorageUnit(device, Request.Method.POST);
    }

    /**
     * Metodo que devuelve el recurso para crear datos de reproducción asistida en el backed
     *
     * @param json Datos de reproducción asistida que queremos añadir
     * @return la unidad de datos estandar para la app con los datos a insertar.
     * @throws JSONException
     */
    public StorageUnit getPostReproduccionAsistidaStorageUnit(final JSONObject json) throws JSONException {
        return getReproduccionAsistidaStorageUnit(json, Request.Method.POST);
    }

    /**
     * Metodo que devuelve el recurso para crear datos de obesidad en el backed
     *
     * @param json Datos de obesidad que queremos añadir
     * @return la unidad de datos estandar para la app con los datos a insertar.
     * @throws JSONException
     */
    public StorageUnit getPostObesidadStorageUnit(final JSONObject json) throws JSONException {
        return getObesidadStorageUnit(json, Request.Method.POST);
    }

    /**
     * Metodo que devuelve el recurso para actualizar un dispositivo en el backed
     *
     * @param device Datos del dispositivo que queremos actualizar
     * @return la unidad de datos estandar para la app con los datos del dispositvo a actualizar.
     * @throws JSONException
     */
    public StorageUnit getPutDeviceStorageUnit(final Device device) throws JSONException {
        return getDeviceStorageUnit(device, Request.Method.PUT);
    }

    /**
     * Metodo que devuelve el recurso para borrar un dispositivo en el backed
     *
     * @param device Datos del dispositivo que queremos borrar
     * @return la unidad de datos estandar para la app con los datos del dispositvo a borrar.
     * @throws JSONException
     */
    public StorageUnit getDeleteDeviceStorageUnit(final Device device) throws JSONException {
        return getDeviceStorageUnit(device, Request.Method.DELETE);
    }

    /**
     * Metodo para generar el recurso a utilizar para almacenar los datos en el backend.
     *
     * @param measureType Tipo de dispositivo.
     * @param value       Valor recibido de la medida. ** para el DELETE enviar vacio.
     * @param fecha       Fecha de la medida
     * @param device      Cadena con el nombre del dispositivo
     * @return Unidad del recurso donde almacenar los datos.
     */
    public StorageUnit getMeasureStorageUnit(final MeasureType measureType, final String value , final String fecha, final String device, final int method) throws Exception {
        // Only the value of non-DELETE units is validated. An invalid value throws before anything
        // is stored.
        if(method != Request.Method.DELETE){
            verifyMeasure(measureType, value);
        }
        //Obtenemos el JSON a partir de la medida
        JSONObject measureJSONData = getJsonMeasure(measureType, value, fecha,device);
        //Guardamos la informacion en el storage propio.
        guardaUltimaMedida(measureType.getId(), measureJSONData.toString());
        // This runs for DELETE too, so the locally stored last measure of this type is overwritten
        // with the empty-valued entry. It stays that way until getMedidaFromServer stores the
        // server's latest one. The unit body keeps fecha as text, while the local copy holds
        // millis.
        return new StorageUnit(measureJSONData.toString(), getHttpResource(HttpResources.MEDIDAS.getValue(), measureJSONData, method), method);
    }

    /**
     * Metodo para crear el JSONObject de la medida
     * @param measureType  Tipo de medida para montar el json.
     * @param value Valor de la medida.
     * @param fecha Fecha de la medida.
     * @param device Dispositivo externo
     * @return JsonObject con la medida generada.
     */
    public JSONObject getJsonMeasure(final MeasureType measureType , final String value, final String fecha, final String device)
    {
        JSONObject measureJSONData = new JSONObject();
        try{
            measureJSONData.put("tipo",measureType.getId());
            measureJSONData.put("valor",value);
            measureJSONData.put("device",device);
            // A null fecha throws here and is caught, so the JSON is returned without a fecha key.
            if (!fecha.equals("")){measureJSONData.put("fecha", fecha);
            }else{
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                String fechaAux = sdf.format(new Date());
                measureJSONData.put("fecha",fechaAux);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return measureJSONData;
    }

    /**
     * Metodo para guardar la ultima medida en el storage interno.
     * @param type Tipo de medida recibida.
     * @param json json de la medida.
     */
    public void guardaUltimaMedida(final String type, final String json){
        // Keyed by measure type id. A null or empty stored value means the type has no entry yet
        // and must be added rather than updated.
        String res = storageComun.getElement(type);
        String aux = json;
        //Guardamos la última medida.
        try {
            JSONObject medida = new JSONObject(json);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            // fecha must match the pattern exactly, including three millisecond digits and a
            // numeric offset such as +0100. If it is missing or does not parse, the JSON is stored
            // unchanged with fecha as text.
            long timeInMillis = sdf.parse(medida.getString("fecha")).getTime();
            medida.put("fecha",timeInMillis);
            aux = medida.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if( res == null || res.equals("") ){
            storageComun.addElement(type,aux);
        }else{
            storageComun.updateElement(type,aux);
        }
    }

    /**
     * Metodo que genera la unidad de datos de un dispositivo para almacenar su información en
     * el backend. (CRUD)
     *
     * @param device Dispositivo a vincular.
     * @return Unidadad de datos estandar para ser tratada por la app.
     */
    public StorageUnit getDeviceStorageUnit(final Device device, final int crud) throws JSONException {
        // In org.json, putting a null value removes the key, so null device fields are left out of
        // the body.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("nombre", device.getName());
        jsonObject.put("fabricante", device.getManufacturer());
        jsonObject.put("tipo", device.getType());
        jsonObject.put("plataforma", device.getPlatform());
        jsonObject.put("mac", device.getMac());
        jsonObject.put("extra", device.getExtra());
        return new StorageUnit(jsonObject.toString(), getHttpResource(HttpResources.DISPOSITIVOS.getValue(), jsonObject, crud), crud);
    }

    /**
     * Metodo que genera la unidad de datos de reproducción asistida para almacenar su información en
     * el backend. (CRUD)
     *
     * @return Unidadad de datos estandar para ser tratada por la app.
     */
    public StorageUnit getReproduccionAsistidaStorageUnit(final JSONObject jsonObject, final int crud) throws JSONException {
        // This mutates the caller's JSONObject. Any fecha it carried is replaced with the current
        // time, and locally it stays as text, not millis.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String fechaS = sdf.format(new Date());
        jsonObject.put("fecha",fechaS);
        // The whole block is stored under one fixed key, so only the latest submission is kept
        // locally.
        String res = storageComun.getElement(ReproduccionAsistida.DAO.getValue());

        if( res == null || res.equals("") ){
            storageComun.addElement(ReproduccionAsistida.DAO.getValue(),jsonObject.toString());
        }else{
            storageComun.updateElement(ReproduccionAsistida.DAO.getValue(),jsonObject.toString());
        }
        return new StorageUnit(jsonObject.toString(), getHttpResource(HttpResources.REPRODUCCION.getValue(), jsonObject, crud), crud);
    }

    /**
     * Metodo que genera la unidad de datos de obesidad para almacenar su información en
     * el backend. (CRUD)
     *
     * @return Unidadad de datos estandar para ser tratada por la app.
     */
    public StorageUnit getObesidadStorageUnit(final JSONObject jsonObject, final int crud) throws JSONException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String fechaS = sdf.format(new Date());
        jsonObject.put("fecha",fechaS);
        String res = storageComun.getElement(Obesidad.DAO.getValue());

        if( res == null || res.equals("") ){
            storageComun.addElement(Obesidad.DAO.getValue(),jsonObject.toString());
        }else{
            storageComun.updateElement(Obesidad.DAO.getValue(),jsonObject.toString());
        }
        return new StorageUnit(jsonObject.toString(), getHttpResource(HttpResources.OBESIDAD.getValue(), jsonObject, crud), crud);
    }

    /**
     * Metodo que genera la unidad de datos de una localización para almacenar su información en
     * el backend. (CRUD)
     *
     * @param location Localización tomada del dispositivo
     * @return Unidadad de datos estandar para ser tratada por la app.
     */
    public static StorageUnit getPostLocationStorageUnit(final Location location) throws JSONException {
        // JSONObject.put throws on NaN or infinite doubles, so such a coordinate, accuracy or
        // speed aborts the unit.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("provider", location.getProvider());
        jsonObject.put("latitud", location.getLatitude());
        jsonObject.put("longitud", location.getLongitude());
        jsonObject.put("precision", location.getAccuracy());
        // "hora" is the time the unit is built, not the fix time of the location.
        jsonObject.put("hora", dateFormat.format(new Date()));
        jsonObject.put("altitud", location.getAltitude());
        jsonObject.put("velocidad", location.getSpeed());
        return new StorageUnit(jsonObject.toString(), HttpResources.LOCALIZACIONES.getValue(), Request.Method.POST);
    }


    /**
     * Metodo para construir el final del endpoint que sirve para indicar el recurso donde esta
     * ubicado.
     *
     * @param resource   Path del recurso
     * @param jsonObject Objeto con los campos a enviar en la transaccion.
     * @param method     Metodo HTTP a utilizar.
     * @return Cadena con el endpoint del recurso.
     */
    private String getHttpResource(final String resource, final JSONObject jsonObject, final int method) {
        String aux = resource;
        try {
            // PUT and DELETE on devices address the device by name. For example, nombre "N" gives
            // DISPOSITIVOS + "/N". If a key is missing, only the bare resource is returned.
            if ((method == Request.Method.PUT || method == Request.Method.DELETE) && resource.equals(HttpResources.DISPOSITIVOS.getValue())) {
                aux += "/" + jsonObject.getString("nombre");
            } else if (method == Request.Method.DELETE && resource.equals(HttpResources.MEDIDAS.getValue())) {
                // For example, tipo "T" and fecha "F" give MEDIDAS + "/Tipos/T/Fecha/F".
                aux += "/Tipos/" + jsonObject.getString("tipo") +
                        "/Fecha/" + jsonObject.getString("fecha");
            }

        } catch (JSONException e) {
            Log.e(TAG, "error al construir el end point ", e);

        }
        return aux;
    }

    /**
     * Metodo para enviar un broadcast en la aplicación, utilzado para informar si ha llegado
     * una nueva medida que actualizar.
     *
     * @param context  Contexto
     * @param filter   Filtro a utilizar para el mensaje. (hay que matchearlo en el recevier.
     * (por eso lo usamos para indicar el tipo de medida
     * @param jsonData Cadena con el JSON a enviar.
     */
    public void sendBroadcast(final Context context , final String filter, final String jsonData){

        //Creamos la intención
        Intent intent = new Intent(filter);
        String s = jsonData;
        try {
            // Receivers get fecha as epoch millis. If the data is null, has no fecha, is not JSON,
            // or the date does not parse, it is sent as received.
            if (jsonData == null) throw new JSONException("no data");
            JSONObject jsonObject = new JSONObject(jsonData);
            //Sincronizamos el tiempo con el que llega por broadcast
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            long timeInMillis = sdf.parse(jsonObject.getString("fecha")).getTime();
            jsonObject.put("fecha", timeInMillis);
            s = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        // sendBroadcastSync runs the receivers on the calling thread before it returns.
        bundle.putString("data", s);
        intent.putExtras(bundle);

        //mandamos el mensaje.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    /**
     * Metodo para enviar un broadcast en la aplicación, utilzado para informar si ha llegado
     * una nueva medida que actualizar.
     *
     * @param context  Contexto
     * @param filter   Filtro a utilizar para el mensaje. (hay que matchearlo en el recevier.
     * @param number    number a enviar .
     */
    public void sendBroadcastNumber(final Context context , final String filter, final long number){

        //Creamos la intención
        Intent intent = new Intent(filter);
        Bundle bundle = new Bundle();
        // This uses the same "data" key as sendBroadcast but holds a long, so receivers must read
        // it with getLong.
        bundle.putLong("data",number);
        intent.putExtras(bundle);


        //mandamos el mensaje.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
    }

    /**
     * Metodo que verifica que la medida es correcta.
     *
     * @param measureType Tipo de medida obtenida.
     * @param value       Valor recibido.
     */
    private void verifyMeasure(MeasureType measureType, String value) throws Exception {
        if (!isValidNumber(value)) {
            throw new Exception("Error, measure is not valid: '" + value + "'.");
        }
    }

    /**
     * Metodo para validar que el número a insertar es correcto.
     *
     * @param numberStr Cadena del número que queremos validar
     * @return True si el número es correcto.
     */
    private boolean isValidNumber(final String numberStr) {
        // The whole string must match: 1 to 13 digits, optionally followed by a dot and any
        // digits. "12", "12.5" and "12." pass; "-3", ".5", "1e5", "1,5" and "" fail. A null value
        // throws.
        return numberStr.matches("[0-9]{1,13}(\\.[0-9]*)?");
    }
}
