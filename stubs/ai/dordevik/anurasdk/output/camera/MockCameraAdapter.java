// Stand-in for the Anura SDK's mock camera adapter (vendor SDK, not served): a camera adapter used with a video file.
package ai.dordevik.anurasdk.output.camera;

import ai.dordevik.anurasdk.camera.internal.Camera2Adapter;
import ai.dordevik.anurasdk.config.CameraConfiguration;

public class MockCameraAdapter extends Camera2Adapter {
    public MockCameraAdapter(CameraConfiguration cameraConfiguration) {
        super(cameraConfiguration, null, null);
    }
}
