package com.google.android.gms.games.multiplayer.realtime;
/** Stand-in for the games services' RoomUpdateListener: told of a room created, joined, connected or left. */
public interface RoomUpdateListener { void onRoomCreated(int statusCode, Room room); void onJoinedRoom(int statusCode, Room room); void onLeftRoom(int statusCode, String roomId); void onRoomConnected(int statusCode, Room room); }
