/*
 * Draws a camera overlay: a tinted background with a circle or oval window cut out of it, a dashed
 * outline, a progress arc with a moving dot and a countdown, and optionally four stacks of
 * histogram bars with lines joining them to region centres given in image pixels. onSizeChanged
 * builds the shape geometry, and for ovals a PathMeasure that drawMeasurementProgress walks along.
 * setMeasurementUIConfiguration stores the config and reruns setup so the paints take its colours.
 * setHistograms supplies the bar heights and centres that onDraw passes to drawRegionMarkers. The
 * outline style is read both at size change and at draw time, so the config must be set before the
 * first size change for the matching shape to exist.
 */
package ai.dordevik.anuracream.ui.views

import ai.dordevik.anuracream.utils.AnuraColor
import ai.dordevik.anurasdk.utils.AnuLogUtil
import ai.dordevik.anurasdk.utils.ImageUtils
import ai.dordevik.anurasdk.views.AbstractTrackerView
import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import kotlin.math.cos
import kotlin.math.sin

class AnuraTrackerViewWithHistogram @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractTrackerView(context, attributeSet, defStyleAttr) {
    companion object {
        private const val TAG = "AnuraTrackerViewWithHistogram"
        /**
         * Scales an image-pixel x by viewportW/imageWidth, then shifts it left by half of the
         * viewport's excess over the outline width; e.g. imageWidth 640, viewportW 1200, ovalW
         * 1000, x 320 gives 600 - 100 = 500.
         */
        private fun computeMarkerX(view : AnuraTrackerViewWithHistogram, viewportW : Float, ovalW: Float, rectXCenter : Float) : Float {
            return if ((viewportW - ovalW) == 0F)
                rectXCenter/view.imageWidth * viewportW
            else
                rectXCenter/view.imageWidth * viewportW - (viewportW-ovalW)/2
        }
        /**
         * Like computeMarkerX, but the shift is a fifth of the excess for OVAL and a half
         * otherwise; e.g. imageHeight 480, viewportH 1500, ovalH 1000, y 240 gives 750 - 100 = 650
         * for OVAL and 750 - 250 = 500 for CIRCLE.
         */
        private fun computeMarkerY(view : AnuraTrackerViewWithHistogram, viewportH : Float, ovalH: Float, rectYCenter : Float) : Float {
            return if ((viewportH - ovalH) == 0F)
                rectYCenter/view.imageHeight * ovalH
            else
                    rectYCenter/view.imageHeight * viewportH -
                    (viewportH-ovalH)/(if (view.measurementUIConfig.measurementOutlineStyle == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL) 5 else 2)
        }
    }

    private var density = 0f
    private var trackerPaint: Paint? = null
    private var histogramPaint: Paint? = null
    private var histogramInactivePaint: Paint? = null
    /**
     * Flat array read in 32-value slices at offsets 0, 32, 64 and 96, so it needs at least 128
     * entries.
     */
    private var histograms: FloatArray? = null
    private var histogramsShown = false
    private var histogramFlipped = false
    /**
     * Built in onSizeChanged and used by both outline styles, since the oval is derived from it.
     */
    private var circle: ImageUtils.Circle? = null
    /**
     * Only set when the style is OVAL at size change; it stays null for CIRCLE.
     */
    private var oval: RectF? = null
    private var circleCenterX = 0f
    private var circleCenterY = 0f
    private var circleRadius = 0f
    /**
     * Square bounding the circle, used as the arc oval for CIRCLE progress; only set for CIRCLE.
     */
    private var circleRect: RectF? = null
    /**
     * Measures the closed ovalPath, so OVAL progress can be cut as a length along the outline.
     */
    private var pathMeasure: PathMeasure? = null
    /**
     * The CLEAR transfer mode erases pixels instead of painting them, which cuts the window out of
     * the tinted background.
     */
    private val clearPaint = Paint()
    private val redPaint = Paint()
    private val whitePaint = Paint()
    private var activeOutlinePaint = Paint()
    private var dotPaint = Paint()
    private val timerPaint = Paint()
    private val inactiveTrackerPaint = Paint()
    private val activeTrackerPaint = Paint()
    private var measurementConfig = MeasurementUIConfiguration()
    private val textExactBounds = Rect()
    /**
     * Four x,y pairs in image pixels, one per histogram stack; indices 0 to 7 are read on every
     * marker draw.
     */
    private var regionCenters = FloatArray(8)
    /**
     * Swapped between the active and inactive tracker paints by flipTrackerColor; setup styles
     * this first instance as the inactive dashed outline.
     */
    private var currentTrackerPaint: Paint = Paint()

