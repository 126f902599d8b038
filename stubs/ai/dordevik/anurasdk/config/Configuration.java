// Stand-in for the Anura SDK's configuration base (vendor SDK, not served): named runtime parameters, kept as JSON.
package ai.dordevik.anurasdk.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public abstract class Configuration {
    protected final Context context;
    private final String id;
    private final JSONObject parameters;

    protected Configuration(Context context, String id, String json) {
        this.context = context;
        this.id = id;
        JSONObject parsed;
        try {
            parsed = json == null ? new JSONObject() : new JSONObject(json);
        } catch (JSONException e) {
            parsed = new JSONObject();
        }
        this.parameters = parsed;
    }

    public String getId() {
        return id;
    }

    public void setRuntimeParameter(Enum<?> key, Object value) {
        try {
            parameters.put(key.name(), value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Object getRuntimeParameter(Enum<?> key) {
        return parameters.opt(key.name());
    }

    public Integer getRuntimeParameterInt(Enum<?> key, int defaultValue) {
        Object value = getRuntimeParameter(key);
        return value instanceof Number ? ((Number) value).intValue() : defaultValue;
    }

    public Float getRuntimeParameterFloat(Enum<?> key) {
        Object value = getRuntimeParameter(key);
        return value instanceof Number ? ((Number) value).floatValue() : null;
    }

    public Float getRuntimeParameterFloat(Enum<?> key, float defaultValue) {
        Float value = getRuntimeParameterFloat(key);
        return value == null ? defaultValue : value;
    }

    public boolean getRuntimeParameterBoolean(Enum<?> key) {
        Object value = getRuntimeParameter(key);
        return Boolean.TRUE.equals(value) || "true".equals(value);
    }

    /** Copies every parameter of the other configuration into this one. */
    public void updateConfiguration(Configuration other) {
        for (Iterator<String> keys = other.parameters.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                parameters.put(key, other.parameters.get(key));
            } catch (JSONException ignored) {
            }
        }
    }

    public JSONObject toJSONObject() {
        return parameters;
    }
}
