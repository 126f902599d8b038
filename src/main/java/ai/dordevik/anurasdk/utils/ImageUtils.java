/*
 * Geometry for fitting a camera image to the screen and placing a face target on it.
 * getImageViewPort scales the image to cover the screen, overflowing and centring it on one axis.
 * getFaceTargetBox converts the viewport's radius into percentages of the viewport, and
 * getTargetRect turns such percentages into a pixel rectangle in an image, clipped by
 * rectIntersect. getCircle and getOvalRectBasedOnCircle derive the on-screen outline from
 * MeasurementUIConfiguration ratios, and the oval reuses the circle's centre and radius.
 */
package ai.dordevik.anurasdk.utils;

import ai.dordevik.anurasdk.views.utils.MeasurementUIConfiguration;

import android.graphics.RectF;

import org.opencv.core.Rect;

public class ImageUtils {

    private static final String TAG = ImageUtils.class.getSimpleName();

    /**
     * Screen-pixel placement of the scaled image; X or Y is negative when the image overflows the
     * screen on that axis and is centred. radius is 0.60 of the screen side along which the image
     * overflows.
     */
    public static class ViewPort {
        public int viewportX;
        public int viewportY;
        public int viewportWidth;
        public int viewportHeight;
        public double radius;
    }

    public static class Circle {
        public float centerX;
        public float centerY;
        public float radius;

        @Override
        public String toString() {
            return "Circle{" +
                    "centerX=" + centerX +
                    ", centerY=" + centerY +
                    ", radius=" + radius +
                    '}';
        }
    }

    /**
     * Each value is a percentage of the image or viewport size. The defaults span the whole width
     * and height, centred horizontally at 75% down.
     */
    public static class FaceTargetBox {
        public double boxWidth_pct = 100.0;
        public double boxHeight_pct = 100.0;
        public double boxCenterX_pct = 50.0;
        public double boxCenterY_pct = 75.0;

        @Override
        public String toString() {
            return "FaceTargetBox{" +
                    "boxWidth_pct=" + boxWidth_pct +
                    ", boxHeight_pct=" + boxHeight_pct +
                    ", boxCenterX_pct=" + boxCenterX_pct +
                    ", boxCenterY_pct=" + boxCenterY_pct +
                    '}';
        }
    }

    /**
     * Overlap of two rectangles. Rectangles that only touch or are disjoint give an empty Rect,
     * e.g. (0,0,10,10) and (10,0,5,5) give w = 0. (0,0,10,10) and (5,5,10,10) give (5,5,5,5).
     */
    public static Rect rectIntersect(Rect a, Rect b) {
        final int x1 = Math.max(a.x, b.x);
        final int y1 = Math.max(a.y, b.y);
        final int x2 = Math.min(a.x + a.width, b.x + b.width);
        final int y2 = Math.min(a.y + a.height, b.y + b.height);

        final int w = x2 - x1;
        final int h = y2 - y1;

        if (w <= 0 || h <= 0) {
            return new Rect();
        }

        return new Rect(x1, y1, w, h);
    }

    /**
     * Percentages become pixels, truncated by the int casts, and the box is built around its
     * centre, then clipped to the image. With a 640x480 image and the defaults, the box is
     * (0,120,640,480), which clips to (0,120,640,360).
     */
    public static Rect getTargetRect(int imageWidth, int imageHeight, FaceTargetBox faceTargetBox) {
        final int targetWidth = (int) ((imageWidth * faceTargetBox.boxWidth_pct) / 100.0);
        final int targetHeight = (int) ((imageHeight * faceTargetBox.boxHeight_pct) / 100.0);
        final int targetX = (int) ((imageWidth * faceTargetBox.boxCenterX_pct) / 100.0);
        final int targetY = (int) ((imageHeight * faceTargetBox.boxCenterY_pct) / 100.0);

        Rect targetRect = new Rect(
                targetX - (targetWidth / 2),
                targetY - (targetHeight / 2),
                targetWidth, targetHeight);

        targetRect = rectIntersect(targetRect,
                new Rect(0, 0, imageWidth, imageHeight));

        return targetRect;
    }

