package com.swrve.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Swrve's analytics SDK, which sends an app's session events to Swrve's servers.
 * Here it keeps the events it is given, in order, as text: "session_start" (with the app id),
 * "resume", "pause" and "session_end".
 */
public class SwrveSDK
{
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void onCreate(Activity activity, String appId, String apiKey)
	{
		events.add("session_start " + appId);
	}

	public static void onResume()
	{
		events.add("resume");
	}

	public static void onPause()
	{
		events.add("pause");
	}

	public static void onDestroy()
	{
		events.add("session_end");
	}
}
