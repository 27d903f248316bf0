/*
 * Uses an OAuth token pair kept in SharedPreferences under "oauth_token" and "oauth_token_secret"
 * to reach Twitter through twitter4j. Each method builds a new client from that pair. One method
 * checks the pair with a live call. The other looks up the user's name, passes it to DuelsLoader,
 * and posts the completed message.
 */
package com.garvetro.D15.twitter;

import android.content.SharedPreferences;

import com.garvetro.D15.DuelsLoader;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterUtils {
	public static boolean isAuthenticated(SharedPreferences prefs) {
		boolean rst = false;
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");
		// A missing key reads as an empty string, so this returns false without making any network
		// call.
		if (token.length() == 0 || secret.length() == 0) {
			return false;
		}
		try {
			AccessToken accessToken = new AccessToken(token, secret);
			Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer("YOUR_CONSUMER_KEY",
					"YOUR_CONSUMER_SECRET");
			twitter.setOAuthAccessToken(accessToken);
			// Verifies the stored token with a live API call
			twitter.getAccountSettings();
			rst = true;
		} catch (TwitterException e) {
			e.printStackTrace();
		}
		return rst;
	}

	public static void sendTweet(SharedPreferences prefs, String msg)
			throws Exception {
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");

		AccessToken accessToken = new AccessToken(token, secret);
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_CONSUMER_KEY",
				"YOUR_CONSUMER_SECRET");
		twitter.setOAuthAccessToken(accessToken);

		long userID = accessToken.getUserId ();
		// A failure here ends the method with an exception, before anything is posted.
		User user = twitter.showUser (userID);
		String userName = user.getName();
		
		// The name is stored on the loader before the message is completed.
		DuelsLoader.getInstance().setTwitterUserName(userName);
		
		String finalMessage = DuelsLoader.getInstance().fillMissingData(msg, DuelsLoader.ESocialNetworkName.E_SOCIAL_NETWORK_NAME_TWITTER);
		
		try {
			twitter.updateStatus(finalMessage);
			DuelsLoader.getInstance().TwitterPostSuccessfull();
		} catch (TwitterException ex) {
			ex.printStackTrace();
		}
	}
}
