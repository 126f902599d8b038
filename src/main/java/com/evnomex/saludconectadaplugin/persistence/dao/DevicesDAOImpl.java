/*
 * Keeps all devices as one JSON array string stored under a single key in the shared SQLite
 * key-value table, and rewrites the whole array on each change. getAllDevices loads and parses
 * that string into Device objects, and the lookup and the MAC update both start from it. No list
 * is cached between calls, so each operation works from the stored text.
 */
package com.evnomex.saludconectadaplugin.persistence.dao;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evnomex.saludconectadaplugin.EvnomexApplication;
import com.evnomex.saludconectadaplugin.constants.DeviceType;
import com.evnomex.saludconectadaplugin.constants.Devices;
import com.evnomex.saludconectadaplugin.persistence.comun.IonicStorageServiceSQL;
import com.evnomex.saludconectadaplugin.vo.Device;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesDAOImpl implements DevicesDAO {

    private static final String TAG = "DevicesDAOImpl";

    private IonicStorageServiceSQL ionicStorageService;

    public DevicesDAOImpl(Context context){
        this.ionicStorageService = EvnomexApplication.getInstance(context).getIonicStorageServiceSQL();
    }

    /**
     * Parses the full stored list on every call; returns null when nothing is stored or nothing
     * matches.
     */
    @Override
    public Device getDevicesByTypeAndManufacturer(DeviceType deviceType, String manufacturer) {
        List<Device> devices = getAllDevices();

        return getDeviceFilteredByTypeAndManufacturer(devices, deviceType, manufacturer);

    }

    /**
     * Removal depends on Device equality matching the stored entry, and the device is re-added at
     * the end, so list order changes. updateElement only changes an existing row, so if the
     * devices key was never stored nothing is written.
     */
    @Override
    public void updateDeviceMac(Device device) {

        List<Device> newListDevices = getAllDevices();

        //Borramos el dispositivo
        newListDevices.remove(device);
        //Añadimos el dispositivo con la MAC cambiada
        newListDevices.add(device);

        //Convertimos a formato Json
        String json = convertToJsonArray(newListDevices);

        //Guardamos los datos en la tabla
        ionicStorageService.updateElement(Devices.DEVICES.getValue(), json);

    }

    private String convertToJsonArray(List<Device> devices){

        JSONArray jsonArray = new JSONArray();

        for (Device device: devices) {
            jsonArray.put(getJsonObjectDevice(device));
        }

        Log.d(TAG,"JSON dispositivos:" + jsonArray.toString());
        return jsonArray.toString();
    }

    /**
     * Name, manufacturer, platform and type are always put; mac, extra and uuid are left out when
     * null or empty, which parseJsonDevice reads back as null. A JSONException stops filling, and
     * the partly filled object is still returned and serialized.
     */
    private JSONObject getJsonObjectDevice(Device device){

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(Devices.NAME.getValue(), device.getName());
            jsonObject.put(Devices.MANUFACTURER.getValue(), device.getManufacturer());
            jsonObject.put(Devices.PLATFORM.getValue(), device.getPlatform());
            jsonObject.put(Devices.TYPE.getValue(), device.getType());
            if(!TextUtils.isEmpty(device.getMac())){
                jsonObject.put(Devices.MAC.getValue(), device.getMac());
            }
            if(!TextUtils.isEmpty(device.getExtra())){
                jsonObject.put(Devices.EXTRA.getValue(), device.getExtra());
            }
            if(!TextUtils.isEmpty(device.getUuid())){
                jsonObject.put(Devices.UUID.getValue(), device.getUuid());
            }
        } catch (JSONException e) {
            Log.e(TAG,"Error serializando datos: ", e);
        }


        return jsonObject;
    }

    /**
     * When getElement finds no row or fails, it returns its blank default, and the length check
     * then gives an empty list without parsing.
     */
    private List<Device> getAllDevices() {

        String textDevices = ionicStorageService.getElement(Devices.DEVICES.getValue());
        Log.d(TAG, textDevices);

        List<Device> devices = new ArrayList<>();

        try {

            //Deserializar
            if (textDevices.length() > 0) {
                devices = parseJsonArrayDevices(textDevices);
            }

        } catch (JSONException e) {
            // Only text that is not a JSON array lands here; a malformed entry is skipped in
            // parseJsonArrayDevices and the other devices are kept.
            Log.e(TAG, "Error deserializando dispositivos:", e);
        }

        return devices;
    }

    /**
     * Each entry is parsed on its own, so one bad entry is logged and skipped. Example: three
     * entries where the second lacks a name yield a two-device list.
     */
    private List<Device> parseJsonArrayDevices(String textDevices) throws JSONException {

        List<Device> arrayDevices = new ArrayList<>();

        JSONArray jsonArray = new JSONArray(textDevices);

        Log.d(TAG,jsonArray.toString());

        for(int i = 0; i < jsonArray.length(); i++){
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                arrayDevices.add(parseJsonDevice(jsonObject));
            } catch (JSONException e) {
                Log.e(TAG, "Error deserializando dispositivo:", e);
            }
        }

        return arrayDevices;
    }

    private Device parseJsonDevice(JSONObject jsonObject) throws JSONException {

        // Name, manufacturer, type and platform are required. A missing one throws and that entry
        // is skipped.
        Device device = new Device(jsonObject.getString(Devices.NAME.getValue()),
                                    jsonObject.getString(Devices.MANUFACTURER.getValue()),
                                    jsonObject.getString(Devices.TYPE.getValue()),
                                    jsonObject.getString(Devices.PLATFORM.getValue()));
        // isNull is true both for a missing key and for a JSON null, so either case gives a null
        // MAC; uuid and extra below work the same way.
        device.setMac(jsonObject.isNull(Devices.MAC.getValue()) ? null : jsonObject.getString(Devices.MAC.getValue()));
        // The stored platform is only used to build the Device and is then replaced, so every
        // loaded device reports android.
        device.setPlatform("android");
        device.setUuid(jsonObject.isNull(Devices.UUID.getValue()) ? null : jsonObject.getString(Devices.UUID.getValue()));
        device.setExtra(jsonObject.isNull(Devices.EXTRA.getValue()) ? null : jsonObject.getString(Devices.EXTRA.getValue()));

        Log.d(TAG,"Device:" + device);

        return device;
    }

    /**
     * Type is compared with deviceType's value and manufacturer with the argument, both ignoring
     * case. The loop never breaks, so with duplicates the last match in list order wins.
     */
    private Device getDeviceFilteredByTypeAndManufacturer(List<Device> devices, DeviceType deviceType, String manufacturer){

        Device deviceFiltered = null;

        for(Device device: devices){
            if(device.getType().equalsIgnoreCase(deviceType.getValue()) && device.getManufacturer().equalsIgnoreCase(manufacturer)){
                deviceFiltered = device;
            }
        }

        return deviceFiltered;
    }
}
