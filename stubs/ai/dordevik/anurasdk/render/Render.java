// Stand-in for the Anura SDK's GL renderer (a renderer, not rebuilt): keeps the last frame it was given and draws nothing.
package ai.dordevik.anurasdk.render;

import ai.dordevik.anurasdk.core.AnuraVideoFrame;
import ai.dordevik.anurasdk.core.VideoFormat;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Render implements GLSurfaceView.Renderer {
    private final VideoFormat format;
    private final boolean ovalOutline;
    private AnuraVideoFrame lastFrame;

    private Render(VideoFormat format, boolean ovalOutline) {
        this.format = format;
        this.ovalOutline = ovalOutline;
    }

    public static Render createGL20Render(VideoFormat format, boolean ovalOutline) {
        return new Render(format, ovalOutline);
    }

    public void onFrame(AnuraVideoFrame frame) {
        lastFrame = frame;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    /**
     * Draws nothing in this stub, unlike the SDK's renderer, which draws the frames handed to
     * onFrame.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
