// Stand-in for the Anura SDK's measurement pipeline base (vendor SDK, not served): the measurement's states.
// Off until prepared, then Idle; a face moves it to Extracting, good constraints to Hold and, after HOLD_MS of
// them, to ReadyToMeasure; startMeasurement moves it to Measuring, the last chunk sent to Analyzing and its
// result to Complete. A stopped measurement is a Failure until LOCK_MS later, then Idle again.
package ai.dordevik.anurasdk.core.internal;

import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.DfxPipe;
import ai.dordevik.anurasdk.core.DfxPipeListener;
import ai.dordevik.anurasdk.core.MeasurementPipeline;
import ai.dordevik.anurasdk.core.MeasurementPipelineListener;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.core.VideoPipe;
import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire;
import ai.dordevik.anurasdk.core.result.MeasurementResults;
import ai.dordevik.anurasdk.core.states.MeasurementState;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.network.DeepFXClient;
import ai.dordevik.dfx.ChunkPayload;
import ai.dordevik.dfx.ConstraintResult;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.MutableLiveData;

import java.util.Map;

public abstract class MeasurementPipelineBase implements MeasurementPipeline, DfxPipeListener {
    static final long HOLD_MS = 1000;
    static final long LOCK_MS = 2000;

    protected final Core core;
    protected final VideoFormat format;
    protected final int measurementDuration;
    protected final int chunkDuration = 5;
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    protected final DeepFXClient cloudAnalyzer = DeepFXClient.getInstance();
    protected final VideoPipe signalAnalysisPipe;
    protected MeasurementPipelineListener listener;
    protected MeasurementState measurementState = MeasurementState.Off;
    protected DfxPipe dfxPipe;
    private final MutableLiveData<MeasurementState> stateLiveData = new MutableLiveData<>(MeasurementState.Off);
    private final Runnable unlock = () -> {
        if (measurementState == MeasurementState.Failure) {
            updateMeasurementState(MeasurementState.Idle);
        }
    };
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            mainHandler.post(() -> listener.onNetworkChange(true));
        }

        @Override
        public void onLost(Network network) {
            mainHandler.post(() -> listener.onNetworkChange(false));
        }
    };
    private long holdSince;
    private long measurementStartTimestampMs;

    protected MeasurementPipelineBase(Core core, int measurementDuration, VideoFormat format, MeasurementPipelineListener listener) {
        this.core = core;
        this.measurementDuration = measurementDuration;
        this.format = format;
        this.listener = listener;
        this.signalAnalysisPipe = VideoPipe.createPreprocessPipe("SignalAnalysisPipe", core, format);
        listener.onMeasurementStateLiveData(stateLiveData);
        ConnectivityManager connectivity = (ConnectivityManager) core.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            connectivity.registerDefaultNetworkCallback(networkCallback);
        }
    }

    protected abstract void onConstraintGood();

    protected void updateMeasurementState(MeasurementState state) {
        measurementState = state;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            stateLiveData.setValue(state);
        } else {
            stateLiveData.postValue(state);
        }
    }

    protected void cancelStateLockTimer() {
        mainHandler.removeCallbacks(unlock);
    }

    @Override
    public AnuraError prepare() {
        return prepare(false);
    }

    @Override
    public AnuraError startMeasurement(MeasurementQuestionnaire questionnaire, String studyId, String partnerId) {
        if (measurementState != MeasurementState.ReadyToMeasure) {
            return AnuraError.Core.ERROR;
        }
        startMeasurementInternal();
        return AnuraError.Core.OK;
    }

    protected void startMeasurementInternal() {
        measurementStartTimestampMs = SystemClock.uptimeMillis();
        dfxPipe.startCollecting();
        updateMeasurementState(MeasurementState.Measuring);
    }

    /** Stops a running measurement as a failure; with none running there is nothing to stop. Either way OK. */
    @Override
    public AnuraError stopMeasurement() {
        if (measurementState == MeasurementState.Measuring || measurementState == MeasurementState.Analyzing) {
            stopMeasurementInternal(measurementStartTimestampMs, false);
        }
        return AnuraError.Core.OK;
    }

    protected void stopMeasurementInternal(long measurementStartTimestampMs, boolean isSuccess) {
        dfxPipe.stopCollecting();
        if (!isSuccess) {
            updateMeasurementState(MeasurementState.Failure);
            mainHandler.postDelayed(unlock, LOCK_MS);
        }
    }

    @Override
    public void setScreenSize(int width, int height, int oldWidth, int oldHeight) {
    }

    @Override
    public void close() {
        cancelStateLockTimer();
        ConnectivityManager connectivity = (ConnectivityManager) core.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            connectivity.unregisterNetworkCallback(networkCallback);
        }
        dfxPipe.close();
        signalAnalysisPipe.close();
    }

    @Override
    public void onConstraintResult(ConstraintResult.ConstraintStatus status, Map<String, ConstraintResult.ConstraintStatus> constraints) {
        if (status == ConstraintResult.ConstraintStatus.Good) {
            if (measurementState == MeasurementState.Extracting) {
                holdSince = SystemClock.uptimeMillis();
                updateMeasurementState(MeasurementState.Hold);
            } else if (measurementState == MeasurementState.Hold && SystemClock.uptimeMillis() - holdSince >= HOLD_MS) {
                updateMeasurementState(MeasurementState.ReadyToMeasure);
            }
            onConstraintGood();
            return;
        }
        final boolean measuring = measurementState == MeasurementState.Measuring;
        mainHandler.post(() -> listener.onMeasurementConstraint(measuring, status, constraints));
        if (measurementState == MeasurementState.Hold || measurementState == MeasurementState.ReadyToMeasure) {
            updateMeasurementState(MeasurementState.Extracting);
        } else if (measuring && status == ConstraintResult.ConstraintStatus.Error) {
            stopMeasurement();
        }
    }

    @Override
    public void onMeasurementProgress(float percent) {
        listener.onMeasurementProgress(percent, 100f);
    }

    @Override
    public void onChunkSent(ChunkPayload chunk) {
        if (chunk.isLastChunk()) {
            updateMeasurementState(MeasurementState.Analyzing);
        }
    }

    @Override
    public void onChunkResult(ChunkPayload chunk, MeasurementResults results) {
        if (measurementState != MeasurementState.Measuring && measurementState != MeasurementState.Analyzing) {
            return;
        }
        if (!chunk.isLastChunk()) {
            listener.onMeasurementPartialResult(chunk, results);
            return;
        }
        stopMeasurementInternal(measurementStartTimestampMs, true);
        listener.onMeasurementDone(chunk, results);
        updateMeasurementState(MeasurementState.Complete);
    }

    @Override
    public void onChunkError(AnuraError error) {
        if (measurementState == MeasurementState.Measuring || measurementState == MeasurementState.Analyzing) {
            listener.onMeasurementError(error);
            stopMeasurement();
        }
    }
}
