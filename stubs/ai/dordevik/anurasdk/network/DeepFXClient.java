// Stand-in for the Anura SDK's cloud analysis client (the DeepAffex cloud, not served). A chunk is answered with
// the results a run has handed in through setMeasurementResults, the one way for a run to deliver what the cloud
// would; with none handed in the cloud can't be reached and each chunk fails with DFX_DISCONNECTED_ERROR.
package ai.dordevik.anurasdk.network;

import ai.dordevik.anurasdk.core.result.MeasurementResults;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.DFXFactory;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class DeepFXClient {

    public interface Callback {
        void onResult(ChunkPayload chunk, MeasurementResults results);

        void onError(AnuraError error);
    }

    private static final DeepFXClient INSTANCE = new DeepFXClient();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String token;
    private Map<String, Double> results;

    public static DeepFXClient getInstance() {
        return INSTANCE;
    }

    public void setTokenAuthorisation(String token) {
        this.token = token;
    }

    /** The values (by SDK key, e.g. "HR_BPM", "SNR") the cloud gives each chunk from now on; null for none. */
    public void setMeasurementResults(Map<String, Double> results) {
        this.results = results == null ? null : new HashMap<>(results);
    }

    /**
     * In this stub no chunk leaves the device; the SDK's client sends each chunk to the cloud for
     * analysis.
     */
    public void analyze(DFXFactory study, ChunkPayload chunk, Callback callback) {
        final Map<String, Double> answer = results;
        handler.post(() -> {
            if (answer == null) {
                callback.onError(AnuraError.Network.DFX_DISCONNECTED_ERROR);
            } else {
                callback.onResult(chunk, new MeasurementResults(answer, chunk.getChunkOrder()));
            }
        });
    }
}
