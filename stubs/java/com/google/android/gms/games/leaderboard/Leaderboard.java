package com.google.android.gms.games.leaderboard;
import java.util.ArrayList;
/** Stand-in for the games services' Leaderboard: a board's variants. */
public interface Leaderboard { ArrayList<LeaderboardVariant> getVariants(); }
