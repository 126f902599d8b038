/*
 * Holds read-only settings for a MediaPipe face landmarker, copied from a mutable Builder when
 * build() runs. Callers get a Builder from builder(), chain setters that each return that same
 * Builder, then call build(). defaultConfiguration() is builder().build() with nothing changed.
 * The confidence thresholds, base options and callbacks stay null until set, so an unset value is
 * distinct from a chosen one. Two callback interfaces let a caller edit the landmarker's options
 * builder directly and receive a result together with a landmark list.
 */
package ai.dordevik.anurasdk.face

import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.core.Delegate
import com.google.mediapipe.tasks.core.ErrorListener
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarkerResult
import kotlin.jvm.JvmStatic

/**
 * The private constructor leaves Builder.build() as the only way to create an instance. Each val
 * reads the builder's value at that moment, so later setter calls on the same Builder do not alter
 * a configuration already built.
 */
class MediaPipeFaceTrackerConfiguration private constructor(builder: Builder) {

    val baseOptions = builder.baseOptions
    val modelAssetPath = builder.modelAssetPath
    val delegate = builder.delegate
    val numFaces = builder.numFaces
    val minFaceDetectionConfidence = builder.minFaceDetectionConfidence
    val minFacePresenceConfidence = builder.minFacePresenceConfidence
    val minTrackingConfidence = builder.minTrackingConfidence
    val outputFaceBlendshapes = builder.outputFaceBlendshapes
    val outputFacialTransformationMatrixes = builder.outputFacialTransformationMatrixes
    val faceLandmarkerOptionsCustomizer = builder.faceLandmarkerOptionsCustomizer
    val faceLandmarkerResultListener = builder.faceLandmarkerResultListener
    val errorListener = builder.errorListener

    /**
     * Gets a FaceLandmarker options builder to change in place. It returns nothing, so any change
     * must be made on that builder.
     */
    interface FaceLandmarkerOptionsCustomizer {
        fun customize(builder: FaceLandmarker.FaceLandmarkerOptions.Builder)
    }

    interface FaceLandmarkerResultListener {
        fun onFaceLandmarkerResult(result: FaceLandmarkerResult, landmarks: List<NormalizedLandmark>)
    }

    /**
     * The internal constructor means code outside this module can only get a Builder through
     * builder().
     */
    class Builder internal constructor() {
        internal var baseOptions: BaseOptions? = null
        internal var modelAssetPath = DEFAULT_MODEL_ASSET_PATH
        /**
         * Defaults to GPU, and the default configuration inherits this.
         */
        internal var delegate = Delegate.GPU
        internal var numFaces = DEFAULT_NUM_FACES
        /**
         * These thresholds have no numeric default here. Null means no threshold was chosen.
         */
        internal var minFaceDetectionConfidence: Float? = null
        internal var minFacePresenceConfidence: Float? = null
        internal var minTrackingConfidence: Float? = null
        internal var outputFaceBlendshapes = false
        internal var outputFacialTransformationMatrixes = false
        internal var faceLandmarkerOptionsCustomizer: FaceLandmarkerOptionsCustomizer? = null
        internal var faceLandmarkerResultListener: FaceLandmarkerResultListener? = null
        internal var errorListener: ErrorListener? = null

        /**
         * Can be called more than once, and each call makes a new snapshot of the current
         * settings.
         */
        fun build(): MediaPipeFaceTrackerConfiguration = MediaPipeFaceTrackerConfiguration(this)

        fun setBaseOptions(baseOptions: BaseOptions) = apply { this.baseOptions = baseOptions }
        fun setModelAssetPath(modelAssetPath: String) = apply { this.modelAssetPath = modelAssetPath }
        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }
        fun setNumFaces(numFaces: Int) = apply { this.numFaces = numFaces }
        fun setMinFaceDetectionConfidence(confidence: Float) = apply { this.minFaceDetectionConfidence = confidence }
        fun setMinFacePresenceConfidence(confidence: Float) = apply { this.minFacePresenceConfidence = confidence }
        fun setMinTrackingConfidence(confidence: Float) = apply { this.minTrackingConfidence = confidence }
        fun setOutputFaceBlendshapes(outputFaceBlendshapes: Boolean) = apply { this.outputFaceBlendshapes = outputFaceBlendshapes }
        fun setOutputFacialTransformationMatrixes(outputFacialTransformationMatrixes: Boolean) = apply { this.outputFacialTransformationMatrixes = outputFacialTransformationMatrixes }
        /**
         * Passing null clears a previously set callback.
         */
        fun setFaceLandmarkerOptionsCustomizer(customizer: FaceLandmarkerOptionsCustomizer?) = apply { this.faceLandmarkerOptionsCustomizer = customizer }
        fun setFaceLandmarkerResultListener(listener: FaceLandmarkerResultListener?) = apply { this.faceLandmarkerResultListener = listener }
        fun setErrorListener(listener: ErrorListener?) = apply { this.errorListener = listener }
    }

    companion object {
        const val DEFAULT_MODEL_ASSET_PATH = "face_landmarker.task"
        const val DEFAULT_NUM_FACES = 1
        @JvmStatic
        fun builder(): Builder = Builder()
        @JvmStatic
        fun defaultConfiguration(): MediaPipeFaceTrackerConfiguration = builder().build()
    }
}
