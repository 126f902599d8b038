// Stand-in for the Anura SDK's face tracker pipe (vendor SDK, not served): runs the face tracker on each frame,
// attaches the faces it finds and tells the pipeline whether there is a face.
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.error.AnuraError;
import ai.dordevik.anurasdk.error.AnuraRuntimeError;
import ai.dordevik.anurasdk.face.FaceTrackerAdapter;
import ai.dordevik.anurasdk.face.FaceTrackerAdapterListener;
import ai.dordevik.dfx.Face;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class FaceTrackerPipe extends VideoPipe implements FaceTrackerAdapterListener {
    private final FaceTrackerAdapter adapter;
    private final FaceTrackerPipeListener listener;
    private final Map<String, Face> tracked = new HashMap<>();
    private boolean open;

    FaceTrackerPipe(String name, Core core, VideoFormat format, FaceTrackerAdapter adapter, FaceTrackerPipeListener listener) {
        super(name, core, format);
        this.adapter = adapter;
        this.listener = listener;
    }

    @Override
    protected AnuraError onStart() {
        if (!open) {
            try {
                if (adapter.open(this) != AnuraError.Core.OK) {
                    throw new AnuraRuntimeError(AnuraError.Core.FACE_TRACKER_ERROR, "face tracker did not open");
                }
            } catch (AnuraRuntimeError e) {
                throw e;
            } catch (RuntimeException e) {
                throw new AnuraRuntimeError(AnuraError.Core.FACE_TRACKER_ERROR, String.valueOf(e.getMessage()));
            }
            open = true;
        }
        return AnuraError.Core.OK;
    }

    @Override
    protected void onStop() {
        if (open) {
            adapter.stopTrack();
        }
    }

    @Override
    protected AnuraVideoFrame process(AnuraVideoFrame frame) {
        tracked.clear();
        if (adapter.track(frame, new String[0]) != AnuraError.Core.OK) {
            listener.onFaceTrackerError(AnuraError.Core.FACE_TRACKER_ERROR);
            return null;
        }
        if (tracked.isEmpty()) {
            listener.onNoFaceDetected();
        } else {
            frame.getFaces().putAll(tracked);
            listener.onFaceDetected(new ArrayList<>(tracked.keySet()));
        }
        return frame;
    }

    @Override
    public void onFaceDetected(int count) {
        if (count == 0) {
            tracked.clear();
        }
    }

    @Override
    public void onFacePointsTracked(Map<String, Face> faces) {
        tracked.putAll(faces);
    }
}
