package com.google.android.gms.games.achievement;

import java.util.List;

/** Stand-in for the games services' AchievementBuffer: loaded achievements, held in memory, so closing frees nothing. */
public class AchievementBuffer
{
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements) { mAchievements = achievements; }

	public int getCount() { return mAchievements.size(); }
	public Achievement get(int i) { return mAchievements.get(i); }
	public void close() {}
}
