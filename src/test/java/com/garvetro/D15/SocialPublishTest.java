/*
 * Drives DuelsLoader's publish entry points for Twitter and Facebook under Robolectric, then
 * checks what reached SocialServer and which native calls were recorded. Each test builds a fresh
 * resumed activity with start() and polls with await(), which drains the main looper so that
 * posted callbacks and replies from other threads can land. The Twitter test walks the whole
 * authorisation round trip. DuelsLoader starts PrepareRequestTokenActivity, which opens a browser
 * URL; the test fetches that page without following redirects and hands the Location back to the
 * activity as its callback intent. Facebook is covered once with a token set directly and once
 * through LoginActivity's result.
 */
package com.garvetro.D15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.android.Facebook;
import com.garvetro.D15.DuelsLoader.ESocialNetworkName;
import com.garvetro.D15.facebook.FacebookConnector;
import com.garvetro.D15.twitter.PrepareRequestTokenActivity;
import com.garvetro.D15.twitter.TwitterUtils;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.Host;
import stubs.ShadowNativeFunctions;
import stubs.SocialServer;

/**
 * Publishing on Twitter and Facebook from the game, against the services' stand-in, whose user is
 * "Ann Example".
 */
@RunWith(RobolectricTestRunner.class)
public class SocialPublishTest
{
	/**
	 * Kept in a field so a test can drive later lifecycle steps, such as pause, on the same
	 * activity.
	 */
	private ActivityController<DuelsLoader> controller;

	/**
	 * Host.setUp runs before the activity is built, so whatever it prepares is in place by
	 * onCreate.
	 */
	private DuelsLoader start()
	{
		Host.setUp();
		controller = Robolectric.buildActivity(DuelsLoader.class).create().start().resume();
		return controller.get();
	}

	/** Waits, running the main looper, until the value is there (true or not null). */
	private static <T> T await(Supplier<T> value) throws InterruptedException
	{
		// The 20 s cap is measured by wall clock because replies can come from threads other than
		// the looper.
		long end = System.currentTimeMillis() + 20000;
		T result;
		// Both null and Boolean.FALSE count as not yet, so one helper can wait for an Intent to
		// appear or for a condition to turn true. Any other value, an empty string included, ends
		// the wait and is returned.
		while ((result = value.get()) == null || Boolean.FALSE.equals(result))
		{
			// The deadline is checked before each drain, so a condition that never holds fails
			// with "timed out" instead of hanging.
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep lets background threads make progress between looper drains.
			Thread.sleep(10);
		}
		return result;
	}

