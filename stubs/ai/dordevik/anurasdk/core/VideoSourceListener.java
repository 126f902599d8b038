// Stand-in for the Anura SDK's video source listener (vendor SDK, not served).
package ai.dordevik.anurasdk.core;

import ai.dordevik.anurasdk.error.AnuraError;

public interface VideoSourceListener {
    void onError(AnuraError.Core error);
}
