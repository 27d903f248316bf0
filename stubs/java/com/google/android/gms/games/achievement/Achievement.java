package com.google.android.gms.games.achievement;
/** Stand-in for the games services' Achievement: one achievement and its state. */
public interface Achievement { int STATE_UNLOCKED = 0; String getName(); String getAchievementId(); int getState(); }
