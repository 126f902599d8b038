// Stand-in for the Anura SDK's camera capability check (vendor SDK, not served): reads the device's cameras
// from the CameraManager and checks their frame rate and frame size.
package ai.dordevik.anurasdk.output.camera;

import ai.dordevik.anurasdk.camera.CameraCapability;
import ai.dordevik.anurasdk.camera.CameraInfo;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.List;

public class DefaultCameraCapability implements CameraCapability {
    private final Context context;

    public DefaultCameraCapability(Context context) {
        this.context = context;
    }

    @Override
    public List<CameraInfo> getCameraInfos() {
        List<CameraInfo> infos = new ArrayList<>();
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                int maxFps = 0;
                Range<Integer>[] fpsRanges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                if (fpsRanges != null) {
                    for (Range<Integer> range : fpsRanges) {
                        maxFps = Math.max(maxFps, range.getUpper());
                    }
                }
                Size maxSize = new Size(0, 0);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map == null ? null : map.getOutputSizes(ImageReader.class);
                if (sizes != null) {
                    for (Size size : sizes) {
                        if ((long) size.getWidth() * size.getHeight() > (long) maxSize.getWidth() * maxSize.getHeight()) {
                            maxSize = size;
                        }
                    }
                }
                infos.add(new CameraInfo(id, facing == null ? -1 : facing, maxFps, maxSize));
            }
        } catch (CameraAccessException e) {
            return infos;
        }
        return infos;
    }

    /** The cameras that pass the checks named by the CameraInfo.CAMERA_CHECK_* flags. */
    @Override
    public List<CameraInfo> getAnuraSupportedCameras(int checkFlags) {
        List<CameraInfo> supported = new ArrayList<>();
        for (CameraInfo info : getCameraInfos()) {
            if (info.passes(checkFlags)) {
                supported.add(info);
            }
        }
        return supported;
    }

    @Override
    public boolean checkAnuraSupportedCamera(String cameraId, int cameraFacing) {
        for (CameraInfo info : getAnuraSupportedCameras(CameraInfo.CAMERA_CHECK_FPS_FLAG | CameraInfo.CAMERA_CHECK_MIN_PIXEL_FLAG)) {
            if (info.getCameraId().equals(cameraId) && info.getFacing() == cameraFacing) {
                return true;
            }
        }
        return false;
    }
}
