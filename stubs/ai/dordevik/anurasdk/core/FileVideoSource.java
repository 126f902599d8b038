// Stand-in for the Anura SDK's video file source (vendor SDK with a native decoder, not served): a source that
// knows its file but decodes nothing, so it delivers no frames.
package ai.dordevik.anurasdk.core;

import android.net.Uri;

public class FileVideoSource extends VideoSource {
    private final Uri videoUri;

    private FileVideoSource(String name, Core core, VideoFormat format, Uri videoUri) {
        super(name, core, format, null, null);
        this.videoUri = videoUri;
    }

    public static VideoSource createFileVideoSource(String name, Core core, VideoFormat format, Uri videoUri) {
        return new FileVideoSource(name, core, format, videoUri);
    }
}
