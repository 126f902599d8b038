// Stand-in for the DFX engine's tracked face (Anura SDK, native engine not served).
package ai.dordevik.dfx;

import org.opencv.core.Rect;

import java.util.HashMap;
import java.util.Map;

public class Face {
    public String id;
    public boolean poseValid;
    public Rect faceRect = new Rect();
    public Map<String, PosePoint> posePoints = new HashMap<>();
}
