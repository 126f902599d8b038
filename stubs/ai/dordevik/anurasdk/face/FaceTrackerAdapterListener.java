// Stand-in for the Anura SDK's face tracker listener (vendor SDK, not served).
package ai.dordevik.anurasdk.face;

import ai.dordevik.dfx.Face;

import java.util.Map;

public interface FaceTrackerAdapterListener {
    void onFaceDetected(int count);

    void onFacePointsTracked(Map<String, Face> faces);
}
