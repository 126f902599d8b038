// Stand-in for the Anura SDK's face tracker pipe listener (vendor SDK, not served).
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.error.AnuraError;

import java.util.List;

public interface FaceTrackerPipeListener {
    void onFaceDetected(List<String> faceIds);

    void onNoFaceDetected();

    void onFaceTrackerError(AnuraError error);
}
