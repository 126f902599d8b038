/*
 * Callbacks the host receives for invitation requests and kick actions.
 */
package com.evnomex.plugins.invitation;

import com.opentok.android.Connection;

public interface InvitationManagerListener {
    void onInvitationRequest();

    void onInvitationKickedOut(Connection connection);
}
