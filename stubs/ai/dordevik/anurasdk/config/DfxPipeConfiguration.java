// Stand-in for the Anura SDK's DFX pipe configuration (vendor SDK, not served).
package ai.dordevik.anurasdk.config;

import android.content.Context;

public class DfxPipeConfiguration extends Configuration {

    public enum RuntimeKey {
        MODE, TOTAL_NUMBER_CHUNKS, DURATION_PER_CHUNK, CHECK_FACE_DISTANCE, CHECK_MAX_FACE_DISTANCE,
        CHECK_FACE_CENTERED, CHECK_FACE_DIRECTION, CHECK_FACE_MOVEMENT, MIN_INTER_PUPIL_DIST_PX, MAX_INTER_PUPIL_DIST_PX
    }

    public DfxPipeConfiguration(Context context, String json) {
        super(context, "DfxPipe", json);
    }
}
