package com.google.android.gms.games.multiplayer;
/** Stand-in for the games services' Participant: a player in a room. */
public interface Participant { boolean isConnectedToRoom(); String getParticipantId(); }