    /**
     * Cover-style fit, e.g. a 1080x1920 screen (aspect 0.5625) and a 480x640 image (0.75): the
     * image is relatively wider, so the viewport is 1440x1920 at X = -(1440-1080)/2 = -180, with
     * radius 0.6*1080 = 648.
     */
    public static ViewPort getImageViewPort(int screenWidth, int screenHeight, int imageWidth, int imageHeight, boolean forPreview) {
        ViewPort viewPort = new ViewPort();

        float screenAspect = (float) screenWidth / screenHeight;
        float imageAspect = (float) imageWidth / imageHeight;

        float fitY = 0;

        AnuLogUtil.d(TAG, "Screen width: " + screenWidth + " height: " + screenHeight + " aspect: " + screenAspect);
        AnuLogUtil.d(TAG, "Image width: " + imageWidth + " height: " + imageHeight + " aspect: " + imageAspect);

        boolean isLandscape = screenWidth > screenHeight;

        if (imageAspect>screenAspect) {
            viewPort.viewportWidth = (int) ((imageAspect * screenHeight));
            viewPort.viewportHeight = screenHeight;
            viewPort.viewportX = -(viewPort.viewportWidth - screenWidth)/2;

            // Only in this branch does forPreview move the image down by the configured top-margin
            // ratio of the screen height; otherwise it stays at the top.
            if (forPreview) {
                if (isLandscape) {
                    fitY = MeasurementUIConfiguration.getMeasurementOutlineTopMarginLandscapeRatio();
                }
                else {
                    fitY = MeasurementUIConfiguration.getMeasurementOutlineTopMarginPortraitRatio();
                }
                viewPort.viewportY = (int)((screenHeight)*(fitY));
            }
            else {
                viewPort.viewportY = 0;
            }

            viewPort.radius = 0.60 * screenWidth;
        } else {
            // The image is relatively taller, so the width matches the screen and the extra height
            // is split above and below; forPreview has no effect here.
            viewPort.viewportWidth = screenWidth;
            viewPort.viewportHeight = (int) (screenWidth / imageAspect);
            viewPort.viewportX = 0;
            viewPort.viewportY = -(viewPort.viewportHeight - screenHeight)/2;
            viewPort.radius = 0.60 * screenHeight;
        }
        AnuLogUtil.d(TAG, "View port x: " + viewPort.viewportX + " y: " + viewPort.viewportY +
                " viewportWidth: " + viewPort.viewportWidth +
                " viewportHeight: " + viewPort.viewportHeight );

        return viewPort;
    }

    /**
     * The box side is the viewport diameter 2*radius, as a percentage of each viewport axis. In
     * the getImageViewPort example, 1296 px gives 90% of 1440 and 67.5% of 1920, and the centre Y
     * is (0.15*1920 + 648)/1920 = 48.75%.
     */
    public static FaceTargetBox getFaceTargetBox(int screenWidth, int screenHeight, int imageWidth, int imageHeight, boolean forPreview) {
        FaceTargetBox faceTargetBox = new FaceTargetBox();
        ViewPort viewPort = getImageViewPort(screenWidth, screenHeight, imageWidth, imageHeight, forPreview);
        double boxSize;

        boxSize = 2.0 * viewPort.radius;
        faceTargetBox.boxWidth_pct = boxSize / viewPort.viewportWidth * 100.0;

        faceTargetBox.boxHeight_pct = boxSize / viewPort.viewportHeight * 100.0;

        faceTargetBox.boxCenterX_pct = 50.0;

        faceTargetBox.boxCenterY_pct = (screenHeight*0.15 + viewPort.radius) / viewPort.viewportHeight * 100.0;

        return faceTargetBox;
    }
    /**
     * The radius scales the shorter screen side, which is the height in landscape and the width
     * otherwise, including square screens. The centre is offset by one radius, so the circle's top
     * edge sits exactly at the top margin.
     */
    public static Circle getCircle(int screenWidth, int screenHeight) {
        float fitR = 0, fitY = 0;

        boolean isLandscape = screenWidth > screenHeight;

        if (isLandscape) {
            fitR = MeasurementUIConfiguration.getMeasurementOutlineRadiusLandscapeRatio();
            fitY = MeasurementUIConfiguration.getMeasurementOutlineTopMarginLandscapeRatio();
        }
        else {
            fitR = MeasurementUIConfiguration.getMeasurementOutlineRadiusPortraitRatio();
            fitY = MeasurementUIConfiguration.getMeasurementOutlineTopMarginPortraitRatio();
        }

        float fitCircleY = (screenHeight * fitY);

        Circle circle = new Circle();
        float referenceSide = isLandscape ? screenHeight : screenWidth;

        // Get the dimensions of the circle.
        circle.radius = referenceSide * fitR;
        // Calculate the center of the screen.
        circle.centerX = screenWidth / 2.0f;
        circle.centerY = fitCircleY + circle.radius;

        AnuLogUtil.d(TAG, "getCircle: " + circle );
        return circle;
    }

    public static RectF getOvalRectBasedOnCircle(Circle circle, int screenWidth, int screenHeight) {
        float fitH;

        boolean isLandscape = screenWidth > screenHeight;

        if (isLandscape) {
            fitH = MeasurementUIConfiguration.getMeasurementOvalOutlineHeightLandscapeRatio();
        }
        else {
            fitH = MeasurementUIConfiguration.getMeasurementOvalOutlineHeightPortraitRatio();
        }

        // The oval keeps the circle's centre and diameter as its width, but its height comes from
        // a separate screen-height ratio, so its top and bottom need not match the circle's.
        float ovalHeight = screenHeight * fitH;
        // Calculate the dimensions of the boundary rectangle of the oval.
        return new RectF(/*Left   =*/circle.centerX - circle.radius,
                /*     Top  =*/circle.centerY - (ovalHeight / 2.0f),
                /*     Right=*/circle.centerX + circle.radius,
                /*     Bottom */circle.centerY + (ovalHeight / 2.0f));
    }
}
