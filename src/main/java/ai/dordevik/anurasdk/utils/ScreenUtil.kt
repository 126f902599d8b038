package ai.dordevik.anurasdk.utils

import android.content.Context
import android.view.Surface
import android.view.WindowManager
import kotlin.jvm.JvmStatic

object ScreenUtil {

    @JvmStatic
    fun isPortraitOrientation(context: Context): Boolean {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
        val ort = display?.rotation
        return ort == Surface.ROTATION_0 || ort == Surface.ROTATION_180
    }
}