    /**
     * Kotlin runs initializers in declaration order, so setup here can only rely on properties
     * declared above this block.
     */
    init {
        setup()
    }

    /**
     * Dropping the histograms makes onDraw skip the markers; the centres are replaced with a
     * zeroed array.
     */
    override fun destroy() {
        super.destroy()
        histograms = null
        regionCenters = FloatArray(128)
    }

    override fun drawMask(canvas: Canvas) {
        // Fills the whole view first, so only the shape erased below stays see-through.
        canvas.drawColor(
            measurementUIConfig.overlayBackgroundColor
        )
        when (measurementUIConfig.measurementOutlineStyle) {
            MeasurementUIConfiguration.MeasurementOutlineStyle.CIRCLE -> {
                circle?.let { canvas.drawCircle(it.centerX, it.centerY, it.radius, clearPaint) }
            }
            MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL -> {
                oval?.let {
                    // A corner radius of half the width rounds the short sides of the rectangle
                    // into semicircles.
                    canvas.drawRoundRect(
                        it,
                        it.width() / 2,
                        it.width() / 2,
                        clearPaint
                    )
                }
            }
        }
    }

    private val arcPath = Path()

    override fun drawMeasurementProgress(canvas: Canvas) {
        canvas.save()
        // Copied every frame so the arc maths uses the geometry from the latest size change.
        circle?.let {
            circleCenterX = it.centerX
            circleCenterY = it.centerY
            circleRadius = it.radius
        }
        arcPath.reset()
        val (dotX: Float, dotY: Float) = when (measurementUIConfig.measurementOutlineStyle) {
            MeasurementUIConfiguration.MeasurementOutlineStyle.CIRCLE -> {
                // Progress becomes a clockwise sweep from 270 degrees, which is the top because y
                // grows downward; at 25% the sweep is 90 degrees and the dot ends at (centerX +
                // radius, centerY).
                val degree = 360 * this.progressPercent / 100.0f
                circleRect?.let { arcPath.arcTo(it, 270.0f, degree.toFloat(), true) }
                val angle = (270 + degree) * Math.PI / 180
                val dotX = (circleRadius * cos(angle) + circleCenterX).toFloat()
                val dotY = (circleRadius * sin(angle) + circleCenterY).toFloat()
                // Leaves the path's current point at the dot, the head of the arc.
                arcPath.moveTo(dotX, dotY)
                Pair(dotX, dotY)
            }
            MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL -> {
                val localPathMeasure = pathMeasure
                // Before any OVAL size change there is no measure, and the dot is drawn at the
                // view's origin.
                if (localPathMeasure == null) {
                    Pair(0.0f, 0.0f)
                } else {
                    oval?.let {
                        // Start offset along the outline: a quarter of the perimeter, adjusted by
                        // half of the height minus width.
                        val segStart = localPathMeasure.length / 4.0f + (it.height() - it.width()) / 2
                        val segStop = localPathMeasure.length - segStart
                        // Progress expressed as a length along the perimeter; e.g. 1000 long at
                        // 80% gives 800.
                        val segEnd = (localPathMeasure.length * this.progressPercent / 100.0f).toFloat()
                        progressPath.reset()
                        // With length 1000, segStart 300 and segEnd 800, the end passes 1000, so
                        // the part from 300 to 1000 is joined with 0 to 100, and 100 places the
                        // dot.
                        if (segStart + segEnd >= localPathMeasure.length) {
                            // progress wraps past the end of the path: continue from its start
                            tailPath.reset()
                            localPathMeasure.getSegment(segStart, localPathMeasure.length, progressPath, true)
                            localPathMeasure.getSegment(0.0f, segEnd - segStop, tailPath, true)
                            progressPath.addPath(tailPath)
                            localPathMeasure.getPosTan(segEnd - segStop, position, tangent)
                        } else {
                            localPathMeasure.getSegment(segStart, segStart + segEnd, progressPath, true)
                            localPathMeasure.getPosTan(segStart + segEnd, position, tangent)
                        }
                        arcPath.addPath(progressPath)
                    }
                    // position is kept between frames, so if oval is null the dot stays where the
                    // last getPosTan put it.
                    Pair(position[0], position[1])
                }
            }
        }
        canvas.drawPath(arcPath, activeOutlinePaint)
        canvas.drawCircle(dotX, dotY, this.dotRadius, dotPaint)

        // Remaining whole seconds; e.g. 30 seconds at 40% gives 30 - 12 = 18.
        val timeLeft =
            "" + (this.measurementDurationSecs.toFloat() - this.measurementDurationSecs * this.progressPercent / 100).toInt()
        timerPaint.getTextBounds(timeLeft, 0, timeLeft.length, textExactBounds)
        // exactCenterY is negative for text above the baseline, so subtracting it centres the
        // digits on the dot.
        canvas.drawText(timeLeft, dotX, dotY - textExactBounds.exactCenterY(), timerPaint)
        canvas.restore()
    }

