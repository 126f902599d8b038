// Stand-in for the Samsung Health data SDK's record (see HealthDataStore): one supplied JSON record.
package com.samsung.android.sdk.healthdata;

import org.json.JSONObject;

import java.util.Base64;

public class HealthData {
    final JSONObject values;

    HealthData(JSONObject values) {
        this.values = values;
    }

    public String getString(String key) {
        return values.isNull(key) ? null : String.valueOf(values.opt(key));
    }

    public float getFloat(String key) {
        return (float) values.optDouble(key, 0);
    }

    public long getLong(String key) {
        return values.optLong(key, 0);
    }

    public int getInt(String key) {
        return values.optInt(key, 0);
    }

    /** Supplied as Base64 text. */
    public byte[] getBlob(String key) {
        return values.isNull(key) ? null : Base64.getDecoder().decode(values.optString(key));
    }
}
