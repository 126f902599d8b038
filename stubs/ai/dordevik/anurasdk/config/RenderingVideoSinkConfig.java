// Stand-in for the Anura SDK's rendering sink configuration (vendor SDK, not served).
package ai.dordevik.anurasdk.config;

import android.content.Context;

public class RenderingVideoSinkConfig extends Configuration {

    public enum RuntimeKey { UPDATE_HISTOGRAM }

    public RenderingVideoSinkConfig(Context context, String json) {
        super(context, "RenderingVideoSink", json);
    }
}
