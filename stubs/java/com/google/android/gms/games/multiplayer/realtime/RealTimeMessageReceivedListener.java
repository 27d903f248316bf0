package com.google.android.gms.games.multiplayer.realtime;
/** Stand-in for the games services' RealTimeMessageReceivedListener: told of messages from the room. */
public interface RealTimeMessageReceivedListener { void onRealTimeMessageReceived(RealTimeMessage message); }
