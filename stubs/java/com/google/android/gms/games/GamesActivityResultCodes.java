package com.google.android.gms.games;
/** Stand-in for the games services' activity result codes. */
public final class GamesActivityResultCodes { public static final int RESULT_LEFT_ROOM = 10005; }
