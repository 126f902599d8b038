// Stand-in for the DFX engine's face pose point (Anura SDK, native engine not served).
package ai.dordevik.dfx;

import org.opencv.core.Point3;

public class PosePoint {
    public float quality;
    public boolean valid;
    public Point3 point = new Point3();
}
