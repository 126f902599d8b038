/*
 * Base View that draws a mask and a measurement progress indicator, leaving the drawing itself to
 * subclasses. Setters store values in protected fields. Those that affect the drawing call
 * postInvalidate, so onDraw runs again and calls each draw method only when its flag is on.
 * setImageDimension and setMeasurementDuration only store values and do not trigger a redraw. The
 * tracker color and histogram methods are empty hooks for subclasses.
 */
package ai.dordevik.anurasdk.views

import ai.dordevik.anurasdk.utils.ImageUtils
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.jvm.JvmField

abstract class AbstractTrackerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    interface TrackerViewListener {
        fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    }

    /**
     * Both stay 0 until setImageDimension is called.
     */
    protected var imageWidth = 0f
    protected var imageHeight = 0f
    protected var showMask = false
    protected var showMeasurementProgress = false
    protected var targetBox = ImageUtils.FaceTargetBox()
    /**
     * Reads through measurementUIConfig on every access. setMeasurementUIConfiguration does
     * nothing here and does not set measurementUIConfig.
     */
    val measurementUIConfiguration: MeasurementUIConfiguration
        get() = measurementUIConfig

    protected var measurementDurationSecs = 0.0
    protected var progressPercent = 0.0

    /**
     * Exposed as a plain field for Java subclasses. destroy() sets it to null.
     */
    @JvmField
    protected var listener: TrackerViewListener? = null
    /**
     * The mask is drawn first, so the progress indicator is painted over it.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (showMask) drawMask(canvas)
        if (showMeasurementProgress) drawMeasurementProgress(canvas)
    }

    protected abstract fun setup()

    open fun setTrackerColor(color: Int) {
    }

    open fun setTrackerColor(trackerColor: Paint) {
    }

    open fun flipTrackerColor(flag: Boolean) {
    }

    @JvmOverloads
    open fun setHistograms(histograms: FloatArray, regionCenters: FloatArray, imageWidth: Int = 0, imageHeight: Int = 0) {
    }

    open fun showHistograms(show: Boolean) {
    }

    open fun flipHistoColor(flag: Boolean) {
    }

    open fun setHistogramColor(color: Int) {
    }

    open fun setHistogramColor(histogramColor: Paint) {
    }

    open fun setMeasurementUIConfiguration(measurementUIConfiguration: MeasurementUIConfiguration) {
        // No-op here; subclasses may override.
    }

    /**
     * Subclasses supply the storage, and measurementUIConfiguration reads it.
     */
    protected abstract var measurementUIConfig: MeasurementUIConfiguration
    protected abstract fun drawMask(canvas: Canvas)
    protected abstract fun drawMeasurementProgress(canvas: Canvas)
    fun showMask(show: Boolean) {
        showMask = show
        // postInvalidate lets these setters be called from threads other than the UI thread.
        postInvalidate()
    }

    fun showMeasurementProgress(show: Boolean) {
        showMeasurementProgress = show
        postInvalidate()
    }

    /**
     * Subclasses that override this should call super so the listener is cleared.
     */
    open fun destroy() {
        listener = null
    }

    fun setFaceTargetBox(targetBox: ImageUtils.FaceTargetBox) {
        this.targetBox = targetBox
        postInvalidate()
    }

    fun setImageDimension(width: Float, height: Float) {
        imageWidth = width
        imageHeight = height
    }

    fun setListener(listener: TrackerViewListener) {
        this.listener = listener
    }

    fun setMeasurementDuration(durationSecs: Double) {
        measurementDurationSecs = durationSecs
    }

    fun setMeasurementProgress(progressPercent: Float) {
        // Only the upper bound is enforced: 130f is stored as 100.0, while a negative value passes
        // through unchanged.
        this.progressPercent = minOf(progressPercent.toDouble(), 100.00)
        postInvalidate()
    }

    companion object {
        private const val TAG = "AbstractTrackerView"
    }
}
