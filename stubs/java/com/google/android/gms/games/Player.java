package com.google.android.gms.games;
/** Stand-in for the games services' Player: the signed-in player. */
public interface Player { String getDisplayName(); }
