/*
 * Describes the device's cameras and picks those the SDK supports, filtering by flags or by ID and
 * facing; the static factory returns the default implementation for a Context.
 */
package ai.dordevik.anurasdk.camera;

import ai.dordevik.anurasdk.output.camera.DefaultCameraCapability;

import android.content.Context;

import java.util.List;

public interface CameraCapability {
  List<CameraInfo> getCameraInfos();
  List<CameraInfo> getAnuraSupportedCameras(int checkFlags);
  boolean checkAnuraSupportedCamera(String cameraId, int cameraFacing);

  static CameraCapability createCameraCapabilityInstance(Context context) {
    return new DefaultCameraCapability(context);
  }
}
