// Stand-in for the Anura SDK's rendering sink listener (vendor SDK, not served).
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.utils.DCResult;

import java.util.List;

public interface RenderingVideoSinkListener {
    void onHistogramReceived(float[] histogram, float[] cdf);

    /** lightScore: 0 (no well-lit pixels) to 5 (all well lit); signal: the frame's mean R, G, B. */
    void onQualityMetrics(int lightScore, List<Float> signal, DCResult dc);

    void onAnuraApp();
}
