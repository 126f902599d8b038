/*
 * Holds the size, margins and elevation shared by every invitation tile, and applies them as
 * FrameLayout parameters that pin a tile to the top-end corner of its container. The setters must
 * run before placeView, otherwise the tile gets a size of zero.
 */
package com.evnomex.plugins.invitation;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class InvitationPosition {
    private int localParticipantWidth;
    private int localParticipantHeight;
    private final int containerWidth;
    private final int containerHeight;
    private int marginSides;
    private int marginTopBottom;
    private float zindex;

    public InvitationPosition(int containerWidth, int containerHeight) {
        this.containerWidth = containerWidth;
        this.containerHeight = containerHeight;
    }

    public void setLocalStreamSizes(int localParticipantWidth, int localParticipantHeight) {
        this.localParticipantWidth = localParticipantWidth;
        this.localParticipantHeight = localParticipantHeight;
    }

    public void setMargins(int marginSides, int marginTopBottom) {
        this.marginSides = marginSides;
        this.marginTopBottom = marginTopBottom;
    }

    public void setZindex(float zindex) {
        this.zindex = zindex;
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

    /**
     * Example: a local size of 120 by 160 with margins 16 and 24 gives a 120 by 160 tile, 16
     * pixels in from the end edge and 24 down from the top. The gravity only takes effect when the
     * parent is a FrameLayout.
     */
    public void placeView(View view) {
        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(
                localParticipantWidth, localParticipantHeight
        );
        layoutParameters.gravity = Gravity.END | Gravity.TOP;
        layoutParameters.setMargins(marginSides, marginTopBottom, marginSides, marginTopBottom);
        view.setLayoutParams(layoutParameters);
        view.setTranslationZ(zindex); // Create a difference in Z from the main view
    }
}
