/*
 * Wraps the SDK's Facebook object for one app id. login runs the SDK's authorize dialog and
 * reports the outcome to SessionEvents, while logout and postMessageOnWall make their requests on
 * new threads. Failures on those threads are only printed, so the only thing the game hears of is
 * a successful post.
 */
package com.garvetro.D15.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.garvetro.D15.DuelsLoader;

import org.json.JSONObject;

/**
 * Logs the user in to Facebook and posts on the user's wall, through the SDK's Facebook object.
 */
public class FacebookConnector
{
	private Facebook mFacebook;
	private Activity mActivity;
	private Context mContext;
	private String[] mPermissions;

	public FacebookConnector(String appId, Activity activity, Context context, String[] permissions)
	{
		mFacebook = new Facebook(appId);
		mActivity = activity;
		mContext = context;
		mPermissions = permissions;
	}

	public Facebook getFacebook()
	{
		return mFacebook;
	}

	public void login()
	{
		mFacebook.authorize(mActivity, mPermissions, new Facebook.DialogListener()
		{
			public void onComplete(Bundle values)
			{
				SessionEvents.onLoginSuccess();
			}

			public void onFacebookError(FacebookError error)
			{
				SessionEvents.onLoginError(error.getMessage());
			}

			public void onError(DialogError error)
			{
				SessionEvents.onLoginError(error.getMessage());
			}

			public void onCancel()
			{
				// A cancel counts as a login error, so the listeners waiting in SessionEvents are
				// released either way.
				SessionEvents.onLoginError("Action Canceled");
			}
		});
	}

	public void logout()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					mFacebook.logout(mContext);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void postMessageOnWall(final String msg, final String imageCaption, final String imageUrl, final String title, final String titleUrl)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					// Both requests below run in turn on this thread, the name request first.
					DuelsLoader loader = DuelsLoader.getInstance();
					// The user's name is stored on the loader before fillMissingData builds the
					// message.
					JSONObject me = new JSONObject(mFacebook.request("me"));
					loader.setFacebookUserName(me.getString("name"));

					Bundle parameters = new Bundle();
					parameters.putString("message", loader.fillMissingData(msg, DuelsLoader.ESocialNetworkName.E_SOCIAL_NETWORK_NAME_FACEBOOK));
					parameters.putString("caption", imageCaption);
					parameters.putString("picture", imageUrl);
					parameters.putString("name", title);
					parameters.putString("link", titleUrl);
					JSONObject post = new JSONObject(mFacebook.request("me/feed", parameters, "POST"));
					// Only a reply that holds a post id counts as success; any other reply, like
					// an exception, leaves the game untold.
					if (post.has("id"))
						loader.FacebookPostSuccessfull();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
}
