// Stand-in for the Anura SDK's measurement pipeline listener (vendor SDK, not served).
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.result.MeasurementResults;
import ai.dordevik.anurasdk.core.states.MeasurementState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.utils.DCResult;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.ConstraintResult;

import androidx.lifecycle.LiveData;

import java.util.Map;

public interface MeasurementPipelineListener {
    void onMeasurementStateLiveData(LiveData<MeasurementState> liveData);

    void onNetworkChange(boolean isConnected);

    void onHistogramReceived(float[] histogram, float[] cdf);

    void onMeasurementLightParam(DCResult dc, int iso, int maxIso, long exposureDuration, int aeCompensation, float lightScore);

    void onMeasurementConstraint(boolean isMeasuring, ConstraintResult.ConstraintStatus status,
                                 Map<String, ConstraintResult.ConstraintStatus> constraints);

    void onMeasurementPartialResult(ChunkPayload chunkPayload, MeasurementResults results);

    void onMeasurementDone(ChunkPayload chunkPayload, MeasurementResults results);

    void onMeasurementError(AnuraError error);

    void onMeasurementProgress(float progress, float total);

    default void onMeasurementFaceDetected(boolean detected) {
    }

    default void onFaceTrackerFrameRate(float fps) {
    }

    default void onAnuraMeasurement() {
    }
}
