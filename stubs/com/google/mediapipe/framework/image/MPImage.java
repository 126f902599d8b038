// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision, not served; native face landmarker): an image handed to a task.
package com.google.mediapipe.framework.image;

import java.io.Closeable;

public class MPImage implements Closeable {
    private final int width;
    private final int height;

    MPImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Does nothing here; the library's MPImage releases its image containers on close.
     */
    @Override
    public void close() {
    }
}
