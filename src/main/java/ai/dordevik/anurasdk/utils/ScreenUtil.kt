/*
 * Reports whether the context's current configuration is portrait. Any other orientation gives
 * false.
 */
package ai.dordevik.anurasdk.utils

import android.content.Context
import android.content.res.Configuration
import kotlin.jvm.JvmStatic

object ScreenUtil {

    @JvmStatic
    fun isPortraitOrientation(context: Context): Boolean {
        return context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
    }
}
