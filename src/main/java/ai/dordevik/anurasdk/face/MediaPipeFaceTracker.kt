/*
 * Adapts MediaPipe's face landmarker, run in live-stream mode, to the FaceTrackerAdapter contract.
 * open() builds options from the configuration and creates the landmarker. track() copies each
 * frame's pixel buffer into a reused ARGB bitmap and submits it asynchronously with a strictly
 * increasing timestamp. Results arrive through the landmarker's result listener: the first face's
 * normalized landmarks are scaled by the most recent frame's video format into a bounding rect and
 * named pose points, which are then handed to the adapter listener. open() must run before
 * track(), and close() releases the landmarker and the bitmap.
 */
package ai.dordevik.anurasdk.face

import ai.dordevik.anurasdk.core.AnuraVideoFrame
import ai.dordevik.anurasdk.core.VideoFormat
import ai.dordevik.anurasdk.error.AnuraError
import ai.dordevik.anurasdk.utils.AnuLogUtil
import ai.dordevik.dfx.Face
import ai.dordevik.dfx.PosePoint
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.SystemClock
import android.util.Size
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import java.nio.Buffer
import kotlin.math.max
import kotlin.math.min
import org.opencv.core.Point3
import org.opencv.core.Rect

class MediaPipeFaceTracker @JvmOverloads constructor(
    private val context: Context,
    private val configuration: MediaPipeFaceTrackerConfiguration =
        MediaPipeFaceTrackerConfiguration.defaultConfiguration()
) : FaceTrackerAdapter {
    private var listener: FaceTrackerAdapterListener? = null

    @Volatile
    private lateinit var videoFormat: VideoFormat

    /**
     * Reused for every frame and reallocated only when the frame size changes.
     */
    private var bitmap: Bitmap? = null

    /**
     * Holds the last timestamp sent to detectAsync; open() resets it to 0.
     */
    @Volatile
    private var lastTimestamp = 0L

    private lateinit var faceLandmarker: FaceLandmarker

    /**
     * Starts with poseValid false; handleResult() replaces it with each newly detected face and
     * clears poseValid when no face is found.
     */
    private var face: Face = Face().apply { poseValid = false }

    private fun buildOptions(): FaceLandmarker.FaceLandmarkerOptions {
        AnuLogUtil.d(
            "MediaPipeFaceTrackerAdapter",
            "Building FaceLandmarkerOptions with configuration: numFaces=${configuration.numFaces}, " +
                    "minFaceDetectionConfidence=${configuration.minFaceDetectionConfidence}, " +
                    "minFacePresenceConfidence=${configuration.minFacePresenceConfidence}, " +
                    "minTrackingConfidence=${configuration.minTrackingConfidence}, " +
                    "outputFaceBlendshapes=${configuration.outputFaceBlendshapes}, " +
                    "outputFacialTransformationMatrixes=${configuration.outputFacialTransformationMatrixes}, " +
                    "modelAssetPath=${configuration.modelAssetPath}, " +
                    "delegate=${configuration.delegate}"
        )

        // A BaseOptions object from the configuration takes precedence, in which case
        // modelAssetPath and delegate are not used here.
        val builder = FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(
                configuration.baseOptions
                    ?: BaseOptions.builder()
                        .setModelAssetPath(configuration.modelAssetPath)
                        .setDelegate(configuration.delegate)
                        .build()
            )
            .setNumFaces(configuration.numFaces)
            .setOutputFaceBlendshapes(configuration.outputFaceBlendshapes)
            .setOutputFacialTransformationMatrixes(
                configuration.outputFacialTransformationMatrixes
            )

        // Each threshold is set only when configured, otherwise the builder keeps MediaPipe's
        // default.
        configuration.minFaceDetectionConfidence?.let {
            builder.setMinFaceDetectionConfidence(it.toFloat())
        }
        configuration.minFacePresenceConfidence?.let {
            builder.setMinFacePresenceConfidence(it.toFloat())
        }
        configuration.minTrackingConfidence?.let {
            builder.setMinTrackingConfidence(it.toFloat())
        }

        // The customizer runs after the configuration values so it can override them, but running
        // mode and listeners are set afterwards, so it cannot replace those.
        configuration.faceLandmarkerOptionsCustomizer?.customize(builder)

        return builder
            .setRunningMode(RunningMode.LIVE_STREAM)
            .setResultListener { result, image -> onResult(result, image) }
            .setErrorListener { e -> onError(e) }
            .build()
    }

    /**
     * Can be called before open(), thanks to the isInitialized check; nulling the listener means
     * any later result notifies no one.
     */
    override fun close() {
        if (::faceLandmarker.isInitialized) {
            faceLandmarker.close()
        }
        bitmap?.recycle()
        bitmap = null
        listener = null
    }

    override fun open(listener: FaceTrackerAdapterListener): AnuraError {
        this.listener = listener
        lastTimestamp = 0L
        val delegate = configuration.delegate
        val model = configuration.modelAssetPath
        val device = Build.MANUFACTURER + "/" + Build.MODEL
        AnuLogUtil.d(
            "MediaPipeFaceTrackerAdapter",
            "Opening MediaPipeFaceTracker delegate=$delegate model=$model device=$device"
        )
        val openStart = SystemClock.elapsedRealtime()
        // Creation is synchronous and is timed only for the log.
        faceLandmarker = FaceLandmarker.createFromOptions(context, buildOptions())
        val took = SystemClock.elapsedRealtime() - openStart
        AnuLogUtil.d(
            "MediaPipeFaceTrackerAdapter",
            "MediaPipeFaceTracker opened elapsedMs=$took"
        )
        return AnuraError.Core.OK
    }

    override fun track(frame: AnuraVideoFrame, attributes: Array<String>): AnuraError {
        val image = frame.cvImage
        // A missing image, empty pixel data or a landmarker that was never opened all give ERROR
        // without calling detectAsync.
        if (image == null || frame.pixelData.isEmpty() || !::faceLandmarker.isInitialized) {
            AnuLogUtil.e(
                "MediaPipeFaceTrackerAdapter",
                "Frame doesn't have image, face is not recognized."
            )
            return AnuraError.Core.ERROR
        }

        videoFormat = frame.videoFormat
        // On the first frame bitmap is null, so the comparison fails and a bitmap is created.
        if (bitmap?.width != image.width() || bitmap?.height != image.height()) {
            bitmap?.recycle()
            bitmap =
                Bitmap.createBitmap(image.width(), image.height(), Bitmap.Config.ARGB_8888).apply {
                    setHasAlpha(false)
                    isPremultiplied = false
                }
        }

        (frame.pixelBuffer as Buffer).rewind()
        // The rewind on the previous line makes the copy start at position 0, because
        // copyPixelsFromBuffer reads from the buffer's current position.
        bitmap!!.copyPixelsFromBuffer(frame.pixelBuffer)
        // Timestamps passed to MediaPipe must be strictly increasing
        val frameTime = maxOf(System.currentTimeMillis(), lastTimestamp + 1)
        // Example: two frames in the same millisecond 1000 are sent as 1000 and 1001, and a wall
        // clock that steps back still yields lastTimestamp + 1.
        lastTimestamp = frameTime
        // Detection failures are only logged, so track() still returns OK.
        try {
            val mpImage = BitmapImageBuilder(bitmap!!).build()
            faceLandmarker.detectAsync(mpImage, frameTime)
        } catch (e: Exception) {
            AnuLogUtil.e("MediaPipeFaceTrackerAdapter", "Error when detecting face", e)
        }

        return AnuraError.Core.OK
    }

    private fun onResult(result: FaceLandmarkerResult, image: MPImage) {
        // The MPImage is left open: closing it would recycle the bitmap reused for the next
        // frame, which close() releases.
        handleResult(result)
    }

    /**
     * Errors reported by the landmarker are logged and forwarded to the optional listener from the
     * configuration.
     */
    private fun onError(e: RuntimeException) {
        AnuLogUtil.e("MediaPipeFaceTrackerAdapter", "MediaPipe error", e)
        configuration.errorListener?.onError(e)
    }

    private fun handleResult(result: FaceLandmarkerResult) {
        // Only the first face is used, even when numFaces allows more.
        val landmarks = result.faceLandmarks().firstOrNull()
        if (landmarks == null) {
            face.poseValid = false
            // Reports zero faces and skips onFacePointsTracked.
            listener?.onFaceDetected(0)
            return
        }

        // Landmarks are scaled by the video format stored in track(), not by the bitmap's size.
        val screenSize =
            Size(
                videoFormat.width,
                videoFormat.height
            )
        val faceRect = landmarks.toRect(screenSize)
        val face = Face()
        // The id is always "1", matching the single-entry map sent to the listener.
        face.id = "1"
        face.poseValid = true
        face.faceRect = faceRect

        val posePoints = HashMap<String, PosePoint>()
        // Each map entry names one pose point whose position is the average of several landmark
        // indices.
        MediaPipeFacePoints.MPEG4_POINT_TO_MEDIA_PIPE_POINT_MAP.forEach { (key, value) ->
            posePoints[key] = buildPosePoint(value, landmarks, screenSize)
        }
        // These points are keyed by their own landmark index, so each key must parse as an Int.
        MediaPipeFacePoints.facialLandmarksToBeDrawn.forEach { point ->
            posePoints[point] =
                buildPosePoint(arrayOf(point.toInt()), landmarks, screenSize)
        }
        face.posePoints = posePoints
        this.face = face

        val faceMap = hashMapOf("1" to face)
        // The count is always 1 here.
        listener?.onFaceDetected(faceMap.size)
        listener?.onFacePointsTracked(faceMap)
    }

    override fun setTrackingRegion(x: Int, y: Int, width: Int, height: Int) {
    }

    override fun stopTrack() {
    }

    companion object {
        /**
         * Builds a bounding box from the minimum and maximum normalized coordinates. Example: left
         * 0.25 and right 0.75 at width 640 give x 160 and w 320. x and y are clamped at 0, and w
         * and h at the screen size.
         */
        private fun List<NormalizedLandmark>.toRect(screenSize: Size): Rect {
            if (isEmpty()) {
                return Rect()
            }

            val xs = map { it.x() }
            val ys = map { it.y() }
            val left = xs.minOrNull() ?: 0f
            val top = ys.minOrNull() ?: 0f
            val right = xs.maxOrNull() ?: 0f
            val bottom = ys.maxOrNull() ?: 0f

            val x = max(0, (left * screenSize.width).toInt())
            val y = max(0, (top * screenSize.height).toInt())
            val w = min(screenSize.width, ((right - left) * screenSize.width).toInt())
            val h = min(screenSize.height, ((bottom - top) * screenSize.height).toInt())

            return Rect(x, y, w, h)
        }

        // Averages the given landmarks and scales them to pixel coordinates
        private fun buildPosePoint(
            landmarkIndices: Array<Int>,
            landmarks: List<NormalizedLandmark>,
            screenSize: Size
        ): PosePoint =
            PosePoint().apply {
                // Quality and validity are fixed, whatever the landmark confidence is.
                quality = 1f
                valid = true
                val dstPoint = Point3()
                // Sums the scaled coordinates, then divides by the count. Example: indices with x
                // 0.4 and 0.6 at width 100 sum to 100 and average to 50; z stays at Point3's
                // default.
                landmarkIndices.forEachIndexed { _, value ->
                    dstPoint.x += landmarks[value].x().toDouble() * screenSize.width
                    dstPoint.y += landmarks[value].y().toDouble() * screenSize.height
                }
                dstPoint.x /= landmarkIndices.size
                dstPoint.y /= landmarkIndices.size
                point = dstPoint
            }
    }
}
