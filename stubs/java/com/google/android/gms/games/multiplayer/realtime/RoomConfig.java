package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Stand-in for the games services' RoomConfig: the listeners of a room to create or join, and the
 * invitation to accept. The stand-in has no other devices, so players to invite and auto-match
 * criteria are not kept: the host's part makes peers join.
 */
public class RoomConfig
{
	private RoomUpdateListener mRoomUpdateListener;
	private RealTimeMessageReceivedListener mMessageReceivedListener;
	private RoomStatusUpdateListener mRoomStatusUpdateListener;
	private String mInvitationId;

	public static Builder builder(RoomUpdateListener listener)
	{
		Builder builder = new Builder();
		builder.mConfig.mRoomUpdateListener = listener;
		return builder;
	}

	public static Bundle createAutoMatchCriteria(int min, int max, long exclusiveBitMask) { return new Bundle(); }

	public RoomUpdateListener getRoomUpdateListener() { return mRoomUpdateListener; }
	public RealTimeMessageReceivedListener getMessageReceivedListener() { return mMessageReceivedListener; }
	public RoomStatusUpdateListener getRoomStatusUpdateListener() { return mRoomStatusUpdateListener; }
	public String getInvitationId() { return mInvitationId; }

	public static class Builder
	{
		private final RoomConfig mConfig = new RoomConfig();

		public Builder setMessageReceivedListener(RealTimeMessageReceivedListener l) { mConfig.mMessageReceivedListener = l; return this; }
		public Builder setRoomStatusUpdateListener(RoomStatusUpdateListener l) { mConfig.mRoomStatusUpdateListener = l; return this; }
		public Builder setInvitationIdToAccept(String id) { mConfig.mInvitationId = id; return this; }
		public Builder addPlayersToInvite(ArrayList<String> ids) { return this; }
		public Builder setAutoMatchCriteria(Bundle criteria) { return this; }
		public RoomConfig build() { return mConfig; }
	}
}
