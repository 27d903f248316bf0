package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for Google Play services' PendingResult: a service's answer, given to its callback on the main thread. */
public class PendingResult<R extends Result>
{
	private final R mResult;

	public PendingResult(R result) { mResult = result; }

	public void setResultCallback(ResultCallback<R> callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
	}
}
