// Stand-in for the Anura SDK's video source (vendor SDK, not served): the head of the frame chain, fed by a camera adapter.
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.camera.CameraAdapter;
import ai.dordevik.anurasdk.error.AnuraError;

public class VideoSource extends VideoPipe {
    private final CameraAdapter cameraAdapter;
    private final VideoSourceListener listener;

    protected VideoSource(String name, Core core, VideoFormat format, CameraAdapter cameraAdapter, VideoSourceListener listener) {
        super(name, core, format);
        this.cameraAdapter = cameraAdapter;
        this.listener = listener;
    }

    public static VideoSource createCameraSource(String name, Core core, VideoFormat format,
                                                 CameraAdapter cameraAdapter, VideoSourceListener listener) {
        return new VideoSource(name, core, format, cameraAdapter, listener);
    }

    @Override
    protected AnuraError onStart() {
        if (cameraAdapter == null) {
            return AnuraError.Core.OK;
        }
        if (cameraAdapter.open(format, this::push) != AnuraError.Core.OK || cameraAdapter.start() != AnuraError.Core.OK) {
            if (listener != null) {
                listener.onError(AnuraError.Core.CAMERA_NOT_SUPPORTED);
            }
            return AnuraError.Core.CAMERA_NOT_SUPPORTED;
        }
        return AnuraError.Core.OK;
    }

    @Override
    protected void onStop() {
        if (cameraAdapter != null) {
            cameraAdapter.stop();
        }
    }

    @Override
    public void close() {
        if (cameraAdapter != null) {
            cameraAdapter.close();
        }
    }
}
