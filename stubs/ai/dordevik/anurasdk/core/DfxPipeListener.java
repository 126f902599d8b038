// Stand-in for the Anura SDK's DFX pipe listener (vendor SDK, not served).
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.core.result.MeasurementResults;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.ConstraintResult;

import java.util.Map;

public interface DfxPipeListener {
    void onConstraintResult(ConstraintResult.ConstraintStatus status, Map<String, ConstraintResult.ConstraintStatus> constraints);

    void onMeasurementProgress(float percent);

    void onChunkSent(ChunkPayload chunk);

    void onChunkResult(ChunkPayload chunk, MeasurementResults results);

    void onChunkError(AnuraError error);
}
