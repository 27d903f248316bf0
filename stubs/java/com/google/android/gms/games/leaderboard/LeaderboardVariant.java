package com.google.android.gms.games.leaderboard;
/** Stand-in for the games services' LeaderboardVariant: a board's collection and time span, with the player's score. */
public interface LeaderboardVariant { int COLLECTION_PUBLIC = 0; int COLLECTION_SOCIAL = 1; int TIME_SPAN_ALL_TIME = 2;
	int getCollection(); int getTimeSpan(); long getNumScores(); boolean hasPlayerInfo(); long getRawPlayerScore(); long getPlayerRank(); }
