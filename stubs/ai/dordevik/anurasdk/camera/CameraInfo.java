// Stand-in for the Anura SDK's camera description (vendor SDK, not served).
package ai.dordevik.anurasdk.camera;

import android.util.Size;

public class CameraInfo {
    /** getAnuraSupportedCameras checks: a frame rate of at least MIN_FPS, and at least MIN_PIXELS per frame. */
    public static final int CAMERA_CHECK_FPS_FLAG = 1;
    public static final int CAMERA_CHECK_MIN_PIXEL_FLAG = 2;
    public static final int MIN_FPS = 30;
    public static final int MIN_PIXELS = 640 * 480;

    private final String cameraId;
    private final int facing;
    private final int maxFps;
    private final Size maxSize;

    public CameraInfo(String cameraId, int facing, int maxFps, Size maxSize) {
        this.cameraId = cameraId;
        this.facing = facing;
        this.maxFps = maxFps;
        this.maxSize = maxSize;
    }

    public String getCameraId() {
        return cameraId;
    }

    public int getFacing() {
        return facing;
    }

    public boolean passes(int checkFlags) {
        if ((checkFlags & CAMERA_CHECK_FPS_FLAG) != 0 && maxFps < MIN_FPS) {
            return false;
        }
        return (checkFlags & CAMERA_CHECK_MIN_PIXEL_FLAG) == 0
                || (long) maxSize.getWidth() * maxSize.getHeight() >= MIN_PIXELS;
    }
}
