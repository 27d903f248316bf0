/*
 * Pairs a display name with an identifier, both fixed when the object is constructed.
 */
package com.garvetro.D15.google;

public class Leaderboard
{
    String mName;
    private String mID;

    public Leaderboard(String name, String id)
    {
        mName	= name;
        mID		= id;
    }

    String getID() { return mID; }
    String getName() { return mName; }
};
