package com.google.android.gms.games.multiplayer;
/** Stand-in for the games services' OnInvitationReceivedListener: told of incoming invitations. */
public interface OnInvitationReceivedListener { void onInvitationReceived(Invitation invitation); void onInvitationRemoved(String invitationId); }
