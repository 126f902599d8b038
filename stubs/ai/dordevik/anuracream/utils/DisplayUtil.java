// Stand-in for the Anura SDK's display helper (vendor SDK, not served): raises the window's brightness to full
// for the measurement and gives it back to the system's setting.
package ai.dordevik.anuracream.utils;

import android.app.Activity;
import android.view.WindowManager;

public class DisplayUtil {
    public static void maximizeScreenBrightness(Activity activity) {
        setBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
    }

    public static void resumeScreenBrightness(Activity activity) {
        setBrightness(activity, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
    }

    private static void setBrightness(Activity activity, float brightness) {
        activity.runOnUiThread(() -> {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = brightness;
            activity.getWindow().setAttributes(params);
        });
    }
}
