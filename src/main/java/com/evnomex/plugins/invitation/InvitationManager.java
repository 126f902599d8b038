/*
 * Manages the invited-participant tiles laid over a video call. initialize builds a position
 * helper from the parent's current size and creates at most MAX_INVITED_USERS InvitationView
 * tiles. Host calls for a requested invitation, an attached subscriber or a dropped stream each
 * pick a tile by its status or by its subscriber. Call initialize after the parent has been laid
 * out, because its width and height are read at that moment. Taps inside a tile come back through
 * ViewEventsHandler to the listener.
 */
package com.evnomex.plugins.invitation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.opentok.android.Connection;
import com.opentok.android.Subscriber;
import com.evnomex.videoconsulta.utils.video.Constants;

import java.util.ArrayList;
import java.util.List;

public class InvitationManager {
    /**
     * With a value of 1 only one tile is ever built, so each finder below scans at most one entry.
     */
    public final static int MAX_INVITED_USERS = 1;

    private final Activity activity;
    private final ViewGroup parent;
    private InvitationPosition invitationPosition;
    private final InvitationManagerListener listener;
    private boolean initialized = false;
    private final List<InvitationView> invitationViewList = new ArrayList<>();

    public InvitationManager(Activity activity, ViewGroup parent, InvitationManagerListener listener) {
        this.activity = activity;
        this.parent = parent;
        this.listener = listener;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * A second call without destroy replaces the position helper but adds no tile, since addViews
     * stops once the list is full.
     */
    public void initialize(int localParticipantWidth, int localParticipantHeight, int marginSides, int marginTopBottom, float zIndex) {
        createPositionManager(localParticipantWidth, localParticipantHeight, marginSides, marginTopBottom, zIndex);
        addViews();
        initialized = true;
    }

    /**
     * Only a tile still in the add state moves to waiting; a waiting, left or streaming tile is
     * left as it is.
     */
    public void invitationRequested() {
        InvitationView invitationView = findFirstAddView();
        if (invitationView == null) {
            return;
        }

        invitationView.changeToWaitingStatus();
    }

    /**
     * Any tile that is not streaming is reused, so a tile in the add, waiting or left state takes
     * the subscriber; false means every tile is already streaming.
     */
    public boolean attachInvitedSubscriber(Subscriber subscriber, View streamingView) {
        InvitationView invitationView = findFirstAvailableView();
        if (invitationView == null) {
            return false;
        }

        invitationView.setSubscriber(subscriber);
        invitationView.changeToStreamingView(streamingView);
        return true;
    }

    /**
     * A drop after a kick tap resets the tile to the add state, and any other drop shows the left
     * view. In both cases the subscriber is cleared so later lookups skip this tile.
     */
    public boolean handleInvitedStreamDropped(Subscriber subscriber) {
        InvitationView invitationView = findViewForSubscriber(subscriber);
        if (invitationView == null) {
            return false;
        }

        if (invitationView.isKickedOut()) {
            invitationView.changeToInitStatus();
        } else {
            invitationView.changeToLeftView();
        }
        invitationView.setSubscriber(null);
        return true;
    }

    public void setVisibility(int visibility) {
        for (InvitationView invitationView : invitationViewList) {
            invitationView.setVisibility(visibility);
        }
    }

    public void reDrawView() {
        for (InvitationView invitationView : invitationViewList) {
            invitationView.reDrawView();
        }
    }

    public void destroy() {
        for (InvitationView invitationView : invitationViewList) {
            invitationView.destroy();
        }
        invitationViewList.clear();
        initialized = false;
    }

    private void createPositionManager(int localParticipantWidth, int localParticipantHeight, int marginSides, int marginTopBottom, float zIndex) {
        invitationPosition = new InvitationPosition(parent.getWidth(), parent.getHeight());
        invitationPosition.setLocalStreamSizes(localParticipantWidth, localParticipantHeight);
        invitationPosition.setMargins(marginSides, marginTopBottom);
        invitationPosition.setZindex(zIndex);
    }

    private void addViews() {
        if (invitationViewList.size() >= MAX_INVITED_USERS) {
            return;
        }
        InvitationView invitationView = new InvitationView(activity, parent, invitationPosition, new ViewEventsHandler());
        invitationView.manageViews();
        invitationViewList.add(invitationView);
    }

    private InvitationView findFirstAvailableView() {
        for (InvitationView invitationView : invitationViewList) {
            if (invitationView.getCurrentStatus() != Constants.INVITATION_STATUS.STREAMING) {
                return invitationView;
            }
        }
        return null;
    }

    private InvitationView findFirstAddView() {
        for (InvitationView invitationView : invitationViewList) {
            if (invitationView.getCurrentStatus() == Constants.INVITATION_STATUS.ADD_INVITATION) {
                return invitationView;
            }
        }
        return null;
    }

    private InvitationView findViewForSubscriber(Subscriber subscriber) {
        for (InvitationView invitationView : invitationViewList) {
            // Matching is by reference, so a null argument matches the first tile that has no
            // subscriber.
            if (invitationView.getSubscriber() == subscriber) {
                return invitationView;
            }
        }
        return null;
    }

    private class ViewEventsHandler implements InvitationViewListener {
        @Override
        public void onInvitationAddedClicked() {
            listener.onInvitationRequest();
        }

        @Override
        public void onInvitationKickClicked(Subscriber subscriber) {
            // If the subscriber or its stream is gone no connection is sent, even though the tile
            // has already marked itself kicked out.
            if (subscriber == null || subscriber.getStream() == null) {
                return;
            }
            Connection connection = subscriber.getStream().getConnection();
            listener.onInvitationKickedOut(connection);
        }
    }
}
