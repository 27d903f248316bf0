package org.fmod;

import android.util.Log;

/**
 * Stand-in for FMOD's audio device, which feeds the native sound engine to the speaker. Here it
 * only knows whether it runs, and logs its starts and stops.
 */
public class FMODAudioDevice
{
	private boolean mRunning;

	public synchronized void start()
	{
		mRunning = true;
		Log.d("FMODAudioDevice", "started");
	}

	public synchronized void stop()
	{
		mRunning = false;
		Log.d("FMODAudioDevice", "stopped");
	}

	public synchronized boolean isRunning()
	{
		return mRunning;
	}
}
