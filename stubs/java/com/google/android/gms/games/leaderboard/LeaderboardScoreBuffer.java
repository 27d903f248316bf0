package com.google.android.gms.games.leaderboard;

import java.util.List;

/** Stand-in for the games services' LeaderboardScoreBuffer: loaded scores, held in memory until it is closed. */
public class LeaderboardScoreBuffer
{
	private List<LeaderboardScore> mScores;

	public LeaderboardScoreBuffer(List<LeaderboardScore> scores) { mScores = scores; }

	public int getCount() { return mScores.size(); }
	public LeaderboardScore get(int i) { return mScores.get(i); }
	public void close() { mScores = null; }
	public boolean isClosed() { return mScores == null; }
}
