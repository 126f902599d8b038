/*
 * Enumerates the device cameras as a JSON array, picks the front one, finds a camera's largest
 * JPEG size and takes a single still picture. listCameras feeds getFrontCamera.
 * takeJPEGPictureFromCamera2 first asks getCameraMaxResolution for the capture size, then opens
 * the camera and chains asynchronous Camera2 callbacks on a private handler thread until a Base64
 * JPEG or an error reaches the CustomCallbackContext. Each ending path closes the camera, when one
 * was opened, and quits that thread before answering.
 */
package es.welrivan.evnomex.plugin;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cameras of the device: with legacyApi the ids are android.hardware.Camera indexes, otherwise Camera2
 * ids (as numbers).
 */
public class CameraHelper {

    /** The front camera's id; with anyIfNoFront the first camera when there is no front one; -1 when none. */
    public static int getFrontCamera(Context context, boolean legacyApi, boolean anyIfNoFront) {
        // Any JSONException, including a CameraAccessException that listCameras wraps, is answered
        // with -1 rather than thrown.
        try {
            JSONArray cameras = listCameras(context, legacyApi);
            // Example: [{id 0, back}, {id 1, front}] gives 1; [{id 0, back}] gives 0 with
            // anyIfNoFront and -1 without it.
            for (int i = 0; i < cameras.length(); i++) {
                if ("front".equals(cameras.getJSONObject(i).getString("facing"))) {
                    return cameras.getJSONObject(i).getInt("id");
                }
            }
            return anyIfNoFront && cameras.length() > 0 ? cameras.getJSONObject(0).getInt("id") : -1;
        } catch (JSONException e) {
            return -1;
        }
    }

    /** The cameras as [{"id": 1, "facing": "front"|"back"|"external"}]. */
    public static JSONArray listCameras(Context context, boolean legacyApi) throws JSONException {
        JSONArray cameras = new JSONArray();
        if (legacyApi) {
            // The legacy API only tells front from everything else, so every non-front camera is
            // listed as "back", with the indexes 0 to n-1 as ids.
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                cameras.put(new JSONObject().put("id", i).put("facing", info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back"));
            }
            return cameras;
        }
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                // Camera2 ids are parsed into ints so both APIs yield numeric ids; a missing
                // LENS_FACING value is listed as "external".
                cameras.put(new JSONObject().put("id", Integer.parseInt(id)).put("facing",
                        facing == null || facing == CameraCharacteristics.LENS_FACING_EXTERNAL ? "external"
                                : facing == CameraCharacteristics.LENS_FACING_FRONT ? "front" : "back"));
            }
        } catch (CameraAccessException e) {
            // CameraAccessException is rethrown as JSONException so callers handle a single
            // checked exception type.
            throw new JSONException("Camera access error: " + e.getMessage());
        }
        return cameras;
    }

    /** The camera's largest JPEG size, read from its Camera2 characteristics without opening it. */
    public static Size getCameraMaxResolution(Context context, int cameraId, boolean legacyId) throws CameraAccessException {
        // Without legacyId the number is used directly as the Camera2 id string, so 1 becomes "1".
        String id = String.valueOf(cameraId);
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (legacyId) {
            // the Camera2 camera facing the same way as the legacy one
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            int facing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            // Takes the first Camera2 camera with the matching lens direction; if none matches, id
            // stays the legacy index as text.
            for (String candidate : manager.getCameraIdList()) {
                Integer lensFacing = manager.getCameraCharacteristics(candidate).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    id = candidate;
                    break;
                }
            }
        }
        StreamConfigurationMap map = manager.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size largest = null;
        for (Size size : map.getOutputSizes(ImageFormat.JPEG)) {
            // Compares areas in long arithmetic so that multiplying large sizes can't overflow
            // int. Example: 4032x3024 (12,192,768 pixels) beats 3840x2160 (8,294,400).
            if (largest == null || (long) size.getWidth() * size.getHeight() > (long) largest.getWidth() * largest.getHeight()) {
                largest = size;
            }
        }
        // An empty size list leaves largest null, which is reported as IllegalStateException
        // instead of being returned.
        if (largest == null) {
            throw new IllegalStateException("No JPEG size for camera " + id);
        }
        return largest;
    }

    /** Takes one JPEG picture (quality 0-100) with Camera2 and answers it in Base64 through the callback. */
    public static void takeJPEGPictureFromCamera2(Context context, int cameraId, CustomCallbackContext callbackContext, int quality) {
        // All camera callbacks and the image listener run on this dedicated thread, which every
        // ending path quits.
        HandlerThread thread = new HandlerThread("CameraFrameThread");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        try {
            // legacyId is false here, so cameraId must be a Camera2 id, as listCameras returns
            // them without legacyApi.
            Size size = getCameraMaxResolution(context, cameraId, false);
            // The reader holds at most one image, which is enough for the single capture taken
            // here.
            ImageReader reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            manager.openCamera(String.valueOf(cameraId), new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // The listener is in place before any capture is requested, so the finished
                    // image always has a handler.
                    reader.setOnImageAvailableListener(r -> {
                        Image image = r.acquireLatestImage();
                        // A JPEG image has one plane whose buffer holds the whole encoded file;
                        // the bytes are copied out before image.close() releases the buffer.
                        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                        byte[] jpeg = new byte[buffer.remaining()];
                        buffer.get(jpeg);
                        image.close();
                        camera.close();
                        thread.quitSafely();
                        // The camera and thread are released before answering. NO_WRAP yields a
                        // single line of Base64 with no line breaks.
                        callbackContext.success(Base64.encodeToString(jpeg, Base64.NO_WRAP));
                    }, handler);
                    try {
                        // The reader's surface must be both a session output and the request
                        // target, because Camera2 rejects a request aimed at a surface the session
                        // wasn't configured with.
                        camera.createCaptureSession(Collections.singletonList(reader.getSurface()), new CameraCaptureSession.StateCallback() {
                            @Override
                            public void onConfigured(CameraCaptureSession session) {
                                try {
                                    CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
                                    request.addTarget(reader.getSurface());
                                    // JPEG_QUALITY takes a byte, and values 0 to 100 fit in one,
                                    // so the cast keeps them unchanged.
                                    request.set(CaptureRequest.JPEG_QUALITY, (byte) quality);
                                    // No capture callback is passed; the result is seen only
                                    // through the reader's image listener.
                                    session.capture(request.build(), null, handler);
                                } catch (CameraAccessException e) {
                                    fail(camera, thread, callbackContext, e.getMessage());
                                }
                            }

                            @Override
                            public void onConfigureFailed(CameraCaptureSession session) {
                                fail(camera, thread, callbackContext, "Camera session configuration failed");
                            }
                        }, handler);
                    } catch (CameraAccessException e) {
                        fail(camera, thread, callbackContext, e.getMessage());
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Disconnection and device errors end the request the same way configuration
                    // failures do, through fail.
                    fail(camera, thread, callbackContext, "Camera disconnected");
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    fail(camera, thread, callbackContext, "Camera error " + error);
                }
            }, handler);
        } catch (Exception e) {
            // Failures before the camera opens, such as an access error or a missing camera
            // permission, only quit the thread since no camera exists yet; a null exception
            // message is sent as the text "null".
            thread.quitSafely();
            callbackContext.error(String.valueOf(e.getMessage()));
        }
    }

    /**
     * Shared error exit: closes the camera, stops the handler thread and rejects with the message,
     * in that order.
     */
    private static void fail(CameraDevice camera, HandlerThread thread, CustomCallbackContext callbackContext, String message) {
        camera.close();
        thread.quitSafely();
        callbackContext.error(message);
    }
}
