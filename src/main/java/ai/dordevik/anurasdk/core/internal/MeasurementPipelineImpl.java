/*
 * Builds and runs a camera measurement pipeline in which a video source (a live camera, or a video
 * file once setVideoFilePath is called) feeds a preprocess pipe, the inherited signal analysis
 * pipe, a face tracker pipe, the DFX pipe and a rendering sink. Constructors read per-component
 * configurations from a map keyed by component id, fall back to defaults, and create the DFX
 * factory before the pipes are built. The camera source is only created and the chain linked in
 * prepare, and unprepare undoes the links and drops the source, so the expected order is
 * construct, prepare, measure, unprepare, close. Face tracker, sink and source callbacks move the
 * shared measurementState and forward events to the listener, mostly through mainHandler.
 */
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.camera.CameraAdapter;
import ai.dordevik.anurasdk.config.CameraConfiguration;
import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.config.DfxPipeConfiguration;
import ai.dordevik.anurasdk.config.RenderingVideoSinkConfig;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.DfxPipe;
import ai.dordevik.anurasdk.core.FaceTrackerPipeListener;
import ai.dordevik.anurasdk.core.FileVideoSource;
import ai.dordevik.anurasdk.core.MeasurementPipelineListener;
import ai.dordevik.anurasdk.core.RenderingVideoSink;
import ai.dordevik.anurasdk.core.RenderingVideoSinkListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.VideoPipe;
import ai.dordevik.anurasdk.core.VideoSource;
import ai.dordevik.anurasdk.core.VideoSourceListener;
import ai.dordevik.anurasdk.core.result.ResultParserKt;
import ai.dordevik.anurasdk.core.states.MeasurementState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.error.AnuraRuntimeError;
import ai.dordevik.anurasdk.face.FaceTrackerAdapter;
import ai.dordevik.anurasdk.render.Render;
import ai.dordevik.anurasdk.utils.AnuLogUtil;
import ai.dordevik.anurasdk.utils.DCResult;
import ai.dordevik.anurasdk.utils.PerformanceUtil;
import ai.dordevik.anurasdk.utils.ScreenUtil;
import ai.dordevik.dfx.ConstraintResult;
import ai.dordevik.dfx.DFXFactory;

import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The instance registers itself as the callback target of the face tracker pipe, the rendering
 * sink, the DFX pipe and each camera source it creates, so every callback below lands here.
 */
