/*
 * Keeps the container size, the local participant size and the margins, and uses the size and
 * margins to pin a view to the top end corner of a FrameLayout parent. Call setLocalStreamSizes
 * and setMargins before placeView, because placeView reads the fields at that moment and unset
 * values are 0.
 */
package com.evnomex.videoconsulta.utils.invitation;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class InvitationPositionManager {

    private int containerWidth;
    private int containerHeight;

    private int localParticipantWidth;
    private int localParticipantHeight;

    private int marginSides;
    private int marginTopBottom;

    public InvitationPositionManager(int containerWidth, int containerHeight) {
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
    }

    public void setLocalStreamSizes(int width, int height) {
        this.localParticipantWidth = width;
        this.localParticipantHeight = height;
    }

    public void setMargins(int sides, int topBottom) {
        this.marginSides = sides;
        this.marginTopBottom = topBottom;
    }

    public int getContainerHeight() {
        return containerHeight;
    }

    public int getContainerWidth() {
        return containerWidth;
    }

    public int getLocalParticipantWidth() {
        return localParticipantWidth;
    }

    public int getLocalParticipantHeight() {
        return localParticipantHeight;
    }

    public int getMarginSides() {
        return marginSides;
    }

    public int getMarginTopBottom() {
        return marginTopBottom;
    }

    /**
     * These layout params take effect only if the view sits in a FrameLayout; END puts the view on
     * the right in left-to-right layouts. Example: setMargins(16, 24) gives 16 left and right and
     * 24 top and bottom.
     */
    public void placeView(View view) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(localParticipantWidth, localParticipantHeight);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.setMargins(marginSides, marginTopBottom, marginSides, marginTopBottom);
        view.setLayoutParams(lp);
    }
}
