// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision, not served; native face landmarker): wraps a bitmap as an MPImage.
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Only the bitmap's width and height are kept; the library's builder wraps the bitmap itself,
     * so its pixels reach the task.
     */
    public MPImage build() {
        return new MPImage(bitmap.getWidth(), bitmap.getHeight());
    }
}
