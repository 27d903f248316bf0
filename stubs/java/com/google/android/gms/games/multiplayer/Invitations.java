package com.google.android.gms.games.multiplayer;
import com.google.android.gms.common.api.Result;
/** Stand-in for the games services' Invitations: the answer of loading invitations. */
public interface Invitations { interface LoadInvitationsResult extends Result { InvitationBuffer getInvitations(); } }
