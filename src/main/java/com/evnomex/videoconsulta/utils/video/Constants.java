/*
 * Groups shared video call constants; INVITATION_STATUS names the four states an invitation slot
 * can be in.
 */
package com.evnomex.videoconsulta.utils.video;

public class Constants {

    /** States of a guest invitation slot, shown by InvitationView. */
    public enum INVITATION_STATUS {
        ADD_INVITATION,
        WAITING,
        STREAMING,
        LEFT
    }
}
