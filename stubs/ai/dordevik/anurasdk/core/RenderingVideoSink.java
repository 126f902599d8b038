// Stand-in for the Anura SDK's rendering sink (vendor SDK with a GL renderer, not served): the end of the frame
// chain. It hands each frame to the renderer and once a second reports the frame's lighting (and, when
// UPDATE_HISTOGRAM is "true", its brightness histogram).
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.config.RenderingVideoSinkConfig;
import ai.dordevik.anurasdk.render.Render;
import ai.dordevik.anurasdk.utils.DCResult;

import java.util.Arrays;

public class RenderingVideoSink extends VideoPipe {
    private static final int SAMPLE_STEP = 64;
    private static final int BINS = 32;
    private final Render render;
    private final RenderingVideoSinkConfig config;
    private final RenderingVideoSinkListener listener;
    private int frames;

    private RenderingVideoSink(String name, Core core, VideoFormat format, Render render,
                               RenderingVideoSinkConfig config, RenderingVideoSinkListener listener) {
        super(name, core, format);
        this.render = render;
        this.config = config;
        this.listener = listener;
    }

    public static RenderingVideoSink createRenderingVideoSink(String name, Core core, VideoFormat format, Render render,
                                                              RenderingVideoSinkConfig config, RenderingVideoSinkListener listener) {
        return new RenderingVideoSink(name, core, format, render, config, listener);
    }

    @Override
    protected AnuraVideoFrame process(AnuraVideoFrame frame) {
        render.onFrame(frame);
        if (frames++ % Math.max(1, format.getFrameRate()) != 0) {
            return null;
        }
        byte[] px = frame.getPixelData();
        float[] sum = new float[3];
        float[] histogram = new float[BINS];
        int samples = 0;
        int good = 0;
        for (int i = 0; i + 3 < px.length; i += 4 * SAMPLE_STEP) {
            int r = px[i] & 0xff, g = px[i + 1] & 0xff, b = px[i + 2] & 0xff;
            int luma = (r + g + b) / 3;
            sum[0] += r;
            sum[1] += g;
            sum[2] += b;
            histogram[luma * BINS / 256]++;
            samples++;
            if (luma >= 40 && luma <= 220) {
                good++;
            }
        }
        if (samples == 0) {
            return null;
        }
        DCResult dc = new DCResult(sum[0] / samples, sum[1] / samples, sum[2] / samples);
        listener.onQualityMetrics(Math.round(5f * good / samples), Arrays.asList(dc.getRed(), dc.getGreen(), dc.getBlue()), dc);
        if (config.getRuntimeParameterBoolean(RenderingVideoSinkConfig.RuntimeKey.UPDATE_HISTOGRAM)) {
            float[] cdf = new float[BINS];
            float total = 0;
            for (int i = 0; i < BINS; i++) {
                histogram[i] /= samples;
                total += histogram[i];
                cdf[i] = total;
            }
            listener.onHistogramReceived(histogram, cdf);
        }
        return null;
    }
}
