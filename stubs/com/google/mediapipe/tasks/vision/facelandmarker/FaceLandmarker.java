// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision, not served; native face landmarker). It needs its model asset to open, finds no face by itself, and answers each image at once with the face
// a run has put in view through setFaceInView, the one way for a run to deliver what the camera would show.
package com.google.mediapipe.tasks.vision.facelandmarker;

import android.content.Context;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.ErrorListener;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceLandmarker {

    public interface ResultListener {
        void run(FaceLandmarkerResult result, MPImage image);
    }

    private static volatile List<NormalizedLandmark> faceInView;
    private final FaceLandmarkerOptions options;
    private long lastTimestampMs = -1;
    private boolean closed;

    private FaceLandmarker(FaceLandmarkerOptions options) {
        this.options = options;
    }

    /** The face landmarks in front of the camera from now on; null when there is no face. */
    public static void setFaceInView(List<NormalizedLandmark> landmarks) {
        faceInView = landmarks == null ? null : new ArrayList<>(landmarks);
    }

    public static FaceLandmarker createFromOptions(Context context, FaceLandmarkerOptions options) {
        try (InputStream model = context.getAssets().open(options.baseOptions.modelAssetPath())) {
            if (model.read() < 0) {
                throw new IllegalStateException("Empty model asset " + options.baseOptions.modelAssetPath());
            }
        } catch (IOException e) {
            throw new IllegalStateException("Model asset not found: " + options.baseOptions.modelAssetPath(), e);
        }
        return new FaceLandmarker(options);
    }

    /**
     * The library throws unless the running mode is LIVE_STREAM and hands the result to the
     * listener later on its own thread; here the mode is never checked, the listener runs at once
     * on the caller's thread, and at most one face is reported for any numFaces above zero.
     */
    public void detectAsync(MPImage image, long timestampMs) {
        if (closed) {
            throw new IllegalStateException("FaceLandmarker is closed");
        }
        if (timestampMs <= lastTimestampMs) {
            throw new IllegalArgumentException("Timestamps must increase");
        }
        lastTimestampMs = timestampMs;
        List<NormalizedLandmark> face = faceInView;
        List<List<NormalizedLandmark>> faces = new ArrayList<>();
        if (face != null && options.numFaces > 0) {
            faces.add(Collections.unmodifiableList(face));
        }
        options.resultListener.run(new FaceLandmarkerResult(faces, timestampMs), image);
    }

    public void close() {
        closed = true;
    }

    public static class FaceLandmarkerOptions {
        private final BaseOptions baseOptions;
        private final int numFaces;
        private final ResultListener resultListener;
        private final ErrorListener errorListener;

        private FaceLandmarkerOptions(Builder builder) {
            baseOptions = builder.baseOptions;
            numFaces = builder.numFaces;
            resultListener = builder.resultListener;
            errorListener = builder.errorListener;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private BaseOptions baseOptions;
            private int numFaces = 1;
            private RunningMode runningMode = RunningMode.IMAGE;
            private ResultListener resultListener;
            private ErrorListener errorListener;

            public Builder setBaseOptions(BaseOptions baseOptions) {
                this.baseOptions = baseOptions;
                return this;
            }

            public Builder setNumFaces(int numFaces) {
                this.numFaces = numFaces;
                return this;
            }

            /**
             * These settings are ignored: results carry landmarks only, with no blendshapes,
             * matrices or confidence thresholds.
             */
            public Builder setOutputFaceBlendshapes(boolean outputFaceBlendshapes) {
                return this;
            }

            public Builder setOutputFacialTransformationMatrixes(boolean outputFacialTransformationMatrixes) {
                return this;
            }

            public Builder setMinFaceDetectionConfidence(float confidence) {
                return this;
            }

            public Builder setMinFacePresenceConfidence(float confidence) {
                return this;
            }

            public Builder setMinTrackingConfidence(float confidence) {
                return this;
            }

            public Builder setRunningMode(RunningMode runningMode) {
                this.runningMode = runningMode;
                return this;
            }

            public Builder setResultListener(ResultListener resultListener) {
                this.resultListener = resultListener;
                return this;
            }

            public Builder setErrorListener(ErrorListener errorListener) {
                this.errorListener = errorListener;
                return this;
            }

            /**
             * Only this direction is checked; the library also rejects a result listener in IMAGE
             * or VIDEO mode.
             */
            public FaceLandmarkerOptions build() {
                if (runningMode == RunningMode.LIVE_STREAM && resultListener == null) {
                    throw new IllegalArgumentException("LIVE_STREAM needs a result listener");
                }
                return new FaceLandmarkerOptions(this);
            }
        }
    }
}
