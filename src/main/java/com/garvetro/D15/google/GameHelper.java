package com.garvetro.D15.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;

/**
 * Keeps the player signed in to Google Play games services: connects when the activity starts
 * and disconnects when it stops, resolves a failed sign-in that the player asked for, and tells
 * its listener whether signing in succeeded.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	public static final int CLIENT_GAMES = 1;

	// Request code of the screen that resolves a failed sign-in
	static final int RC_RESOLVE = 9001;

	// The activity result code of a failure that had no resolution screen
	static final int NO_ACTIVITY_RESULT_CODE = -100;

	public interface GameHelperListener
	{
		void onSignInFailed();
		void onSignInSucceeded();
	}

	/** Why signing in failed: the service's error code, and the resolution screen's result if it had one. */
	public static class SignInFailureReason
	{
		int mServiceErrorCode;
		int mActivityResultCode;

		SignInFailureReason(int serviceErrorCode, int activityResultCode)
		{
			mServiceErrorCode = serviceErrorCode;
			mActivityResultCode = activityResultCode;
		}

		@Override
		public String toString()
		{
			return "SignInFailureReason(serviceErrorCode:" + mServiceErrorCode + ", activityResultCode:" + mActivityResultCode + ")";
		}
	}

	private Activity mActivity;
	private int mClients;
	private GameHelperListener mListener;
	private GoogleApiClient mClient;

	private boolean mDebugLog = false;
	private String mDebugTag = "GameHelper";

	// Whether the player asked to sign in, so a failure may show its resolution screen
	private boolean mUserInitiatedSignIn = false;
	private ConnectionResult mConnectionResult;
	private SignInFailureReason mSignInFailureReason;

	// The invitation the player accepted to start the game, from the connection hint
	private String mInvitationId;

	public GameHelper(Activity activity, int clients)
	{
		mActivity = activity;
		mClients = clients;
	}

	public void enableDebugLog(boolean enabled, String tag)
	{
		mDebugLog = enabled;
		mDebugTag = tag;
	}

	public void setup(GameHelperListener listener)
	{
		mListener = listener;
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mActivity, this, this);
		if ((mClients & CLIENT_GAMES) != 0)
		{
			builder.addApi(Games.API);
		}
		mClient = builder.build();
	}

	public GoogleApiClient getApiClient()
	{
		return mClient;
	}

	/** Signs in by itself as the activity starts. */
	public void onStart(Activity act)
	{
		mActivity = act;
		debugLog("onStart: connecting");
		mClient.connect();
	}

	public void onStop()
	{
		debugLog("onStop: disconnecting");
		mClient.disconnect();
	}

	public void onActivityResult(int request, int response, Intent data)
	{
		if (request != RC_RESOLVE)
		{
			return;
		}
		if (response == Activity.RESULT_OK)
		{
			debugLog("resolution succeeded: connecting again");
			mClient.connect();
		}
		else
		{
			giveUp(new SignInFailureReason(mConnectionResult.getErrorCode(), response));
		}
	}

	public boolean isSignedIn()
	{
		return mClient != null && mClient.isConnected();
	}

	public void beginUserInitiatedSignIn()
	{
		mUserInitiatedSignIn = true;
		mSignInFailureReason = null;
		mClient.connect();
	}

	public void signOut()
	{
		if (!mClient.isConnected())
		{
			return;
		}
		debugLog("signing out");
		Games.signOut(mClient);
		mClient.disconnect();
	}

	public String getInvitationId()
	{
		return mInvitationId;
	}

	public boolean hasSignInError()
	{
		return mSignInFailureReason != null;
	}

	public SignInFailureReason getSignInError()
	{
		return mSignInFailureReason;
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		debugLog("onConnected");
		mInvitationId = null;
		if (connectionHint != null)
		{
			Invitation invitation = connectionHint.getParcelable(Multiplayer.EXTRA_INVITATION);
			if (invitation != null)
			{
				mInvitationId = invitation.getInvitationId();
			}
		}
		mUserInitiatedSignIn = false;
		mSignInFailureReason = null;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		debugLog("onConnectionSuspended: connecting again, cause " + cause);
		mClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		mConnectionResult = result;
		if (mUserInitiatedSignIn && result.hasResolution())
		{
			debugLog("onConnectionFailed: starting the resolution");
			result.startResolutionForResult(mActivity, RC_RESOLVE);
		}
		else
		{
			giveUp(new SignInFailureReason(result.getErrorCode(), NO_ACTIVITY_RESULT_CODE));
		}
	}

	private void giveUp(SignInFailureReason reason)
	{
		mUserInitiatedSignIn = false;
		mSignInFailureReason = reason;
		debugLog("sign-in failed: " + reason);
		mListener.onSignInFailed();
	}

	private void debugLog(String message)
	{
		if (mDebugLog)
		{
			Log.d(mDebugTag, message);
		}
	}
}
