// Stand-in for the Anura SDK's camera configuration (vendor SDK, not served).
package ai.dordevik.anurasdk.config;

import android.content.Context;

public class CameraConfiguration extends Configuration {
    public CameraConfiguration(Context context, String json) {
        super(context, "CameraAdapter", json);
    }
}
