package com.garvetro.D15;

import com.swrve.sdk.SwrveSDK;

/**
 * The analytics session, which follows DuelsLoader: it starts when the wrapper is made, then is
 * told of the activity's resume, pause and end.
 */
public class SwrveWrapper
{
	public SwrveWrapper()
	{
		SwrveSDK.onCreate(DuelsLoader.getInstance(), "YOUR_APP_ID", "YOUR_API_KEY");
	}

	public void Resume()
	{
		SwrveSDK.onResume();
	}

	public void Pause()
	{
		SwrveSDK.onPause();
	}

	public void Destroy()
	{
		SwrveSDK.onDestroy();
	}
}
