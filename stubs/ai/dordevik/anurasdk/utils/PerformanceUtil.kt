// Stand-in for the Anura SDK's frame-rate meter (vendor SDK, not served): counts calls per source and logs the
// rate every few seconds.
package ai.dordevik.anurasdk.utils

import android.os.SystemClock

object PerformanceUtil {
    private class Meter(var since: Long, var frames: Int = 0, var fps: Float = 0f, var lastLog: Long = since)

    private val meters = HashMap<String, Meter>()

    /** Frames per second counted for this source over the last whole second; logged every logEverySeconds. */
    fun printFpsByFrom(from: String, logEverySeconds: Int): Float {
        val now = SystemClock.uptimeMillis()
        val meter = meters.getOrPut(from) { Meter(now) }
        meter.frames++
        if (now - meter.since >= 1000) {
            meter.fps = meter.frames * 1000f / (now - meter.since)
            meter.frames = 0
            meter.since = now
        }
        if (now - meter.lastLog >= logEverySeconds * 1000L) {
            AnuLogUtil.d("PerformanceUtil", "$from: ${meter.fps} fps")
            meter.lastLog = now
        }
        return meter.fps
    }
}
