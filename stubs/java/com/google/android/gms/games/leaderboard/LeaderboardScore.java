package com.google.android.gms.games.leaderboard;
/** Stand-in for the games services' LeaderboardScore: one player's score and rank. */
public interface LeaderboardScore { long getRank(); long getRawScore(); String getScoreHolderDisplayName(); }
