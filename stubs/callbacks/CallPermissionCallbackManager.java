// Stand-in for the Pushwoosh calls module's CallPermissionCallbackManager: holds the callback waiting
// for the answer of the phone-numbers permission screen.
package callbacks;

import java.util.List;

public class CallPermissionCallbackManager {

    public interface CallPermissionCallback {
        void onPermissionResult(boolean granted, List<String> grantedPermissions, List<String> deniedPermissions);
    }

    public static CallPermissionCallback callback;
}
