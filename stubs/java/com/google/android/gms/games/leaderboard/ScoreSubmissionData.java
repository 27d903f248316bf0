package com.google.android.gms.games.leaderboard;

/** Stand-in for the games services' ScoreSubmissionData: the board a score was submitted to. */
public class ScoreSubmissionData
{
	private final String mLeaderboardId;

	public ScoreSubmissionData(String leaderboardId) { mLeaderboardId = leaderboardId; }

	public String getLeaderboardId() { return mLeaderboardId; }
}
