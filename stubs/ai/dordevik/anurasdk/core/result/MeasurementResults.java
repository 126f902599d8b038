// Stand-in for the Anura SDK's measurement results (vendor SDK, not served): the values the cloud gave a chunk.
package ai.dordevik.anurasdk.core.result;

import java.util.HashMap;
import java.util.Map;

public class MeasurementResults {
    private final Map<String, Double> values;
    private final int chunkOrder;

    public MeasurementResults(Map<String, Double> values, int chunkOrder) {
        this.values = new HashMap<>(values);
        this.chunkOrder = chunkOrder;
    }

    /** The value under the SDK's key (e.g. "HR_BPM"), NaN when the cloud gave none. */
    public double result(String key) {
        Double value = values.get(key);
        return value == null ? Double.NaN : value;
    }

    public double getSnr() {
        return result("SNR");
    }

    public double getHeartRate() {
        return result("HR_BPM");
    }

    public int getChunkOrder() {
        return chunkOrder;
    }
}