public class MeasurementPipelineImpl extends MeasurementPipelineBase
        implements FaceTrackerPipeListener, RenderingVideoSinkListener, VideoSourceListener {
    private static final String TAG = "MeasurementPipelineImpl";
    /**
     * Replaced on every prepare; measurement start and stop and the quality metrics callback read
     * it, so they assume prepare has run at least once.
     */
    private CameraAdapter cameraAdapter;
    /**
     * Null before the first prepare and after each unprepare; prepare, unprepare and updateRender
     * treat a non-null value as meaning the pipeline is prepared.
     */
    private VideoSource cameraSource;
    private VideoPipe preprocessPipe;
    private VideoPipe faceTrackerPipe;
    private RenderingVideoSink renderingVideoSink;
    /**
     * Kept after construction so updateRender can build a replacement sink with the same settings.
     */
    private RenderingVideoSinkConfig renderingVideoSinkConfig;
    /**
     * Resolved once in setupCameraConfig; setConfiguration updates it in place, and
     * reCreateCameraSource passes it to each new adapter.
     */
    private CameraConfiguration cameraConfiguration;
    private Uri videoUri;
    /**
     * Only setVideoFilePath sets this, and nothing here clears it, so once set every later prepare
     * builds a file source.
     */
    private boolean isMockVideo = false;
    /**
     * Must exist before initInternal runs, because setupDfxPipe hands it to the DFX pipe.
     */
    private DFXFactory dfxFactory;

    /**
     * Wraps the single camera configuration in a map keyed by its own id; setupCameraConfig looks
     * only under "CameraAdapter", so the configuration is used only when its id matches that key.
     */
    @Deprecated(forRemoval = true, since = "2.4.3")
    public MeasurementPipelineImpl(Core core,
                                   int measurementDuration,
                                   VideoFormat framerateFormat,
                                   String dfxFactoryKey,
                                   Render render,
                                   CameraConfiguration cameraConfiguration,
                                   FaceTrackerAdapter faceTrackerAdapter,
                                   MeasurementPipelineListener listener) {
        super(core, measurementDuration, framerateFormat, listener);
        HashMap<String, Configuration> configurationMap = new HashMap<>();
        configurationMap.put(cameraConfiguration.getId(), cameraConfiguration);
        // The map holds no DfxPipe entry here, so the factory gets a null mode.
        dfxFactory = core.createDFXFactory(dfxFactoryKey, null);
        initInternal(measurementDuration, render, configurationMap, faceTrackerAdapter);
    }

    /**
     * Same as the String-key form, with the factory key given as bytes.
     */
    @Deprecated(forRemoval = true, since = "2.4.3")
    public MeasurementPipelineImpl(Core core,
                                   int measurementDuration,
                                   VideoFormat framerateFormat,
                                   byte[] dfxFactoryKeyByteArray,
                                   Render render,
                                   CameraConfiguration cameraConfiguration,
                                   FaceTrackerAdapter faceTrackerAdapter,
                                   MeasurementPipelineListener listener) {
        super(core, measurementDuration, framerateFormat, listener);
        HashMap<String, Configuration> configurationMap = new HashMap<>();
        configurationMap.put(cameraConfiguration.getId(), cameraConfiguration);
        dfxFactory = core.createDFXFactory(dfxFactoryKeyByteArray, null);
        initInternal(measurementDuration, render, configurationMap, faceTrackerAdapter);
    }

    /**
     * The DFX factory mode comes from the MODE runtime parameter of the "DfxPipe" entry, or null
     * when that entry is absent.
     */
    public MeasurementPipelineImpl(Core core,
                                   int measurementDuration,
                                   VideoFormat framerateFormat,
                                   String dfxFactoryKey,
                                   Render render,
                                   Map<String, Configuration> configurationMap,
                                   FaceTrackerAdapter faceTrackerAdapter,
                                   MeasurementPipelineListener listener) {
        super(core, measurementDuration, framerateFormat, listener);
        dfxFactory = core.createDFXFactory(dfxFactoryKey, getDfxFactoryMode(configurationMap));
        initInternal(measurementDuration, render, configurationMap, faceTrackerAdapter);
    }

    /**
     * Same as the String-key map form, with the factory key given as bytes.
     */
    public MeasurementPipelineImpl(Core core,
                                   int measurementDuration,
                                   VideoFormat framerateFormat,
                                   byte[] dfxFactoryKeyByteArray,
                                   Render render,
                                   Map<String, Configuration> configurationMap,
                                   FaceTrackerAdapter faceTrackerAdapter,
                                   MeasurementPipelineListener listener) {
        super(core, measurementDuration, framerateFormat, listener);
        dfxFactory = core.createDFXFactory(dfxFactoryKeyByteArray, getDfxFactoryMode(configurationMap));
        initInternal(measurementDuration, render, configurationMap, faceTrackerAdapter);
    }

    /**
     * The mock adapter stands in for exposure and ISO calls, and the frames come from videoUri;
     * the codec is switched to MP4 on the same format object the other pipes were created with.
     */
    private void createMockCameraSource() {
        cameraAdapter = CameraAdapter.createMockCameraAdapter(cameraConfiguration);
        format.setCodecFormat(VideoFormat.VideoCodec.MP4);
        cameraSource = FileVideoSource.createFileVideoSource(
                "FileVideoSource",
                core,
                format,
                videoUri);
    }

    /**
     * Returns null when the map has no "DfxPipe" entry; a present entry must be a
     * DfxPipeConfiguration and its MODE value a String, or the casts throw ClassCastException.
     */
    private static String getDfxFactoryMode(Map<String, Configuration> configurationMap) {
        String dfxFactoryMode = null;
        if (configurationMap.get("DfxPipe") != null) {
            DfxPipeConfiguration dfxPipeConfig
                    = (DfxPipeConfiguration) configurationMap.get("DfxPipe");
            dfxFactoryMode = (String) dfxPipeConfig
                    .getRuntimeParameter(DfxPipeConfiguration.RuntimeKey.MODE);
        }
        AnuLogUtil.d(TAG, "dfxFactoryMode: " + dfxFactoryMode);
        return dfxFactoryMode;
    }

    /**
     * Portrait picks the shorter image side and landscape the longer one; for a 1280x720 format
     * that is 720 in portrait and 1280 in landscape.
     */
    private float getHorizontalWidthBasedOnOrientation() {
        int imageWidth = format.getWidth();
        int imageHeight = format.getHeight();
        float horizontalDimension = ScreenUtil.isPortraitOrientation(core.getContext())
                ? Math.min(imageWidth, imageHeight) : Math.max(imageWidth, imageHeight);
        AnuLogUtil.d(TAG, "getHorizontalWidthBasedOnOrientation: " + horizontalDimension + " " +
                "imageWidth: " + imageWidth + " imageHeight: " + imageHeight);
        return horizontalDimension;
    }

    /**
     * Divides the horizontal dimension to give the default maximum; it is smaller than the
     * matching minimum factor, so the maximum distance comes out larger, e.g. 720 / 2.5 = 288 in
     * portrait.
     */
    private float getMaxPupilFactorBasedOnOrientation() {
        float factor = ScreenUtil.isPortraitOrientation(core.getContext()) ? 2.5f : 3.3f;
        AnuLogUtil.d(TAG, "getMaxPupilFactorBasedOnOrientation: " + factor);
        return factor;
    }

    /**
     * Divides the horizontal dimension to give the default minimum, e.g. 720 / 3.2 = 225 in
     * portrait and 1280 / 4.2 ≈ 304.8 in landscape.
     */
    private float getMinPupilFactorBasedOnOrientation() {
        float factor = ScreenUtil.isPortraitOrientation(core.getContext()) ? 3.2f : 4.2f;
        AnuLogUtil.d(TAG, "getMinPupilFactorBasedOnOrientation: " + factor);
        return factor;
    }

    /**
     * Camera configuration is resolved first; the pipes and sink are then created from format, and
     * the DFX pipe comes last because its defaults are derived from format; no camera source
     * exists until prepare.
     */
    private void initInternal(int measurementDuration, Render render, Map<String, Configuration> configurationMap, FaceTrackerAdapter faceTrackerAdapter) {
        updateMeasurementState(MeasurementState.Off);
        setupCameraConfig(configurationMap);
        preprocessPipe = VideoPipe.createPreprocessPipe("PreprocessPipe", core, format);
        faceTrackerPipe = VideoPipe.createFaceTrackerPipe("FaceTrackerPipe", core, format, faceTrackerAdapter, this);
        setupRenderingVideoSink(render, configurationMap);
        setupDfxPipe(measurementDuration, configurationMap);
    }

    /**
     * Picks the error by searching the message for the enum constant names, CAMERA_NOT_SUPPORTED
     * before FACE_TRACKER_ERROR; any other message maps to the generic ERROR.
     */
    private AnuraError mapAnuraRuntimeErrorToAnuraError(AnuraRuntimeError e) {
        AnuLogUtil.e(TAG, e);
        if (e.getMessage().contains(AnuraError.Core.CAMERA_NOT_SUPPORTED.name()))
            return AnuraError.Core.CAMERA_NOT_SUPPORTED;
        else if (e.getMessage().contains(AnuraError.Core.FACE_TRACKER_ERROR.name()))
            return AnuraError.Core.FACE_TRACKER_ERROR;
        else
            return AnuraError.Core.ERROR;
    }

    /**
     * Sets the state to Off before building, then creates a fresh Camera2 adapter and a source
     * that reports to this pipeline.
     */
    private void reCreateCameraSource() {
        updateMeasurementState(MeasurementState.Off);
        cameraAdapter = CameraAdapter.createAndroidCamera2Adapter(cameraConfiguration, core, null);
        cameraSource = VideoSource.createCameraSource("CameraSource", core, format, cameraAdapter, this);
    }

    /**
     * Fills in the minimum and maximum pupil distances only when they are unset or invalid;
     * provided values are kept and just logged.
     */
    private void setDefaultInterPupilDistanceConfigurationIfNeeded(DfxPipeConfiguration dfxPipeConfig) {
        // Min inter pupil distance configuration
        Float minInterPupilDist = dfxPipeConfig.getRuntimeParameterFloat(
                DfxPipeConfiguration.RuntimeKey.MIN_INTER_PUPIL_DIST_PX);
        // Null, zero, negative and exactly 100 all count as unset, so a configured 100 is also
        // replaced by the derived value.
        if (minInterPupilDist == null || minInterPupilDist <= 0 || minInterPupilDist == 100) {
            // Derive the default from the image width and orientation
            float interPupilDist = getHorizontalWidthBasedOnOrientation()
                    / getMinPupilFactorBasedOnOrientation();
            // The derived minimum is floored at 100: a portrait width of 240 gives 240 / 3.2 = 75,
            // raised to 100, while 320 gives exactly 100 and is kept.
            if (interPupilDist < 100) {
                minInterPupilDist = 100f;
                AnuLogUtil.w(TAG, "minInterPupilDist is too small, set to " +
                        "minimum threshold: " + minInterPupilDist);
            } else minInterPupilDist = interPupilDist;
            AnuLogUtil.d(TAG, "set default minInterPupilDist: " + minInterPupilDist);
            dfxPipeConfig.setRuntimeParameter(
                    DfxPipeConfiguration.RuntimeKey.MIN_INTER_PUPIL_DIST_PX,
                    minInterPupilDist);
        } else AnuLogUtil.d(TAG, "use provided minInterPupilDist: " + minInterPupilDist);

        // Max inter pupil distance configuration
        Float maxInterPupilDist = dfxPipeConfig.getRuntimeParameterFloat(
                DfxPipeConfiguration.RuntimeKey.MAX_INTER_PUPIL_DIST_PX);
        // Unlike the minimum, only null or non-positive values are replaced, and the derived
        // maximum has no floor.
        if (maxInterPupilDist == null || maxInterPupilDist <= 0) {
            // Derive the default from the image width and orientation
            maxInterPupilDist = getHorizontalWidthBasedOnOrientation()
                    / getMaxPupilFactorBasedOnOrientation();
            AnuLogUtil.d(TAG, "set default maxInterPupilDist: " + maxInterPupilDist);
            dfxPipeConfig.setRuntimeParameter(
                    DfxPipeConfiguration.RuntimeKey.MAX_INTER_PUPIL_DIST_PX,
                    maxInterPupilDist);
        } else AnuLogUtil.d(TAG, "use provided maxInterPupilDist: " + maxInterPupilDist);
    }

    /**
     * An entry under "CameraAdapter" must be a CameraConfiguration, or the cast throws; otherwise
     * a default configuration is built from the context.
     */
    private void setupCameraConfig(Map<String, Configuration> configurationMap) {
        if (configurationMap.get("CameraAdapter") != null) {
            cameraConfiguration = (CameraConfiguration)
                    configurationMap.get("CameraAdapter");
        } else {
            cameraConfiguration = new CameraConfiguration(core.getContext(), null);
        }
    }

    /**
     * The configuration is serialized to a JSON string when the pipe is created, so later changes
     * reach the pipe only through updateRuntimeConfig.
     */
    private void setupDfxPipe(int measurementDuration,
                              Map<String, Configuration> configurationMap) {
        DfxPipeConfiguration dfxPipeConfig;
        if (configurationMap.get("DfxPipe") != null) {
            dfxPipeConfig = (DfxPipeConfiguration)
                    configurationMap.get("DfxPipe");
        } else {
            dfxPipeConfig = new DfxPipeConfiguration(core.getContext(), null);
        }
        // Runs before serialization so the derived pupil distances are part of the JSON the pipe
        // starts with.
        setDefaultInterPupilDistanceConfigurationIfNeeded(dfxPipeConfig);
        this.dfxPipe = DfxPipe.createDfxPipe(
                "DfxPipe",
                core,
                format,
                dfxFactory,
                dfxPipeConfig.toJSONObject().toString(),
                cloudAnalyzer,
                this);
        // Integer division by 5 with truncation: measurementDuration 30 gives 6 chunks, and 32 also
        // gives 6 (6.4 truncated). The value is set after creation, so updateRuntimeConfig must
        // follow to push it into the pipe.
        this.dfxPipe.getConfiguration().setRuntimeParameter(
                DfxPipeConfiguration.RuntimeKey.TOTAL_NUMBER_CHUNKS,
                (long) (measurementDuration / 5f));
        this.dfxPipe.updateRuntimeConfig();
    }

    /**
     * An entry under "RenderingVideoSink" must be a RenderingVideoSinkConfig; the resolved config
     * is stored for updateRender.
     */
    private void setupRenderingVideoSink(Render render, Map<String, Configuration> configurationMap) {
        if (configurationMap.get("RenderingVideoSink") != null) {
            renderingVideoSinkConfig = (RenderingVideoSinkConfig)
                    configurationMap.get("RenderingVideoSink");
        } else {
            renderingVideoSinkConfig = new RenderingVideoSinkConfig(core.getContext(), null);
        }
        renderingVideoSink = RenderingVideoSink.createRenderingVideoSink(
                "RenderingSink", core, format, render, renderingVideoSinkConfig, this);
    }

    /**
     * The base class closes first, then the source, pipes and sink; clearing mainHandler drops
     * queued listener posts. The first throwable stops the remaining closes and is rethrown
     * unchanged.
     */
    @Override
    public void close() {
        try {
            super.close();
            if (cameraSource != null) {
                cameraSource.close();
            }
            preprocessPipe.close();
            faceTrackerPipe.close();
            renderingVideoSink.close();
            mainHandler.removeCallbacksAndMessages(null);
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void onAnuraApp() {
        // Forwarded directly on the calling thread, with no state change.
        listener.onAnuraMeasurement();
    }

    @Override
    protected void onConstraintGood() {

    }

    @Override
    public void onError(AnuraError.Core error) {
        // Forwarded on the calling thread, unlike the face callbacks that post to mainHandler.
        listener.onMeasurementError(error);
    }

    /**
     * The state check runs when the post executes on the main thread, not when the face was
     * reported.
     */
    @Override
    public void onFaceDetected(List<String> face) {
        mainHandler.post(() -> {
            // Locked and Analyzing ignore the face entirely, including the frame rate report.
            if (measurementState == MeasurementState.Locked || measurementState == MeasurementState.Analyzing) {
                return;
            }
            // Only Idle advances, to Extracting, cancelling the state lock timer and telling the
            // listener a face is present; other states just report the frame rate.
            if (measurementState == MeasurementState.Idle) {
                updateMeasurementState(MeasurementState.Extracting);
                cancelStateLockTimer();
                listener.onMeasurementFaceDetected(true);
            }
            listener.onFaceTrackerFrameRate(PerformanceUtil.INSTANCE.printFpsByFrom("face tracker", 3));
        });
    }

    @Override
    public void onFaceTrackerError(AnuraError error) {
        listener.onMeasurementError(error);
    }

    @Override
    public void onHistogramReceived(float[] histogram, float[] cdf) {
        mainHandler.post(() -> {
            listener.onHistogramReceived(histogram, cdf);
        });
    }

    /**
     * State is read and changed on the calling thread. Locked, Failure, Idle and Analyzing return
     * early without notifying the listener; ReadyToMeasure and Hold drop to Idle; all other
     * states, including Measuring, fall through to the notifications.
     */
    @Override
    public void onNoFaceDetected() {
        if (measurementState == MeasurementState.Locked || measurementState == MeasurementState.Failure) {
            return;
        } else if (measurementState == MeasurementState.Idle || measurementState == MeasurementState.Analyzing) {
            // If measurement state is Idle or Analyzing
            // do nothing when no face is detected
            return;
        } else if (measurementState == MeasurementState.ReadyToMeasure || measurementState == MeasurementState.Hold) {
            // If measurement states is ReadyToMeasure or Hold
            // Switch to IDLE when no face is detected
            AnuLogUtil.w(TAG, "Update state to IDLE because No face detected " +
                    "and measuring state is " + measurementState.name());
            updateMeasurementState(MeasurementState.Idle);
        }
        // Captured before posting so the listener sees the state at detection time;
        // stopMeasurement below may change measurementState before the post runs.
        final MeasurementState measurementStateDeepCopy = measurementState;
        mainHandler.post(() -> {
            HashMap<String, ConstraintResult.ConstraintStatus> constraintMap = new HashMap<>();
            // A single "FaceNone" constraint with status Error is reported; the first argument is
            // true only when a measurement was running.
            constraintMap.put("FaceNone", ConstraintResult.ConstraintStatus.Error);
            listener.onMeasurementConstraint(measurementStateDeepCopy == MeasurementState.Measuring,
                    ConstraintResult.ConstraintStatus.Error, constraintMap);
            listener.onMeasurementFaceDetected(false);
        });
        // An active measurement is stopped because the face was lost.
        if (measurementState == MeasurementState.Measuring) {
            stopMeasurement();
        }
        // Reported on the calling thread, unlike the posted constraint callbacks above.
        listener.onFaceTrackerFrameRate(PerformanceUtil.INSTANCE.printFpsByFrom("face tracker", 3));
    }

    @Override
    public void onQualityMetrics(int lightScore, List<Float> signal, DCResult dc) {
        // Camera values are read on the main thread when the post runs; with no ISO range the
        // current ISO doubles as the upper bound.
        mainHandler.post(() -> {
            int currentIso = cameraAdapter.getISO();
            listener.onMeasurementLightParam(dc,
                    currentIso,
                    cameraAdapter.getISORange() != null ? cameraAdapter.getISORange().getUpper() : currentIso,
                    cameraAdapter.getExposureDuration(),
                    cameraAdapter.getAECompensation(),
                    lightScore);
        });
    }

    /**
     * Without force, an existing camera source is kept and nothing is reconnected. With force, an
     * existing one is unprepared first. The connection chain runs camera, preprocess, signal
     * analysis, face tracker, DFX, rendering sink, and the first failed link returns ERROR.
     */
    @Override
    public AnuraError prepare(boolean force) {
        // Without force, any existing camera source means already prepared, so nothing is rebuilt.
        if (!force && cameraSource != null) return AnuraError.Core.OK;
        // A forced re-prepare tears down the old chain first; if that fails the old chain stays as
        // it is.
        if (cameraSource != null && unprepare() != AnuraError.Core.OK) return AnuraError.Core.ERROR;
        // Which source is built depends on whether setVideoFilePath was called earlier.
        if (isMockVideo) createMockCameraSource();
        else reCreateCameraSource();
        if (cameraSource.connect(preprocessPipe) != AnuraError.Core.OK)
            return AnuraError.Core.ERROR;
        if (preprocessPipe.connect(signalAnalysisPipe) != AnuraError.Core.OK)
            return AnuraError.Core.ERROR;
        if (signalAnalysisPipe.connect(faceTrackerPipe) != AnuraError.Core.OK)
            return AnuraError.Core.ERROR;
        if (faceTrackerPipe.connect(dfxPipe) != AnuraError.Core.OK)
            return AnuraError.Core.ERROR;
        if (dfxPipe.connect(renderingVideoSink) != AnuraError.Core.OK)
            return AnuraError.Core.ERROR;
        // State becomes Idle once all links succeed, before the sink starts.
        updateMeasurementState(MeasurementState.Idle);
        try {
            return renderingVideoSink.start();
        } catch (AnuraRuntimeError e) {
            unprepare();
            // A runtime failure at start undoes the chain, and its message is mapped to a specific
            // error code.
            return mapAnuraRuntimeErrorToAnuraError(e);
        }
    }

    /**
     * Ids are compared case-insensitively; ids other than these two are ignored.
     */
    @Override
    public void setConfiguration(Configuration configuration) {
        if (configuration.getId().equalsIgnoreCase(
                "CameraAdapter")) {
            // Applied to the stored camera configuration, which each adapter built by prepare
            // receives.
            cameraConfiguration.updateConfiguration(configuration);
        }
        if (configuration.getId().equalsIgnoreCase(
                "DfxPipe")) {
            // DFX changes are merged and then pushed into the running pipe at once.
            dfxPipe.getConfiguration().updateConfiguration(configuration);
            dfxPipe.updateRuntimeConfig();
        }
    }

    @Override
    public void setListener(MeasurementPipelineListener listener) {
        this.listener = listener;
    }

    /**
     * Only records the file; it takes effect at the next prepare that builds a source, so an
     * already prepared pipeline needs prepare(true).
     */
    @Override
    public void setVideoFilePath(Uri videoUri) {
        isMockVideo = true;
        this.videoUri = videoUri;
    }

    @Override
    public boolean shouldCancelMeasurement(double contactQualityScore, int lateChunkLowSNRCount) {
        // Delegates using the inherited chunk and measurement durations.
        return ResultParserKt.shouldCancelMeasurement(contactQualityScore, lateChunkLowSNRCount,
                this.chunkDuration, this.measurementDuration);
    }

    /**
     * Exposure, focus and white balance are locked before the base class starts measuring, so they
     * stay fixed for the whole measurement.
     */
    @Override
    protected void startMeasurementInternal() {
        cameraAdapter.lockExposure(true);
        cameraAdapter.lockFocus(true);
        cameraAdapter.lockWhiteBalance(true);
        super.startMeasurementInternal();
    }

    /**
     * Camera locks are released and ISO and exposure reset before the base class finishes; the
     * late-chunk low-SNR counter is zeroed so the next measurement counts from scratch.
     */
    @Override
    protected void stopMeasurementInternal(long measurementStartTimestampMs, boolean isSuccess) {
        cameraAdapter.lockWhiteBalance(false);
        cameraAdapter.lockExposure(false);
        cameraAdapter.lockFocus(false);
        cameraAdapter.resetISOAndExposureDuration();
        ResultParserKt.setLateChunkLowSNRCount(0);
        super.stopMeasurementInternal(measurementStartTimestampMs, isSuccess);
    }

    @Override
    public AnuraError unprepare() {
        // The sink stops first, then links are removed from the source outward; the first failure
        // returns ERROR with the later links still connected and cameraSource still set.
        if (renderingVideoSink.stop() != AnuraError.Core.OK)
            return AnuraError.Core.ERROR;
        // Without a camera source this link is skipped, but the other links are still
        // disconnected.
        if (cameraSource != null && cameraSource.disconnect(preprocessPipe) != AnuraError.Core.OK)
            return AnuraError.Core.ERROR;
        if (preprocessPipe.disconnect(signalAnalysisPipe) != AnuraError.Core.OK)
            return AnuraError.Core.ERROR;
        if (signalAnalysisPipe.disconnect(faceTrackerPipe) != AnuraError.Core.OK)
            return AnuraError.Core.ERROR;
        if (faceTrackerPipe.disconnect(dfxPipe) != AnuraError.Core.OK)
            return AnuraError.Core.ERROR;
        if (dfxPipe.disconnect(renderingVideoSink) != AnuraError.Core.OK)
            return AnuraError.Core.ERROR;
        // The camera source is closed and dropped, so the next prepare builds a new one.
        this.updateMeasurementState(MeasurementState.Off);
        try {
            if (cameraSource != null) {
                cameraSource.close();
            }
        } catch (Exception e) {
            // A close failure is only logged; the source reference is still cleared below.
            AnuLogUtil.e(TAG, "Camera source: " + cameraSource.getName() + " can NOT be closed: " + e.getMessage());
        }
        cameraSource = null;
        return AnuraError.Core.OK;
    }

    /**
     * A failure closing the old sink is logged and ignored. The new sink reuses the stored sink
     * configuration. A prepared pipeline is unprepared first and prepared again with the new sink.
     */
    @Override
    public void updateRender(Render render) {
        // True only when a camera source existed and unprepare succeeded; if unprepare fails, the
        // sink is still replaced but prepare is not run again.
        boolean prepared = cameraSource != null && unprepare() == AnuraError.Core.OK;
        try {
            renderingVideoSink.close();
        } catch (Exception e) {
            AnuLogUtil.d(TAG, "Closes rendering video sink on error");
        }
        renderingVideoSink = RenderingVideoSink.createRenderingVideoSink(
                "RenderingSink", core, format, render, renderingVideoSinkConfig, this);
        // A forced prepare rebuilds the camera source and links the new sink into the chain.
        if (prepared) prepare(true);
    }

    // Rethrows checked exceptions from close() without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing at run time and the original throwable is thrown
        // as it is; at the call site T is inferred as RuntimeException, so no throws clause is
        // needed.
        throw (T) thrown;
    }
}
