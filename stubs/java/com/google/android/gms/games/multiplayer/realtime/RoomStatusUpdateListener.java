package com.google.android.gms.games.multiplayer.realtime;
import java.util.List;
/** Stand-in for the games services' RoomStatusUpdateListener: told of the peers of a room. */
public interface RoomStatusUpdateListener {
	void onRoomConnecting(Room room); void onRoomAutoMatching(Room room);
	void onPeerInvitedToRoom(Room room, List<String> ids); void onPeerDeclined(Room room, List<String> ids); void onPeerJoined(Room room, List<String> ids); void onPeerLeft(Room room, List<String> ids);
	void onDisconnectedFromRoom(Room room); void onPeersConnected(Room room, List<String> ids); void onPeersDisconnected(Room room, List<String> ids);
}