    /**
     * 14 dp turned into pixels, with 0.5 added for rounding.
     */
    private var dotRadius: Float = 14f * context.resources.displayMetrics.density + 0.5f
    private val ovalPath by lazy {
        Path()
    }
    /**
     * Reused on every frame so drawing allocates no new paths; position and tangent receive
     * getPosTan output.
     */
    private var progressPath = Path()
    private var tailPath = Path()
    private var position = FloatArray(2)
    private var tangent = FloatArray(2)

    private fun drawRegionMarkers(canvas: Canvas, p: Paint) {
        val scale = if (measurementUIConfig.measurementOutlineStyle == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL)
            MeasurementUIConfiguration.measurementOvalScaleFactor
        else
            MeasurementUIConfiguration.measurementCircleScaleFactor
        // Outline box scaled from the view size; stepH is the pixel height per histogram unit, and
        // adjLineW, 32 bar widths, is the width of one stack.
        val w = width * scale
        val h = height * scale
        val stepH = (h / 12)
        val lineW = (w / 8f / 32)
        val adjLineW = 1F * lineW * 32
        val screenR = width.toFloat() / height
        val imageR = imageWidth / imageHeight
        // The image is fitted to cover the box: e.g. 800x1200 box, 640x480 image, aspect 1.33
        // above 0.67, so the viewport is 1600x1200.
        val viewportW = if (imageR > screenR) h * (imageWidth / imageHeight) else w
        val viewportH = if (imageR > screenR) h else w / (imageWidth / imageHeight)
        // Logs on every frame until a positive first centre arrives.
        if (firstFrame) {
            AnuLogUtil.d(TAG, "w=$w, h=$h, viewportWidth=$viewportW, viewportHeight=$viewportH imageW=${imageWidth}, imageH=${imageHeight}, screenAspect=$screenR, imageAspect=$imageR")
            AnuLogUtil.d(TAG, "regionCenters, 0=${regionCenters[0]}, 1=${regionCenters[1]}, 2=${regionCenters[2]}, 3=${regionCenters[3]}, 4=${regionCenters[4]}, 5=${regionCenters[5]}, 6=${regionCenters[6]}, 7=${regionCenters[7]}")
        }


        // Left stacks start a tenth in; right stacks sit at the box edge for OVAL, or end at nine
        // tenths for CIRCLE.
        val left = (w / 10).toInt()
        val right = if (measurementConfig.measurementOutlineStyle == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL)
            (w).toInt()
        else
            ((9 * w / 10) - adjLineW).toInt()

        val topMarginRatio = if (w > h)
            MeasurementUIConfiguration.measurementOutlineTopMarginLandscapeRatio
        else
            MeasurementUIConfiguration.measurementOutlineTopMarginPortraitRatio
        val topMargin = h * topMarginRatio

        val top = (topMargin).toInt()
        // Bottom stacks sit at the outline's lower edge, falling back to the box height when the
        // shape is missing.
        val bottom = if (measurementConfig.measurementOutlineStyle == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL)
            (topMargin + (oval?.height() ?: h)).toInt()
        else
         (topMargin + ((circle?.let { it.radius * 2 } ?: h))).toInt()

        // Top-left, top-right, bottom-left and bottom-right stacks use histogram slices 0 to 3 and
        // centre pairs 0 to 3 in the same order.
        drawOneLine(canvas,
            computeMarkerX(this, viewportW, w, regionCenters[0]), computeMarkerY(this, viewportH, h, regionCenters[1]),
            left, top, adjLineW, p)
        drawOneBar(canvas, 0, left, top, stepH, lineW, p)

        drawOneLine(canvas, computeMarkerX(this, viewportW, w, regionCenters[2]), computeMarkerY(this, viewportH, h, regionCenters[3]),
            right, top, adjLineW, p)
        drawOneBar(canvas, 32, right, top, stepH, lineW, p)

        drawOneLine(canvas, computeMarkerX(this, viewportW, w, regionCenters[4]), computeMarkerY(this, viewportH, h, regionCenters[5]),
            left, bottom, adjLineW, p)
        drawOneBar(canvas, 32*2, left, bottom, stepH, lineW, p)

        drawOneLine(canvas, computeMarkerX(this, viewportW, w, regionCenters[6]), computeMarkerY(this, viewportH, h, regionCenters[7]),
            right, bottom, adjLineW, p)
        drawOneBar(canvas, 32*3, right, bottom, stepH, lineW, p)
        // Stops logging once real centres have arrived.
        if (regionCenters[0] > 0f && firstFrame)
            firstFrame = false
        // Asks for another frame, so the view keeps redrawing while markers are shown.
        invalidate()
    }

