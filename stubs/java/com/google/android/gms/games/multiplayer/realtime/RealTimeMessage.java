package com.google.android.gms.games.multiplayer.realtime;

/** Stand-in for the games services' RealTimeMessage: bytes received from a participant of the room. */
public class RealTimeMessage
{
	private final String mSenderParticipantId;
	private final byte[] mData;

	public RealTimeMessage(String senderParticipantId, byte[] data)
	{
		mSenderParticipantId = senderParticipantId;
		mData = data;
	}

	public byte[] getMessageData() { return mData; }
	public String getSenderParticipantId() { return mSenderParticipantId; }
}
