// Stand-in for the Anura SDK's Camera2 adapter (a device, not served): once started it delivers plain mid-grey
// RGBA frames of the opened format at its frame rate on the main looper; exposure and focus are plain values.
package ai.dordevik.anurasdk.camera.internal;

import ai.dordevik.anurasdk.camera.CameraAdapter;
import ai.dordevik.anurasdk.camera.CameraAdapterEnhancement;
import ai.dordevik.anurasdk.camera.CameraAdapterListener;
import ai.dordevik.anurasdk.camera.OnYuvAvailableListener;
import ai.dordevik.anurasdk.config.CameraConfiguration;
import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.error.AnuraError;

import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.view.Surface;

import java.util.Arrays;

public class Camera2Adapter implements CameraAdapter {
    private static final int DEFAULT_ISO = 100;
    private static final long DEFAULT_EXPOSURE_NS = 16_000_000L;

    private final CameraConfiguration configuration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VideoFormat format;
    private CameraAdapterListener listener;
    private byte[] pixels;
    private int state = IDLE_STATE;
    private int iso = DEFAULT_ISO;
    private long exposureDuration = DEFAULT_EXPOSURE_NS;
    private int aeCompensation = 0;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (state != PREVIEWING_STATE) {
                return;
            }
            listener.onFrameAvailable(new AnuraVideoFrame(format, pixels, SystemClock.uptimeMillis()));
            handler.postDelayed(this, 1000L / Math.max(1, format.getFrameRate()));
        }
    };

    public Camera2Adapter(String lensFacingName, Core core, Surface videoSurface, Handler cameraThreadHandler) {
        this(new CameraConfiguration(core == null ? null : core.getContext(), null), core, videoSurface);
    }

    public Camera2Adapter(CameraConfiguration cameraConfiguration, Core core, Surface videoSurface) {
        this.configuration = cameraConfiguration;
    }

    @Override
    public void setOnYuvAvailableListener(OnYuvAvailableListener onYuvAvailableListener) {
    }

    @Override
    public AnuraError open(VideoFormat videoFormat, CameraAdapterListener cameraAdapterListener) {
        format = videoFormat;
        listener = cameraAdapterListener;
        pixels = new byte[videoFormat.getWidth() * videoFormat.getHeight() * 4];
        Arrays.fill(pixels, (byte) 0x80);
        state = OPENED_STATE;
        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError start() {
        if (state != OPENED_STATE && state != PREVIEWING_STOPPED) {
            return AnuraError.Core.ERROR;
        }
        state = PREVIEWING_STATE;
        handler.post(frame);
        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError stop() {
        handler.removeCallbacks(frame);
        if (state == PREVIEWING_STATE) {
            state = PREVIEWING_STOPPED;
        }
        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError close() {
        stop();
        state = CLOSED_STATE;
        return AnuraError.Core.OK;
    }

    @Override
    public CameraConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void setEnhancementInterface(CameraAdapterEnhancement cameraAdapterEnhancement) {
    }

    @Override
    public AnuraError lockFocus(boolean lockFocus) {
        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError lockExposure(boolean lockExposure) {
        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError lockWhiteBalance(boolean lockWhiteBalance) {
        return AnuraError.Core.OK;
    }

    @Override
    public Image getCurrentImage() {
        return null;
    }

    @Override
    public int getAECompensation() {
        return aeCompensation;
    }

    @Override
    public AnuraError setAECompensation(int aeCompensationStep) {
        aeCompensation = aeCompensationStep;
        return AnuraError.Core.OK;
    }

    @Override
    public Range<Integer> getISORange() {
        return new Range<>(100, 3200);
    }

    @Override
    public long getExposureDuration() {
        return exposureDuration;
    }

    @Override
    public int getISO() {
        return iso;
    }

    @Override
    public AnuraError resetISOAndExposureDuration() {
        iso = DEFAULT_ISO;
        exposureDuration = DEFAULT_EXPOSURE_NS;
        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError setISOAndExposureDuration(int iso, long exposureDuration) {
        this.iso = iso;
        this.exposureDuration = exposureDuration;
        return AnuraError.Core.OK;
    }

    @Override
    public AnuraError setColorCorrectionGains(float redGain, float greenEvenGain, float greenOddGain, float blueGain) {
        return AnuraError.Core.OK;
    }

    @Override
    public void adjustCameraRotate(int rotation) {
    }

    @Override
    public void adjustCameraFlip(int isFlip) {
    }

    @Override
    public RggbChannelVector getRGBGains() {
        return new RggbChannelVector(1f, 1f, 1f, 1f);
    }
}
