package com.google.android.gms.games.multiplayer.realtime;
import com.google.android.gms.games.multiplayer.Participant;
import java.util.ArrayList;
/** Stand-in for the games services' Room: a real-time room and its participants. */
public interface Room { int ROOM_STATUS_ACTIVE = 3;
	String getRoomId(); int getStatus(); String getCreatorId(); ArrayList<String> getParticipantIds(); String getParticipantId(String playerId); ArrayList<Participant> getParticipants(); }
