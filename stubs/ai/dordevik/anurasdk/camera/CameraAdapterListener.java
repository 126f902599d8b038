// Stand-in for the Anura SDK's camera listener (vendor SDK, not served).
package ai.dordevik.anurasdk.camera;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;

public interface CameraAdapterListener {
    void onFrameAvailable(AnuraVideoFrame frame);
}
