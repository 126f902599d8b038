// Stand-in for the Anura SDK's face tracker interface (vendor SDK, not served).
package ai.dordevik.anurasdk.face;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.error.AnuraError;

public interface FaceTrackerAdapter {
    AnuraError open(FaceTrackerAdapterListener listener);

    AnuraError track(AnuraVideoFrame frame, String[] attributes);

    void setTrackingRegion(int x, int y, int width, int height);

    void stopTrack();

    void close();
}