	@Test
	public void twitterAuthorisesInTheBrowserThenTweets() throws Exception
	{
		DuelsLoader a = start();
		// Argument 1 selects Twitter here and 0 selects Facebook in the other tests, as the
		// assertions show. The message still carries the $USER_NAME$ placeholder because no name
		// is known yet.
		a.native_performPublish("$USER_NAME$ won", 1, 0, null, null, null, null);
		// With no stored tokens, publishing starts the authorisation activity instead of tweeting,
		// and that intent carries the raw message.
		Intent prepare = shadowOf(a).getNextStartedActivity();
		assertEquals("$USER_NAME$ won", prepare.getStringExtra("com.garvetro.D15.tweet_msg"));

		// The activity is built from the captured intent so it sees the same extras. Only create
		// runs here, and the browser intent appears later, hence the await.
		ActivityController<PrepareRequestTokenActivity> p = Robolectric.buildActivity(PrepareRequestTokenActivity.class, prepare).create();
		Intent browser = await(() -> shadowOf(p.get()).getNextStartedActivity());
		// The user approves on the page, and the browser comes back with the callback URI.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// The redirect must not be followed, because its Location header is the callback URI the
		// activity expects to receive.
		page.setInstanceFollowRedirects(false);
		// newIntent delivers the callback the way a browser would; after it the activity finishes,
		// and await waits for that.
		p.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));
		await(() -> p.get().isFinishing());

		// Success shows both on the native side and on the server, where the placeholder has been
		// replaced by the user's name.
		assertTrue(ShadowNativeFunctions.called("TwitterPostSuccessfull()"));
		assertEquals(Arrays.asList("Ann Example won"), SocialServer.tweets);
		// With the tokens stored, the next tweet goes straight out.
		a.native_performPublish("$USER_NAME$ again", 1, 0, null, null, null, null);
		// No activity is started the second time, which shows the stored tokens were used.
		assertNull(shadowOf(a).getNextStartedActivity());
		await(() -> SocialServer.tweets.contains("Ann Example again"));
		// After pause the Twitter name is found in the activity's preferences, while the Facebook
		// name is empty because no Facebook login happened in this test.
		controller.pause();
		assertEquals("Ann Example", a.getPreferences(0).getString("twitter_user_name_key", null));
		assertEquals("", a.getPreferences(0).getString("facebook_user_name_key", null));

		// After the credentials are cleared, TwitterUtils must report no authentication for the
		// preferences named by TWITTER_PREFERENCES_ID.
		a.native_clearTwitterCredentials();
		assertFalse(TwitterUtils.isAuthenticated(a.getSharedPreferences(DuelsLoader.TWITTER_PREFERENCES_ID, 0)));
	}

	@Test
	public void facebookPostsWithAValidSession() throws Exception
	{
		DuelsLoader a = start();
		// The connector field is private, so reflection reaches it. A token plus an expiry 3600000
		// ms (one hour) ahead make the session valid, so the login screen is skipped.
		Facebook facebook = ReflectionHelpers.<FacebookConnector>getField(a, "mFacebookConnector").getFacebook();
		facebook.setAccessToken(SocialServer.facebookToken());
		facebook.setAccessExpires(System.currentTimeMillis() + 3600000);
		// Caption, image URL, title and link fill the wall post. The test checks the message, with
		// the name filled in, and the title, stored under "name".
		a.native_performPublish("$USER_NAME$ won", 0, 0, "Caption", "http://example.com/i.png", "Title", "http://example.com/");
		await(() -> ShadowNativeFunctions.called("FacebookPostSuccessfull()"));
		assertEquals("Ann Example won", SocialServer.wallPosts.get(0).get("message"));
		assertEquals("Title", SocialServer.wallPosts.get(0).get("name"));
	}

	@Test
	public void facebookLogsInThenPostsThenLogsOut() throws Exception
	{
		DuelsLoader a = start();
		a.native_performPublish("$USER_NAME$ won", 0, 0, null, null, null, null);
		// Without a valid session, publishing starts LoginActivity for a result.
		IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

		// The login screen returns the token that the user got by logging in.
		AccessToken token = AccessToken.createFromExistingAccessToken(SocialServer.facebookToken(), null, null, AccessTokenSource.WEB_VIEW, Arrays.asList("publish_stream"));
		// AuthorizationClient's Result and AuthorizationRequest are reached through Class.forName
		// and reflection, so a token result is built with a null request. It is then passed back
		// as the Serializable extra under LoginActivity's result key.
		Object result = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.AuthorizationClient$Result"), "createTokenResult",
				ClassParameter.from(Class.forName("com.facebook.AuthorizationClient$AuthorizationRequest"), null), ClassParameter.from(AccessToken.class, token));
		// receiveResult passes this to the activity's onActivityResult, as the login screen
		// returning would. The pending message is then posted, which the await below waits for.
		shadowOf(a).receiveResult(login.intent, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginActivity:Result", (Serializable) result));
		await(() -> ShadowNativeFunctions.called("FacebookPostSuccessfull()"));
		assertEquals("Ann Example won", SocialServer.wallPosts.get(0).get("message"));

		// The Facebook object is fetched before clearing so the same instance can be polled
		// afterwards.
		Facebook facebook = ReflectionHelpers.<FacebookConnector>getField(a, "mFacebookConnector").getFacebook();
		a.native_clearFacebookCredentials();
		// This is polled rather than asserted at once, so the session may become invalid some time
		// after the call returns.
		await(() -> !facebook.isSessionValid());
	}

	@Test
	public void fillMissingDataOfNullAndOfCountIsEmpty()
	{
		DuelsLoader a = start();
		// A name is set so that the empty results come from the null message and from the COUNT
		// value, not from a missing name.
		a.setTwitterUserName("Ann");
		assertEquals("", a.fillMissingData(null, ESocialNetworkName.E_SOCIAL_NETWORK_NAME_TWITTER));
		assertEquals("", a.fillMissingData("$USER_NAME$ won", ESocialNetworkName.E_SOCIAL_NETWORK_NAME_COUNT));
	}
}