    private var firstFrame = true
    /**
     * Joins the middle of a stack's baseline to the region centre and marks that centre with a 10
     * px circle.
     */
    private fun drawOneLine(canvas: Canvas, x: Float, y: Float, left: Int, bottom: Int, adjLineW: Float, paint: Paint) {
        val adjLeft = adjLineW/2 + left
        canvas.drawLine(adjLeft, 1f*bottom, x, y, paint)
        if (firstFrame)
            AnuLogUtil.d(TAG, "drawOneLine: screenW=$width, screenH=$height left=$adjLeft, bottom=$bottom, x=$x, y=$y")
        canvas.drawCircle(x, y, 10f, paint)
    }

    /**
     * draw one stack of "vertical lines"
     */
    private fun drawOneBar(canvas: Canvas, offset: Int, left: Int, bottom: Int, hRatio: Float, lineW: Float, paint: Paint) {
        val points = FloatArray(32 * 4)
        // Changes the shared paint, so later calls using it draw lines at this bar width.
        paint.strokeWidth = lineW
        var xStep = left
        for (i in offset until offset + 32) {
            histograms?.let {
                val h = it[i]
                val index = (i - offset) * 4
                points[index]  = xStep.toFloat()
                points[index + 1] = 1f * bottom
                points[index + 2] = xStep.toFloat()
                // Bars grow upward from the baseline and are truncated to whole pixels; value 6
                // with stepH 100 reaches 600 px above.
                points[index + 3] = (1f * bottom - h * hRatio).toInt().toFloat() // draw upward
                // Steps by the truncated width, so a width of 3.125 px places the bars 3 px apart.
                xStep += lineW.toInt()
                canvas.drawLines(points, paint)
            }
        }
    }

    /**
     * Picks the active or inactive histogram paint on the next draw; no redraw is requested here.
     */
    override fun flipHistoColor(flag: Boolean) {
        histogramFlipped = flag
    }

    override fun flipTrackerColor(flag: Boolean) {
        currentTrackerPaint = if (flag) activeTrackerPaint else inactiveTrackerPaint
        invalidate()
    }

