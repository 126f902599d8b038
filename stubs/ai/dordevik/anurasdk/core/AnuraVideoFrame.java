// Stand-in for the Anura SDK's video frame (vendor SDK, not served): RGBA pixels, their size, the faces found in them.
package ai.dordevik.anurasdk.core;

import ai.dordevik.dfx.Face;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class AnuraVideoFrame {

    /** Size of the frame's image. */
    public static class Image {
        private final int width;
        private final int height;

        public Image(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }
    }

    private final VideoFormat videoFormat;
    private final byte[] pixelData;
    private final long timestampMs;
    private final Map<String, Face> faces = new HashMap<>();

    public AnuraVideoFrame(VideoFormat videoFormat, byte[] pixelData, long timestampMs) {
        this.videoFormat = videoFormat;
        this.pixelData = pixelData;
        this.timestampMs = timestampMs;
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    public byte[] getPixelData() {
        return pixelData;
    }

    public ByteBuffer getPixelBuffer() {
        return ByteBuffer.wrap(pixelData);
    }

    public Image getCvImage() {
        return pixelData.length == 0 ? null : new Image(videoFormat.getWidth(), videoFormat.getHeight());
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public Map<String, Face> getFaces() {
        return faces;
    }
}
