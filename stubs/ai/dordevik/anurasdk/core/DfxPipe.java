// Stand-in for the Anura SDK's DFX pipe (the native DFX engine, not served): checks the tracked face against the
// configured distance and centring constraints, and while collecting cuts the frames into chunks of
// DURATION_PER_CHUNK seconds, TOTAL_NUMBER_CHUNKS of them, and sends each to the cloud analyzer.
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.config.DfxPipeConfiguration;
import ai.dordevik.anurasdk.core.result.MeasurementResults;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.network.DeepFXClient;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.ConstraintResult.ConstraintStatus;
import ai.dordevik.dfx.DFXFactory;
import ai.dordevik.dfx.Face;
import ai.dordevik.dfx.PosePoint;

import java.util.HashMap;
import java.util.Map;

public class DfxPipe extends VideoPipe {
    private final DFXFactory factory;
    private final DfxPipeConfiguration configuration;
    private final DeepFXClient cloud;
    private final DfxPipeListener listener;
    private int totalChunks;
    private long chunkMs;
    private boolean collecting;
    private int chunkOrder;
    private long measureStart;
    private long chunkStart;
    private int framesInChunk;

    private DfxPipe(String name, Core core, VideoFormat format, DFXFactory factory, String configJson,
                    DeepFXClient cloud, DfxPipeListener listener) {
        super(name, core, format);
        this.factory = factory;
        this.configuration = new DfxPipeConfiguration(core.getContext(), configJson);
        this.cloud = cloud;
        this.listener = listener;
        updateRuntimeConfig();
    }

    public static DfxPipe createDfxPipe(String name, Core core, VideoFormat format, DFXFactory factory, String configJson,
                                        DeepFXClient cloudAnalyzer, DfxPipeListener listener) {
        return new DfxPipe(name, core, format, factory, configJson, cloudAnalyzer, listener);
    }

    public DfxPipeConfiguration getConfiguration() {
        return configuration;
    }

    public void updateRuntimeConfig() {
        totalChunks = configuration.getRuntimeParameterInt(DfxPipeConfiguration.RuntimeKey.TOTAL_NUMBER_CHUNKS, 6);
        chunkMs = (long) (configuration.getRuntimeParameterFloat(DfxPipeConfiguration.RuntimeKey.DURATION_PER_CHUNK, 5f) * 1000);
    }

    public void startCollecting() {
        collecting = true;
        chunkOrder = 0;
        chunkStart = -1;
        framesInChunk = 0;
    }

    public void stopCollecting() {
        collecting = false;
    }

    @Override
    protected AnuraVideoFrame process(AnuraVideoFrame frame) {
        Face face = null;
        for (Face f : frame.getFaces().values()) {
            if (f.poseValid) {
                face = f;
            }
        }
        if (face == null) {
            return frame;
        }
        Map<String, ConstraintStatus> failed = checkConstraints(face);
        listener.onConstraintResult(failed.isEmpty() ? ConstraintStatus.Good : ConstraintStatus.Error, failed);
        if (collecting) {
            collect(frame.getTimestampMs());
        }
        return frame;
    }

    private Map<String, ConstraintStatus> checkConstraints(Face face) {
        Map<String, ConstraintStatus> failed = new HashMap<>();
        PosePoint left = face.posePoints.get("3.5");
        PosePoint right = face.posePoints.get("3.6");
        if (left != null && right != null) {
            double pupils = Math.hypot(left.point.x - right.point.x, left.point.y - right.point.y);
            Float min = configuration.getRuntimeParameterFloat(DfxPipeConfiguration.RuntimeKey.MIN_INTER_PUPIL_DIST_PX);
            Float max = configuration.getRuntimeParameterFloat(DfxPipeConfiguration.RuntimeKey.MAX_INTER_PUPIL_DIST_PX);
            if (configuration.getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_DISTANCE) && min != null && pupils < min) {
                failed.put("FaceFar", ConstraintStatus.Error);
            }
            if (configuration.getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_MAX_FACE_DISTANCE) && max != null && pupils > max) {
                failed.put("FaceNear", ConstraintStatus.Error);
            }
        }
        if (configuration.getRuntimeParameterBoolean(DfxPipeConfiguration.RuntimeKey.CHECK_FACE_CENTERED)) {
            double cx = face.faceRect.x + face.faceRect.width / 2.0;
            double cy = face.faceRect.y + face.faceRect.height / 2.0;
            if (Math.abs(cx - format.getWidth() / 2.0) > format.getWidth() / 4.0
                    || Math.abs(cy - format.getHeight() / 2.0) > format.getHeight() / 4.0) {
                failed.put("FaceOfftarget", ConstraintStatus.Error);
            }
        }
        return failed;
    }

    private void collect(long timestampMs) {
        if (chunkStart < 0) {
            chunkStart = timestampMs;
            measureStart = timestampMs;
        }
        framesInChunk++;
        listener.onMeasurementProgress(100f * (timestampMs - measureStart) / (totalChunks * chunkMs));
        if (timestampMs - chunkStart < chunkMs) {
            return;
        }
        boolean last = chunkOrder >= totalChunks - 1;
        ChunkPayload chunk = new ChunkPayload(chunkOrder++, last, chunkStart, timestampMs, framesInChunk);
        chunkStart = timestampMs;
        framesInChunk = 0;
        collecting = !last;
        listener.onChunkSent(chunk);
        cloud.analyze(factory, chunk, new DeepFXClient.Callback() {
            @Override
            public void onResult(ChunkPayload payload, MeasurementResults results) {
                listener.onChunkResult(payload, results);
            }

            @Override
            public void onError(AnuraError error) {
                listener.onChunkError(error);
            }
        });
    }
}
