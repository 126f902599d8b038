/*
 * Only ADD_INVITATION returns false; every other status, null included, returns true, and callers
 * then give the view a size.
 */
package com.evnomex.videoconsulta.utils.invitation;

import com.evnomex.videoconsulta.utils.video.Constants;

public class InvitationUtils {
    public static boolean needsStreamSize(Constants.INVITATION_STATUS status) {
        return status != Constants.INVITATION_STATUS.ADD_INVITATION;
    }
}
