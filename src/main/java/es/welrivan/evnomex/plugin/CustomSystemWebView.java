/*
 * Tells the page when a rendering change it asked for has reached the screen, by checking after
 * each draw whether the current drawingId has been reported yet.
 */
package es.welrivan.evnomex.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.webkit.WebView;

/**
 * The hidden web view of the integration. drawingId numbers the rendering changes the page asks for;
 * with notifyRendering on, the page is told (event "nativeRendering") once the view has drawn the
 * current one.
 */
public class CustomSystemWebView extends WebView {
    public int drawingId;
    public boolean notifyRendering;
    private int notifiedDrawingId;

    public CustomSystemWebView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the first draw after drawingId changes dispatches the event; later redraws of the
        // same id stay silent.
        if (notifyRendering && notifiedDrawingId != drawingId) {
            notifiedDrawingId = drawingId;
            evaluateJavascript("window.dispatchEvent(new CustomEvent('nativeRendering', {detail: " + drawingId + "}));", null);
        }
    }
}
