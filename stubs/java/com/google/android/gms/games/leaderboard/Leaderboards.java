package com.google.android.gms.games.leaderboard;
import com.google.android.gms.common.api.Result;
/** Stand-in for the games services' Leaderboards: the answers of submitting and loading scores. */
public interface Leaderboards {
	interface SubmitScoreResult extends Result { ScoreSubmissionData getScoreData(); }
	interface LoadScoresResult extends Result { LeaderboardScoreBuffer getScores(); Leaderboard getLeaderboard(); }
}
