// Stand-in for the Anura SDK's GL camera preview view (a renderer, not rebuilt): a plain view holding its renderer.
package ai.dordevik.anurasdk.render.opengl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.View;

public class GLSurfaceViewTracker extends View {
    private GLSurfaceView.Renderer renderer;

    public GLSurfaceViewTracker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
    }
}
