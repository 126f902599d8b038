// Stand-in for the Anura SDK's result rules (vendor SDK, not served): when a measurement is to be cancelled
// for a poor signal.
@file:JvmName("ResultParserKt")

package ai.dordevik.anurasdk.core.result

/** Below this signal-to-noise ratio (dB) a chunk's signal counts as poor. */
const val MIN_SNR = 0.0

/** Poor chunks in the second half of the current measurement. */
var lateChunkLowSNRCount = 0

/**
 * True once two chunks in the second half of the measurement (chunkOrder counted from 0) have had a poor
 * signal. A missing SNR (NaN) counts as no evidence either way.
 */
fun shouldCancelMeasurement(snr: Double, chunkOrder: Int, chunkDuration: Int, measurementDuration: Int): Boolean {
    val totalChunks = if (chunkDuration > 0) measurementDuration / chunkDuration else 0
    if (!snr.isNaN() && snr < MIN_SNR && chunkOrder * 2 >= totalChunks) {
        lateChunkLowSNRCount++
    }
    return lateChunkLowSNRCount >= 2
}
