// Stand-in for the OpenTok Android SDK's Publisher (camera publisher) and its Builder: see PublisherKit.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {

    public enum CameraCaptureResolution { LOW, MEDIUM, HIGH }

    public enum CameraCaptureFrameRate { FPS_30, FPS_15, FPS_7, FPS_1 }

    private boolean backCamera = false;

    private Publisher(Context context, String name, boolean audioTrack, boolean videoTrack, int width, int height) {
        super(context, name, audioTrack, videoTrack, width, height);
    }

    /**
     * Only flips a flag; no camera is switched.
     */
    public void cycleCamera() {
        backCamera = !backCamera;
    }

    public static class Builder {
        private final Context context;
        private String name;
        private boolean audioTrack = true;
        private boolean videoTrack = true;
        private CameraCaptureResolution resolution = CameraCaptureResolution.MEDIUM;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Ignored here, as is frameRate: the stream never takes a bitrate or frame rate from the
         * builder.
         */
        public Builder audioBitrate(int bitsPerSecond) {
            return this;
        }

        public Builder audioTrack(boolean audioTrack) {
            this.audioTrack = audioTrack;
            return this;
        }

        public Builder videoTrack(boolean videoTrack) {
            this.videoTrack = videoTrack;
            return this;
        }

        public Builder resolution(CameraCaptureResolution resolution) {
            this.resolution = resolution;
            return this;
        }

        public Builder frameRate(CameraCaptureFrameRate frameRate) {
            return this;
        }

        public Publisher build() {
            switch (resolution) {
                case LOW:  return new Publisher(context, name, audioTrack, videoTrack, 352, 288);
                case HIGH: return new Publisher(context, name, audioTrack, videoTrack, 1280, 720);
                default:   return new Publisher(context, name, audioTrack, videoTrack, 640, 480);
            }
        }
    }
}
