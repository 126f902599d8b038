// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision, not served; native face landmarker): where the model is and what runs it.
package com.google.mediapipe.tasks.core;

public class BaseOptions {
    private final String modelAssetPath;
    private final Delegate delegate;

    private BaseOptions(Builder builder) {
        modelAssetPath = builder.modelAssetPath;
        delegate = builder.delegate;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String modelAssetPath() {
        return modelAssetPath;
    }

    public Delegate delegate() {
        return delegate;
    }

    public static class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String modelAssetPath) {
            this.modelAssetPath = modelAssetPath;
            return this;
        }

        public Builder setDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }

        /**
         * Builds with no check; the library's build throws IllegalArgumentException unless exactly
         * one model source (path, buffer or file) is set.
         */
        public BaseOptions build() {
            return new BaseOptions(this);
        }
    }
}
