package com.google.android.gms.games.multiplayer;

import java.util.List;

/** Stand-in for the games services' InvitationBuffer: loaded invitations, held in memory, so closing frees nothing. */
public class InvitationBuffer
{
	private final List<Invitation> mInvitations;

	public InvitationBuffer(List<Invitation> invitations) { mInvitations = invitations; }

	public int getCount() { return mInvitations.size(); }
	public Invitation get(int i) { return mInvitations.get(i); }
	public void close() {}
}
