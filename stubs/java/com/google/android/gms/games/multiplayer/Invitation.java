package com.google.android.gms.games.multiplayer;
import android.os.Parcelable;
/** Stand-in for the games services' Invitation: another player's invitation to a room. */
public interface Invitation extends Parcelable { String getInvitationId(); }
