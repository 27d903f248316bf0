package com.google.android.gms.games.multiplayer;
/** Stand-in for the games services' Multiplayer: the extras of the multiplayer screens' answers. */
public interface Multiplayer { String EXTRA_INVITATION = "invitation"; String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players"; String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players"; }
