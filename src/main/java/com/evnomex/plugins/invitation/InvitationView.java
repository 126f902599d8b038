/*
 * Drives one invitation tile through the add, waiting, left and streaming statuses. Each change
 * method sets the status and calls manageViews. manageViews builds a fresh view for that status,
 * positions it and swaps it into the parent on the UI thread, so every transition replaces the
 * view rather than editing it. The kick flag lets the manager tell a kick from a participant
 * leaving when the stream drops.
 */
package com.evnomex.plugins.invitation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.opentok.android.Subscriber;
import com.evnomex.videoconsulta.utils.ui.invitation.InvitationStatusView;
import com.evnomex.videoconsulta.utils.video.Constants;

public class InvitationView {
    private final Activity activity;
    private final ViewGroup parent;
    private final InvitationPosition invitationPosition;
    private final InvitationViewListener invitationListener;
    private View streamingView;
    private View currentView;
    private Subscriber subscriber;

    private Constants.INVITATION_STATUS currentStatus = Constants.INVITATION_STATUS.ADD_INVITATION;
    /**
     * Set only by a kick tap, and cleared when the tile resets or starts streaming again.
     */
    private boolean isKickedOut = false;

    public InvitationView(Activity activity, ViewGroup parent, InvitationPosition invitationPosition, InvitationViewListener invitationListener) {
        this.activity = activity;
        this.parent = parent;
        this.invitationPosition = invitationPosition;
        this.invitationListener = invitationListener;

    }

    public void setSubscriber(Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    public Subscriber getSubscriber() {
        return subscriber;
    }
    /**
     * The default branch also covers the starting add status. Copying the old view's visibility
     * keeps a hidden tile hidden across status changes; on the first call there is no old view, so
     * the new one keeps its default.
     */
    public void manageViews() {
        View view;
        switch (currentStatus) {
            case WAITING:
                view = generateWaitingParticipantView();
                break;
            case LEFT:
                view = generateInvitedLeftView();
                break;
            case STREAMING:
                view = generateInvitedStreamView();
                break;
            default:
                view = generateAddParticipantView();
                break;
        }

        if (view != null) {
            invitationPosition.placeView(view);
            if (currentView != null) {
                view.setVisibility(currentView.getVisibility());
            }
        }

        // The old view is passed as an argument rather than read inside the posted task, because
        // currentView is reassigned on the next line before that task may run.
        switchViews(currentView, view);
        currentView = view;
    }

    public Constants.INVITATION_STATUS getCurrentStatus() {
        return currentStatus;
    }

    public void changeToInitStatus() {
        isKickedOut = false;
        currentStatus = Constants.INVITATION_STATUS.ADD_INVITATION;
        manageViews();
    }

    public void changeToWaitingStatus() {
        currentStatus = Constants.INVITATION_STATUS.WAITING;
        manageViews();
    }

    public void changeToStreamingView(View streamingView) {
        isKickedOut = false;
        this.streamingView = streamingView;
        currentStatus = Constants.INVITATION_STATUS.STREAMING;
        manageViews();
    }

    public void changeToLeftView() {
        currentStatus = Constants.INVITATION_STATUS.LEFT;
        manageViews();
    }

    public void setVisibility(int visibility) {
        // The change is posted to the UI thread, so it may land after this method returns; a null
        // current view is skipped.
        activity.runOnUiThread(() -> {
            if (currentView != null) {
                currentView.setVisibility(visibility);
            }
        });
    }

    /**
     * Removing and re-adding moves the tile to the end of the parent's children, so it is drawn
     * above views added since.
     */
    public void reDrawView() {
        activity.runOnUiThread(() -> {
            if (currentView != null) {
                parent.removeView(currentView);
                parent.addView(currentView);
            }
        });
    }

    public void destroy() {
        activity.runOnUiThread(() -> {
            if (currentView != null) {
                parent.removeView(currentView);
            }
        });
    }

    public boolean isKickedOut() {
        return isKickedOut;
    }

    private View generateAddParticipantView() {
        return InvitationStatusView.generateViewByStatus(
                activity,
                Constants.INVITATION_STATUS.ADD_INVITATION,
                invitationPosition.getLocalParticipantWidth(),
                invitationPosition.getLocalParticipantHeight(),
                this::onAddInvitationClicked
        );
    }

    private View generateWaitingParticipantView() {
        return InvitationStatusView.generateViewByStatus(
                activity,
                Constants.INVITATION_STATUS.WAITING,
                invitationPosition.getLocalParticipantWidth(),
                invitationPosition.getLocalParticipantHeight(),
                null
        );
    }


    private View generateInvitedLeftView() {
        return InvitationStatusView.generateViewByStatus(
                activity,
                Constants.INVITATION_STATUS.LEFT,
                invitationPosition.getLocalParticipantWidth(),
                invitationPosition.getLocalParticipantHeight(),
                () -> {
                    // Tapping the left view only switches this tile back to waiting; no listener
                    // is notified.
                    currentStatus = Constants.INVITATION_STATUS.WAITING;
                    manageViews();
                }
        );
    }

    private View generateInvitedStreamView() {
        // The cast assumes the streaming status view is a ViewGroup, and the weight below only
        // applies if that group is a LinearLayout.
        ViewGroup groupView = (ViewGroup) InvitationStatusView.generateViewByStatus(
                activity,
                Constants.INVITATION_STATUS.STREAMING,
                invitationPosition.getLocalParticipantWidth(),
                invitationPosition.getLocalParticipantHeight(),
                this::onKickInvitationClicked
        );

        FrameLayout streamingContainer = new FrameLayout(activity);
        LinearLayout.LayoutParams streamingLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        streamingLayoutParams.weight = 1.0f;
        streamingContainer.setLayoutParams(streamingLayoutParams);


        // Index 0 puts the video ahead of the status view's own children. runOnUiThread runs at
        // once on the UI thread and queues otherwise, so either way this task runs before the one
        // switchViews posts next. The container is therefore filled before the group is attached.
        // addView throws if streamingView already has a parent.
        activity.runOnUiThread(() -> {
            streamingContainer.addView(streamingView);
            groupView.addView(streamingContainer, 0);
        });

        return groupView;
    }

    private void onAddInvitationClicked() {
        invitationListener.onInvitationAddedClicked();
    }

    private void onKickInvitationClicked() {
        // The flag is set before the listener is called, so it stays true even when the manager
        // finds no stream to kick.
        isKickedOut = true;
        invitationListener.onInvitationKickClicked(subscriber);
    }

    /**
     * Removal comes before addition, so once this task finishes the parent holds only the new
     * tile.
     */
    private void switchViews(View currentView, View newView) {
        activity.runOnUiThread(() -> {
            if (currentView != null) {
                parent.removeView(currentView);
            }

            if (newView != null) {
                parent.addView(newView);
                invitationPosition.placeView(newView);
            }
        });
    }
}
