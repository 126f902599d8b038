/*
 * Builds the view for one invitation status: the status picks a layout to inflate and, for three
 * statuses, a button whose click calls the caller's listener. WAITING gets no button hook, and
 * every status other than ADD_INVITATION gives the container the requested width and height.
 */
package com.evnomex.videoconsulta.utils.ui.invitation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evnomex.videoconsulta.utils.R;
import com.evnomex.videoconsulta.utils.invitation.InvitationUtils;
import com.evnomex.videoconsulta.utils.video.Constants;

public class InvitationStatusView {

    /**
     * Callback run when the action button of a status layout is clicked.
     */
    public interface LayoutActionListener {
        void onActionPerformed();
    }

    public static View generateViewByStatus(Context context, Constants.INVITATION_STATUS status, int width, int height, LayoutActionListener listener) {
        //Create container
        final FrameLayout newButton = new FrameLayout(context);
        newButton.setClickable(false);
        if(InvitationUtils.needsStreamSize(status)) {
            //Set size
            newButton.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        }
        //Inflate custom layout inside container
        LayoutInflater factory = LayoutInflater.from(context);
        // Passing the container as root with attachToRoot false gives the inflated root
        // FrameLayout layout params from its XML attributes without adding it to the container;
        // the method returns this inflated view, not the container.
        final View newButtonView = factory.inflate(getLayoutIdByStatus(status), newButton, false);
        //Set button to execute custom listener
        Integer actionResId = getActionResId(status);
        if(actionResId != null) {
            newButtonView.findViewById(actionResId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The null check runs at click time, so with a null listener the button can
                    // still be clicked but does nothing.
                    if(listener != null){
                        listener.onActionPerformed();
                    }
                }
            });
        }
        return newButtonView;
    }

    private static int getLayoutIdByStatus(Constants.INVITATION_STATUS status) {
        switch (status) {
            case ADD_INVITATION:
                return R.layout.invitation_button_layout;
            case WAITING:
                return R.layout.invited_user_waiting_connection_layout;
            case STREAMING:
                return R.layout.invited_user_stream_layout;
            case LEFT:
                return R.layout.invited_user_left_layout;
            default:
                return R.layout.invitation_button_layout;
        }
    }

    /**
     * Returns null for WAITING and for any other status with no listed action, and
     * generateViewByStatus then attaches no click listener.
     */
    private static Integer getActionResId(Constants.INVITATION_STATUS status) {
        switch (status) {
            case ADD_INVITATION:
                return R.id.btn_add_invitation;
            case LEFT:
                return R.id.btn_close;
            case STREAMING:
                return R.id.btn_kick;
            default: return null;
        }
    }
}
