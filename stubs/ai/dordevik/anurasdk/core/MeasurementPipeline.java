// Stand-in for the Anura SDK's measurement pipeline interface (vendor SDK, not served); its factory builds the
// project's own MeasurementPipelineImpl.
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.config.Configuration;
import ai.dordevik.anurasdk.core.entity.MeasurementQuestionnaire;
import ai.dordevik.anurasdk.core.internal.MeasurementPipelineImpl;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.face.FaceTrackerAdapter;
import ai.dordevik.anurasdk.render.Render;

import android.net.Uri;

import java.util.Map;

public interface MeasurementPipeline {

    static MeasurementPipeline createMeasurementPipeline(Core core, int measurementDuration, VideoFormat format, byte[] study,
                                                         Render render, Map<String, Configuration> configurations,
                                                         FaceTrackerAdapter faceTrackerAdapter, MeasurementPipelineListener listener) {
        return new MeasurementPipelineImpl(core, measurementDuration, format, study, render, configurations, faceTrackerAdapter, listener);
    }

    AnuraError prepare();

    AnuraError prepare(boolean force);

    AnuraError unprepare();

    void close();

    void setListener(MeasurementPipelineListener listener);

    AnuraError startMeasurement(MeasurementQuestionnaire questionnaire, String studyId, String partnerId);

    AnuraError stopMeasurement();

    boolean shouldCancelMeasurement(double snr, int chunkOrder);

    void setScreenSize(int width, int height, int oldWidth, int oldHeight);

    void setConfiguration(Configuration configuration);

    void setVideoFilePath(Uri videoUri);

    void updateRender(Render render);
}
