package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' API client: connects to the games service stand-in (Games),
 * and tells the connection, or why it failed, on the main thread.
 */
public class GoogleApiClient
{
	public interface ConnectionCallbacks { void onConnected(Bundle connectionHint); void onConnectionSuspended(int cause); }
	public interface OnConnectionFailedListener { void onConnectionFailed(ConnectionResult result); }

	public static class Builder
	{
		private final GoogleApiClient mClient = new GoogleApiClient();

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener)
		{
			mClient.mCallbacks.add(callbacks);
			mClient.mFailedListener = failedListener;
		}

		// The games API is the only one this stand-in serves.
		public Builder addApi(Api api) { return this; }
		public GoogleApiClient build() { return mClient; }
	}

	private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
	private OnConnectionFailedListener mFailedListener;

	private GoogleApiClient() {}

	public void registerConnectionCallbacks(ConnectionCallbacks callbacks) { mCallbacks.add(callbacks); }

	/** Does nothing when already connected. */
	public void connect()
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if (isConnected())
				return;
			ConnectionResult failure = Games.connect(this);
			if (failure != null)
				mFailedListener.onConnectionFailed(failure);
			else
				for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks))
					callbacks.onConnected(null);
		});
	}

	public void disconnect() { Games.disconnect(this); }
	public boolean isConnected() { return Games.isConnected(this); }
}