    /**
     * Only stores the config; paints take its colours only after setup runs.
     */
    override var measurementUIConfig: MeasurementUIConfiguration
        get() = measurementConfig
        set(measurementUIConfig) {
            measurementConfig = measurementUIConfig
        }

    /**
     * Layering order: mask, outline, progress, then histogram markers on top.
     */
    override fun onDraw(canvas: Canvas) {
        if (measurementUIConfig.showOverlay) {
            when {
                showMask -> {
                    drawMask(canvas)
                }
            }
            when (measurementUIConfig.measurementOutlineStyle) {
                MeasurementUIConfiguration.MeasurementOutlineStyle.CIRCLE -> {
                    circle?.let { canvas.drawCircle(it.centerX, it.centerY, it.radius, currentTrackerPaint) }
                }
                MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL -> {
                    oval?.let {
                        canvas.drawRoundRect(
                            it,
                            it.width() / 2,
                            it.width() / 2,
                            currentTrackerPaint
                        )
                    }
                }
            }
            if (showMeasurementProgress) {
                drawMeasurementProgress(canvas)
            }
        }
        // Markers need both the flag and a histogram array from setHistograms.
        if (histogramsShown) {
            histograms?.let {
                drawRegionMarkers(canvas,
                    if (histogramFlipped)
                        histogramPaint ?: redPaint
                    else
                        histogramInactivePaint ?: whitePaint
                )
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldW: Int, oldH: Int) {
        super.onSizeChanged(w, h, oldW, oldH)
        // Geometry is rebuilt only on a real size change, using the outline style current at that
        // moment.
        if (w != oldW || h != oldH) {

            circle = ImageUtils.getCircle(w, h)
            circle?.let { circle ->
                if (measurementUIConfig.measurementOutlineStyle == MeasurementUIConfiguration.MeasurementOutlineStyle.OVAL) {
                    oval = ImageUtils.getOvalRectBasedOnCircle(circle, w, h)
                    ovalPath.reset()
                    oval?.let {
                        ovalPath.addRoundRect(
                            it,
                            circle.radius,
                            circle.radius,
                            Path.Direction.CW
                        )
                    }
                    // forceClosed makes the measured length include the closing segment, giving
                    // the full perimeter.
                    pathMeasure = PathMeasure(ovalPath, true)
                } else {
                    circleRect = RectF(
                        circle.centerX - circle.radius,
                        circle.centerY - circle.radius,
                        circle.centerX + circle.radius,
                        circle.centerY + circle.radius
                    )
                }
            }
        }
        // The listener is told about every call, even when the size did not change.
        listener?.onSizeChanged(w, h, oldW, oldH)
    }

    override fun setHistogramColor(histogramColor: Paint) {
        histogramPaint = histogramColor
    }

    override fun setHistograms(
        histograms: FloatArray,
        regionCenters: FloatArray,
        imageWidth: Int,
        imageHeight: Int
    ) {
        // Keeps the caller's arrays by reference and does not redraw; the next draw uses them.
        this.histograms = histograms
        this.regionCenters = regionCenters
        this.imageWidth = imageWidth.toFloat()
        this.imageHeight = imageHeight.toFloat()
    }

    override fun setMeasurementUIConfiguration(measurementUIConfiguration: MeasurementUIConfiguration) {
        // Stored first so that setup below reads the new colours.
        measurementUIConfig = measurementUIConfiguration
        histogramsShown = measurementUIConfig.showHistograms

        setHistogramColor(measurementUIConfiguration.histogramActiveColor)

        val inactiveHistogramColor = measurementUIConfiguration.histogramInactiveColor
        histogramInactivePaint = Paint()
        histogramInactivePaint?.isAntiAlias = true
        histogramInactivePaint?.style = Paint.Style.FILL_AND_STROKE
        histogramInactivePaint?.strokeWidth = 3.0f
        histogramInactivePaint?.color = inactiveHistogramColor


        // Re-styles every paint from the config, resetting colours given earlier through
        // setTrackerColor.
        setup()
    }

    override fun setTrackerColor(trackerColor: Paint) {
        trackerPaint = trackerColor
    }

    /**
     * Outline strokes are 6 dp wide, and the dashed ones alternate 8 px drawn with 8 px gap.
     */
    override fun setup() {
        density = context.resources.displayMetrics.density
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        clearPaint.isAntiAlias = true
        redPaint.isAntiAlias = true
        redPaint.style = Paint.Style.FILL_AND_STROKE
        redPaint.strokeWidth = 3.0f
        redPaint.color = AnuraColor.RED.value
        whitePaint.isAntiAlias = true
        whitePaint.style = Paint.Style.FILL_AND_STROKE
        whitePaint.strokeWidth = 3.0f
        whitePaint.color = AnuraColor.WHITE.value
        currentTrackerPaint.isAntiAlias = true
        currentTrackerPaint.style = Paint.Style.STROKE
        currentTrackerPaint.strokeWidth = 6.0f * density + 0.05f
        currentTrackerPaint.color = measurementUIConfig.measurementOutlineInactiveColor
        currentTrackerPaint.pathEffect = DashPathEffect(floatArrayOf(8.0f, 8.0f), 0.0f)

        timerPaint.isAntiAlias = true
        timerPaint.textAlign = Paint.Align.CENTER
        timerPaint.textSize = 14 * density + 0.5f
        timerPaint.color = measurementUIConfig.timerTextColor

        dotPaint.isAntiAlias = true
        dotPaint.color = measurementUIConfig.measurementOutlineActiveColor
        activeOutlinePaint.isAntiAlias = true
        activeOutlinePaint.style = Paint.Style.STROKE
        activeOutlinePaint.strokeWidth = 6.0f * density + 0.05f
        activeOutlinePaint.color = measurementUIConfig.measurementOutlineActiveColor
        inactiveTrackerPaint.isAntiAlias = true
        inactiveTrackerPaint.style = Paint.Style.STROKE
        inactiveTrackerPaint.strokeWidth = 6.0f * density + 0.05f
        inactiveTrackerPaint.color = measurementUIConfig.measurementOutlineInactiveColor
        inactiveTrackerPaint.pathEffect = DashPathEffect(floatArrayOf(8.0f, 8.0f), 0.0f)
        activeTrackerPaint.isAntiAlias = true
        activeTrackerPaint.style = Paint.Style.STROKE
        activeTrackerPaint.strokeWidth = 6.0f * density + 0.05f
        activeTrackerPaint.color = measurementUIConfig.measurementOutlineActiveColor
        activeTrackerPaint.pathEffect = DashPathEffect(floatArrayOf(8.0f, 8.0f), 0.0f)

    }

    override fun showHistograms(show: Boolean) {
        // Takes effect on the next draw, which also needs histograms to be set.
        histogramsShown = show
    }

    override fun setHistogramColor(color: Int) {
        // Its 3 px stroke width is replaced by the bar width once drawOneBar uses it.
        histogramPaint = Paint()
        histogramPaint?.isAntiAlias = true
        histogramPaint?.style = Paint.Style.FILL_AND_STROKE
        histogramPaint?.strokeWidth = 3.0f
        histogramPaint?.color = color
    }

    override fun setTrackerColor(color: Int) {
        trackerPaint = Paint()
        trackerPaint?.isAntiAlias = true
        trackerPaint?.style = Paint.Style.STROKE
        trackerPaint?.strokeWidth = 6.0f * density + 0.05f
        trackerPaint?.color = color
        trackerPaint?.pathEffect = DashPathEffect(floatArrayOf(8.0f, 8.0f), 0.0f)
        // Replaces the arc and dot paints, so progress drawing takes this colour until setup
        // resets it from the config.
        activeOutlinePaint = Paint()
        activeOutlinePaint.isAntiAlias = true
        activeOutlinePaint.style = Paint.Style.STROKE
        activeOutlinePaint.strokeWidth = 6.0f * density + 0.05f
        activeOutlinePaint.color = color
        dotPaint = Paint()
        dotPaint.isAntiAlias = true
        dotPaint.color = color
    }

}
