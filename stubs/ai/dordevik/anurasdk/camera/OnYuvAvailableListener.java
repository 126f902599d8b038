// Stand-in for the Anura SDK's deprecated YUV listener (vendor SDK, not served).
package ai.dordevik.anurasdk.camera;

public interface OnYuvAvailableListener {
    void onYuvAvailable(byte[] yuv, int width, int height);
}
