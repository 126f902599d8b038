// Stand-in for the Anura SDK's image helper (vendor SDK, not served).
package ai.dordevik.anurasdk.output.image;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

public class ImageViewUtils {
    public static void setDrawable(View parent, int drawableRes, Resources.Theme theme, ImageView imageView) {
        imageView.setImageDrawable(ResourcesCompat.getDrawable(parent.getResources(), drawableRes, theme));
    }
}
