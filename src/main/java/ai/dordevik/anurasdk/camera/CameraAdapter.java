package ai.dordevik.anurasdk.camera;

import ai.dordevik.anurasdk.camera.internal.Camera2Adapter;
import ai.dordevik.anurasdk.config.CameraConfiguration;
import ai.dordevik.anurasdk.core.Core;
import ai.dordevik.anurasdk.core.VideoFormat;
import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.output.camera.MockCameraAdapter;

import android.hardware.camera2.params.RggbChannelVector;
import android.media.Image;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

/**
 * Camera access used by the SDK, with factory methods for Camera2 and mock adapters.
 */
public interface CameraAdapter {
  /**
   * Integer camera lifecycle state codes.
   */
  int IDLE_STATE = 0;
  int OPENED_STATE = 1;
  int PREVIEWING_STATE = 2;
  int PREVIEWING_STOPPED = 3;
  int CLOSED_STATE = 4;
  int ERROR_STATE = 5;

  /**
   * Values accepted by adjustCameraFlip; -1 leaves the flip choice to the adapter.
   */
  int ADJUST_CAMERA_FLIP_AUTO = -1;
  // Camera is not flipped.
  int ADJUST_CAMERA_FLIP_NO_FLIP = 0;
  // Camera is flipped.
  int ADJUST_CAMERA_FLIP_FLIP = 1;

  /**
   * Creates a Camera2 based camera adapter.
   */
  static CameraAdapter createAndroidCamera2Adapter(String lensFacingName, Core core,
      Surface videoSurface, Handler cameraThreadhandler) {
    return new Camera2Adapter(lensFacingName, core,
        videoSurface, cameraThreadhandler);
  }

  /**
   * Creates a Camera2 based camera adapter.
   */
  static CameraAdapter createAndroidCamera2Adapter(Core core, Surface videoSurface) {
    // Passes null for both the lens facing name and the camera thread handler.
    return new Camera2Adapter(null, core,
        videoSurface, null);
  }

  /**
   * Creates a Camera2 based camera adapter.
   */
  static CameraAdapter createAndroidCamera2Adapter(CameraConfiguration cameraConfiguration,
      Core core, Surface videoSurface) {
    return new Camera2Adapter(cameraConfiguration, core, videoSurface);
  }

  /**
   * Mock adapter needs only a configuration, with no Core or video surface.
   */
  static CameraAdapter createMockCameraAdapter(CameraConfiguration cameraConfiguration) {
    return new MockCameraAdapter(cameraConfiguration);
  }

  @Deprecated(forRemoval = true, since = "2.4.0")
  void setOnYuvAvailableListener(OnYuvAvailableListener mOnYuvAvailableListener);

  /** Open the camera with VideoFormat */
  AnuraError open(VideoFormat videoFormat,
                  CameraAdapterListener cameraAdapterListener);

  /**
   * Stop the camera.
   */
  AnuraError stop();

  /**
   * Close the camera.
   */
  AnuraError close();

  /** Start the camera. */
  AnuraError start();

  CameraConfiguration getConfiguration();

  @Deprecated(forRemoval = true, since = "2.4.0")
  void setEnhancementInterface(CameraAdapterEnhancement cameraAdapterEnhancement);

  AnuraError lockFocus(boolean lockFocus);

  /**
   * Locks the Exposure of the Camera
   *
   * @param lockExposure true if exposure is to be locked otherwise false
   */
  AnuraError lockExposure(boolean lockExposure);

  AnuraError lockWhiteBalance(boolean lockWhiteBalance);

  Image getCurrentImage();

  int getAECompensation();

  /**
   * Argument is a compensation step count, not an exposure value.
   */
  AnuraError setAECompensation(int aeCompensationStep);

  Range<Integer> getISORange();

  long getExposureDuration();

  int getISO();

  /**
   * Reset ISO and Exposure values
   */
  AnuraError resetISOAndExposureDuration();

  /** Set the ISO and exposureDuration */
  AnuraError setISOAndExposureDuration(int iso, long exposureDuration);

  /**
   * Set the ColorCorrectionGains.
   */
  AnuraError setColorCorrectionGains(float redGain, float greenEvenGain,
      float greenOddGain, float blueGain);

  void adjustCameraRotate(int rotation);

  void adjustCameraFlip(int isFlip);

  RggbChannelVector getRGBGains();
}
