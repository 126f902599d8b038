// Stand-in for the Anura SDK's video pipe (vendor SDK, not served): a link of the frame chain. Frames pushed in
// go through process() and on to the connected pipe; start and stop travel upstream to the source.
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.face.FaceTrackerAdapter;

public class VideoPipe {
    protected final String name;
    protected final Core core;
    protected final VideoFormat format;
    private VideoPipe next;
    private VideoPipe previous;

    protected VideoPipe(String name, Core core, VideoFormat format) {
        this.name = name;
        this.core = core;
        this.format = format;
    }

    public static VideoPipe createPreprocessPipe(String name, Core core, VideoFormat format) {
        return new VideoPipe(name, core, format);
    }

    public static VideoPipe createFaceTrackerPipe(String name, Core core, VideoFormat format,
                                                  FaceTrackerAdapter faceTrackerAdapter, FaceTrackerPipeListener listener) {
        return new FaceTrackerPipe(name, core, format, faceTrackerAdapter, listener);
    }

    public String getName() {
        return name;
    }

    public AnuraError connect(VideoPipe downstream) {
        if (downstream == null || next != null || downstream.previous != null) {
            return AnuraError.Core.ERROR;
        }
        next = downstream;
        downstream.previous = this;
        return AnuraError.Core.OK;
    }

    public AnuraError disconnect(VideoPipe downstream) {
        if (downstream == null || next != downstream) {
            return AnuraError.Core.ERROR;
        }
        next = null;
        downstream.previous = null;
        return AnuraError.Core.OK;
    }

    public AnuraError start() {
        if (previous != null && previous.start() != AnuraError.Core.OK) {
            return AnuraError.Core.ERROR;
        }
        return onStart();
    }

    public AnuraError stop() {
        onStop();
        return previous == null ? AnuraError.Core.OK : previous.stop();
    }

    protected AnuraError onStart() {
        return AnuraError.Core.OK;
    }

    protected void onStop() {
    }

    public void push(AnuraVideoFrame frame) {
        AnuraVideoFrame out = process(frame);
        if (out != null && next != null) {
            next.push(out);
        }
    }

    protected AnuraVideoFrame process(AnuraVideoFrame frame) {
        return frame;
    }

    public void close() {
        onStop();
    }
}
