package com.google.android.gms.games.achievement;
import com.google.android.gms.common.api.Result;
/** Stand-in for the games services' Achievements: the answer of loading achievements. */
public interface Achievements { interface LoadAchievementsResult extends Result { AchievementBuffer getAchievements(); } }
