// Stand-in for the Anura SDK's video format (vendor SDK, not served).
package ai.dordevik.anurasdk.core;

public class VideoFormat {

    public enum ColorFormat { RGBA, BGRA }

    public enum VideoCodec { RAW, MP4 }

    private final ColorFormat colorFormat;
    private final int frameRate;
    private final int width;
    private final int height;
    private VideoCodec codecFormat = VideoCodec.RAW;

    public VideoFormat(ColorFormat colorFormat, int frameRate, int width, int height) {
        this.colorFormat = colorFormat;
        this.frameRate = frameRate;
        this.width = width;
        this.height = height;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setCodecFormat(VideoCodec codecFormat) {
        this.codecFormat = codecFormat;
    }
}
