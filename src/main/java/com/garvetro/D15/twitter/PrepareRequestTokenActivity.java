package com.garvetro.D15.twitter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.garvetro.D15.DuelsLoader;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Authorises the app on the user's Twitter account, then tweets the message it was started with:
 * the browser opens at the request token's authorisation page and comes back with the callback
 * URI, whose verifier gives the access token.
 */
public class PrepareRequestTokenActivity extends Activity
{
	private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	// Declared in the manifest's intent filter of this activity.
	private static final String CALLBACK_URL = "duels-oauth://callback";

	private Twitter mTwitter;
	private volatile RequestToken mRequestToken;
	private String mMessage;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mMessage = getIntent().getStringExtra("com.garvetro.D15.tweet_msg");
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);

		new Thread()
		{
			public void run()
			{
				try
				{
					mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mRequestToken.getAuthorizationURL())));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					finish();
				}
			}
		}.start();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		if (uri == null || !uri.toString().startsWith(CALLBACK_URL))
			return;

		new Thread()
		{
			public void run()
			{
				try
				{
					AccessToken accessToken = mTwitter.getOAuthAccessToken(mRequestToken, uri.getQueryParameter("oauth_verifier"));
					SharedPreferences prefs = getSharedPreferences(DuelsLoader.TWITTER_PREFERENCES_ID, MODE_PRIVATE);
					prefs.edit().putString("oauth_token", accessToken.getToken()).putString("oauth_token_secret", accessToken.getTokenSecret()).commit();
					TwitterUtils.sendTweet(prefs, mMessage);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finish();
			}
		}.start();
	}
}
