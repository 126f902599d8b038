/*
 * Callbacks a tile sends when its add or kick button is tapped.
 */
package com.evnomex.plugins.invitation;

import com.opentok.android.Subscriber;

public interface InvitationViewListener {
    void onInvitationAddedClicked();

    void onInvitationKickClicked(Subscriber subscriber);
}
