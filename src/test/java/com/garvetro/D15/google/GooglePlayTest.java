/*
 * Exercises GooglePlay through DuelsLoader's native_ entry points: sign-in and sign-out, quick
 * games and who hosts, received message bundles, invitations, achievements and leaderboard pages.
 * Each test starts a visible, focused activity and stops it in @After. Replies from the Games
 * classes are delivered by draining the main looper, and any screen started for a result is
 * answered with answer(), which returns the result to the activity. Assertions read the native
 * calls recorded by ShadowNativeFunctions through called(), along with the static state of the
 * Games classes. After setup the player "Ann" is already signed in, as signsInAndOut's first
 * assertions show.
 */
package com.garvetro.D15.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.ShadowNativeFunctions.called;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.garvetro.D15.DuelsLoader;
import com.garvetro.D15.R;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.multiplayer.Multiplayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.ShadowNativeFunctions;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest
{
	private ActivityController<DuelsLoader> controller;
	private DuelsLoader activity;

	@Before
	public void start()
	{
		Host.setUp();
		// The activity is taken all the way to window focus before any test runs.
		controller = Robolectric.buildActivity(DuelsLoader.class).create().start().resume().visible().windowFocusChanged(true);
		activity = controller.get();
	}

	// Stopping disconnects, so GooglePlay's invitation poll timer finds nothing to do in later tests.
	@After
	public void stop()
	{
		controller.pause().stop();
	}

	private void idle()
	{
		// This runs everything posted to the main looper, including pending Games callbacks and
		// result handling.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The host's answer to the screen started last, whose action it returns
	private String answer(int resultCode, Intent data)
	{
		// getNextStartedActivityForResult removes the intent from the queue, so each call answers
		// the next screen. It must only be called after a screen has started, or reading .intent
		// throws NullPointerException.
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(screen, resultCode, data);
		// Draining afterwards lets the activity finish handling the result before the caller
		// checks it.
		idle();
		return screen.getAction();
	}

	private void signOutAndIn()
	{
		// The first call signs out and the second starts the sign-in screen. The player set next
		// is the one the screen's RESULT_OK signs in.
		activity.native_RequestGoogleSignInOut();
		idle();
		activity.native_RequestGoogleSignInOut();
		idle();
		// The player signs in on the sign-in screen.
		Games.setPlayer("Ann", "112233445566778899");
		answer(Activity.RESULT_OK, null);
	}

	@Test
	public void signsInAndOut()
	{
		// After setup the player is signed in and the game has been given the name "Ann".
		assertTrue(activity.native_IsSignedInToGoogle());
		assertTrue(called("SetGooglePlayPlayerName(Ann)"));
		activity.native_RequestGoogleSignInOut();
		idle();
		assertFalse(activity.native_IsSignedInToGoogle());
		// Signing out clears the game's achievements.
		assertTrue(called("ClearAllAchievements()"));
		// Signing in again needs the sign-in screen: cancelled, the player stays signed out.
		activity.native_RequestGoogleSignInOut();
		idle();
		// The screen's action ends with SIGN_IN. Cancelling it keeps the player signed out.
		assertTrue(answer(Activity.RESULT_CANCELED, null).endsWith("SIGN_IN"));
		assertFalse(activity.native_IsSignedInToGoogle());
		activity.native_RequestGoogleSignInOut();
		idle();
		// Switching the player to "Bob" proves that the name passed to the game comes from the new
		// sign-in.
		Games.setPlayer("Bob", "2");
		answer(Activity.RESULT_OK, null);
		assertTrue(activity.native_IsSignedInToGoogle());
		assertTrue(called("SetGooglePlayPlayerName(Bob)"));
	}

	@Test
	public void quickGameCreatesTheLobbyOnTheSideThatHosts()
	{
		// The greater participant id hosts; the player's is "p_1122...".
		activity.native_StartGooglePlayQuickGame();
		// The first search opens the waiting room. "p_9" sorts after "p_1122...", so the peer
		// hosts and no lobby is created.
		idle();
		assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getAction().endsWith("WAITING_ROOM"));
		Games.RealTimeMultiplayer.peerJoins("p_9");
		idle();
		assertFalse(called("CreateLobby()"));
		// Cleanup between the searches makes the second one start a fresh room. There "p_0" sorts
		// before the player's id, so this side hosts and calls CreateLobby.
		activity.native_StopAndCleanUpGooglePlay();
		idle();
		activity.native_StartGooglePlayQuickGame();
		idle();
		Games.RealTimeMultiplayer.peerJoins("p_0");
		idle();
		assertTrue(called("CreateLobby()"));
	}

	@Test
	public void readsReceivedBundlesAndTheSessionStruct() throws Exception
	{
		activity.native_StartGooglePlayQuickGame();
		idle();
		// This 20-character id, reversed, reads "hgfedcba9876543210_p", and its first 15
		// characters give the expected address.
		String peer = "p_0123456789abcdefgh";
		Games.RealTimeMultiplayer.peerJoins(peer);
		Games.RealTimeMultiplayer.peerSends(peer, new byte[] {1, 2, 3});
		// The second bundle starts with bytes FF FE FD FC. native_GetGooglePlayBZSession later
		// returns only the two bytes after those four, and SetProcessingInviteFlag(true) has been
		// called by then.
		Games.RealTimeMultiplayer.peerSends(peer, new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0xFD, (byte) 0xFC, 7, 8});
		idle();
		// The first bundle is {1, 2, 3}. After it is cleared none remain, so the second was not
		// queued as a data bundle.
		assertTrue(activity.native_AreGooglePlayBundlesAvailable());
		assertArrayEquals(new byte[] {1, 2, 3}, activity.native_GetGooglePlayBundleData());
		// The sender's address is its participant id reversed, cut to 15 characters.
		assertEquals("hgfedcba9876543", activity.native_GetGooglePlaySenderAddress());
		activity.native_ClearLastGooglePlayBundle();
		assertFalse(activity.native_AreGooglePlayBundlesAvailable());
		assertArrayEquals(new byte[] {7, 8}, activity.native_GetGooglePlayBZSession());
		assertTrue(called("SetProcessingInviteFlag(true)"));

		// Cleanup waits for the game thread to clear the bundle that it is reading.
		Games.RealTimeMultiplayer.peerSends(peer, new byte[] {4});
		idle();
		// The latch lets cleanup start only once the game thread has read the bundle, and before
		// it clears it 200 ms later.
		CountDownLatch read = new CountDownLatch(1);
		Thread game = new Thread(() -> {
			activity.native_GetGooglePlayBundleData();
			read.countDown();
			try { Thread.sleep(200); } catch (InterruptedException e) { }
			activity.native_ClearLastGooglePlayBundle();
		});
		Throwable[] fault = new Throwable[1];
		// An exception on another thread would not fail the test by itself, so it is kept here and
		// checked after join.
		game.setUncaughtExceptionHandler((t, e) -> fault[0] = e);
		game.start();
		read.await();
		// Cleanup is called while the game thread still holds the bundle, and join then waits for
		// that thread's clear to finish.
		activity.native_StopAndCleanUpGooglePlay();
		game.join();
		assertNull(fault[0]);
	}

	@Test
	public void popsOneInvitationAtATimeDeclinesItWhenDismissedAndAcceptsItOrFromTheInbox()
	{
		// Two invitations arrive together, yet only one PopInvitation reaches the game.
		Games.Invitations.addInvitation("first");
		Games.Invitations.addInvitation("second");
		idle();
		assertEquals(1, Collections.frequency(ShadowNativeFunctions.calls, "PopInvitation()"));
		// Dismissing declines the shown invitation, leaving only "second" open.
		activity.native_DismissGooglePlayInvitation();
		assertEquals("second", Games.Invitations.open.get(0).getInvitationId());
		assertEquals(1, Games.Invitations.open.size());
		// The game accepts a popped invitation through GooglePlay's instance.
		Games.Invitations.addInvitation("third");
		idle();
		assertEquals(2, Collections.frequency(ShadowNativeFunctions.calls, "PopInvitation()"));
		GooglePlay.getInstance().OnInvitationAccepted();
		idle();
		assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getAction().endsWith("WAITING_ROOM"));
		// Accepted from the inbox, it joins a room whose creator, the inviter, hosts.
		activity.native_ShowGooglePlayInvitations();
		// The inbox returns the chosen invitation in EXTRA_INVITATION. Accepting it removes it
		// from the open list and opens the waiting room.
		answer(Activity.RESULT_OK, new Intent().putExtra(Multiplayer.EXTRA_INVITATION, Games.Invitations.open.get(0)));
		assertTrue(Games.Invitations.open.isEmpty());
		assertTrue(shadowOf(activity).getNextStartedActivityForResult().intent.getAction().endsWith("WAITING_ROOM"));
		// In a quick game "p_0" would make this side host. Here the room was created by the
		// inviter, so no lobby is created.
		Games.RealTimeMultiplayer.peerJoins("p_0");
		idle();
		assertFalse(called("CreateLobby()"));
	}

	@Test
	public void showsDialog7WhenTheSearchTimesOut() throws Exception
	{
		// Reflection sets the private search delay to 1, so the timeout check fires almost at
		// once.
		Field delay = GooglePlay.class.getDeclaredField("mMultiplayerSearchDelay");
		delay.setAccessible(true);
		delay.setLong(GooglePlay.getInstance(), 1);
		activity.native_StartGooglePlayQuickGame();
		// The search timer runs on its own thread and posts its check to the main thread.
		for (long end = System.currentTimeMillis() + 10000; ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end; )
		{
			// The loop is capped at 10 s and stops as soon as an alert exists. If none appears,
			// the assertion below fails on the null dialog.
			Thread.sleep(10);
			idle();
		}
		assertEquals(activity.getString(R.string.multiplayer_search_timeout), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void unlocksAchievementsSignedInAndOut() throws Exception
	{
		// While signed in, achievement index 2 is unlocked through Games directly.
		activity.native_UnlockAchievement(2);
		assertEquals(Arrays.asList("CgkI5_jK1poREAIQAw"), Games.Achievements.unlocked);
		activity.native_RequestGoogleSignInOut();
		idle();
		// While signed out, index 3 is not sent to Games; it appears as a toast with the
		// achievement's name. Both ids are written to the list file on external storage, in unlock
		// order.
		activity.native_UnlockAchievement(3);
		assertEquals("Achievement : Battle Mastery", ShadowToast.getTextOfLatestToast());
		assertEquals(1, Games.Achievements.unlocked.size());
		File list = new File(Environment.getExternalStorageDirectory(), "Duels2015/Duels2015_Achievements.lst");
		assertEquals(Arrays.asList("CgkI5_jK1poREAIQAw", "CgkI5_jK1poREAIQBA"), Files.readAllLines(list.toPath()));
	}

	@Test
	public void loadsAchievementsIntoTheGameAgainAfterEachSignIn()
	{
		// Loading after an unlock reports index 2 to the game with flag true.
		activity.native_UnlockAchievement(2);
		activity.native_LoadAchievements();
		idle();
		assertTrue(called("AddAchievement(CgkI5_jK1poREAIQAw, 2, true)"));
		// The calls are cleared so the check after signOutAndIn sees only the reload done by the
		// new sign-in.
		ShadowNativeFunctions.calls.clear();
		signOutAndIn();
		assertTrue(called("AddAchievement(CgkI5_jK1poREAIQAw, 2, true)"));
	}

	@Test
	public void postsAndLoadsScoresWithPaging()
	{
		// Fourteen scores run from 100 to 1400. The player's 1050 ranks fifth, behind 1400, 1300,
		// 1200 and 1100, for 15 entries in all.
		for (int i = 1; i <= 14; i++)
			Games.Leaderboards.addScore("CgkI5_jK1poREAIQBw", "P" + i, "id" + i, i * 100);
		activity.native_PostScoreToLeaderboard(0, 1050);
		idle();
		// Arguments are board 0, scope OVERALL, offset 0 and page size 10, so this page holds
		// ranks 1 to 10, including P14 first and Ann fifth.
		activity.native_LoadLeaderboarScores(0, GooglePlay.LB_SCORE_SCOPE.LB_SCORE_SCOPE_OVERALL.ordinal(), 0, 10);
		idle();
		assertTrue(called("AddLeaderboardScore(P14, 1400, 1)"));
		assertTrue(called("AddLeaderboardScore(Ann, 1050, 5)"));
		ShadowNativeFunctions.calls.clear();
		// The page from offset 10 holds ranks 11 to 15. The exact list shows the order: entries
		// are cleared first, then added, then the player's info and the total of 15 are set.
		activity.native_LoadLeaderboarScores(0, GooglePlay.LB_SCORE_SCOPE.LB_SCORE_SCOPE_OVERALL.ordinal(), 10, 10);
		idle();
		assertEquals(Arrays.asList("ClearLeaderboardEntries()", "AddLeaderboardScore(P5, 500, 11)", "AddLeaderboardScore(P4, 400, 12)",
				"AddLeaderboardScore(P3, 300, 13)", "AddLeaderboardScore(P2, 200, 14)", "AddLeaderboardScore(P1, 100, 15)",
				"SetLeaderboardPlayerInfo(Ann, 1050, 5)", "SetLeaderboardTotalEntries(15)"), ShadowNativeFunctions.calls);
	}
}
