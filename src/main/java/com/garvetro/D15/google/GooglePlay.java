/*
 * Connects the game to Google Play Games services for sign-in, real-time two-player rooms,
 * invitations, achievements and leaderboards, and relays results to the native layer through
 * NativeFunctions. The Android lifecycle methods drive the GameHelper, and Play Games callbacks
 * (room, message, invitation, connection) update shared state: the current room, several flags and
 * a queue of received message bundles. Game code sends with SendBundle and reads incoming data
 * with AreGooglePlayBundlesAvailable, GetGooglePlayBundleData, GetSenderAddress and
 * ClearLastGooglePlayBundle, in that order. Two semaphores guard the room reference and the bundle
 * being read, and three timers run on their own threads: invitation polling, a quick-match
 * cooldown and a search timeout.
 */
package com.garvetro.D15.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.garvetro.D15.DuelsLoader;
import com.garvetro.D15.NativeFunctions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * One instance is built by the host activity and published through getInstance once onCreate has
 * run; it serves as its own listener for every room, message, invitation and connection callback
 * it registers.
 */
public class GooglePlay implements GameHelper.GameHelperListener, RoomUpdateListener, RealTimeMessageReceivedListener, RoomStatusUpdateListener, OnInvitationReceivedListener, GoogleApiClient.ConnectionCallbacks {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on the first
	 * three, while the achievements and leaderboards codes are handed only to the helper.
	 */
	final static int RC_SELECT_PLAYERS = 10000;
	final static int RC_INVITATION_INBOX = 10001;
	final static int RC_WAITING_ROOM = 10002;
	final static int RC_ACHIEVEMENTS = 10003;
	final static int RC_LEADERBOARDS = 10004;

	// at least 2 players required for our game
	final static int MIN_PLAYERS = 2;

	// Helper object
	private GameHelper mHelper;

	// incoming invitation id if we're processing one
	private String mIncomingInvitationId;

	/**
	 * Room in use, set by onRoomCreated and onRoomConnected and cleared only by LeaveRoom;
	 * incoming messages are queued only while it is non-null, and SendBundle, the message receiver
	 * and LeaveRoom read it under mRoomCS.
	 */
	private Room                     mRoom;
	
	/**
	 * Payload of the last message that began with the four-byte invite marker, with the marker
	 * removed; GetBZSession hands it to native code.
	 */
	private byte[]					mBznetstruct;

	/**
	 * Score buffer from the last successful leaderboard load, kept open so loadMoreScores can page
	 * from it; it is closed whenever it is replaced or the leaderboard or scope changes.
	 */
	private LeaderboardScoreBuffer mlbBuffer;

	// Result callbacks
	private LoadAchievementsResultCallback loadAchievementsResultCallback = new LoadAchievementsResultCallback();
	private LoadScoresResultCallback loadScoresResultCallback = new LoadScoresResultCallback();
	private SubmitScoreResultCallback submitScoreResultCallback = new SubmitScoreResultCallback();
	private LoadInvitationsResultCallback loadInvitationsResultCallback = new LoadInvitationsResultCallback();

	// debug tag
	private String mDebugTag = "D15";

	// If debug log enabled
	private boolean mDebugLog = false;

	private boolean m_LoadAchievements = false;

	/**
	 * Collection asked for by the last fresh leaderboard load; the score callback matches variants
	 * against it.
	 */
	int mCurrentLBVisibility = LeaderboardVariant.COLLECTION_PUBLIC;

	/**
	 * Set when a room is joined from an invitation at sign-in, so onRoomConnected skips the
	 * lobby-creation step once and then clears it.
	 */
	boolean mbStartOnInvite = false;

	/**
	 * True while the pending room came from auto-matching; onRoomConnected then elects a host by
	 * participant ID instead of using the room creator.
	 */
	boolean mbQuickGame = false;

	/**
	 * One queued incoming message: a copy of its bytes and the sender address derived from the
	 * participant ID.
	 */
	private class ReceivedBundle {
		byte[]	mBytes;
		String	mSenderParticipantID;
	}
	
	
	// All the Achievements for the game
	private Achievement[] mAchievements = new Achievement[]{
			new Achievement("Apt Pupil","CgkI5_jK1poREAIQAQ"),
			new Achievement("Spellbook Crafter","CgkI5_jK1poREAIQAg"),
			new Achievement("Deft Duelist","CgkI5_jK1poREAIQAw"),
			new Achievement("Battle Mastery","CgkI5_jK1poREAIQBA"),
			new Achievement("Angel\ufffds Champion","CgkI5_jK1poREAIQBQ"),
			new Achievement("Necropolis Now","CgkI5_jK1poREAIQBg"),
			new Achievement("Mental Magic","CgkI5_jK1poREAIQCg"),
			new Achievement("Tomb Raider","CgkI5_jK1poREAIQCw"),
			new Achievement("Hedron Collector","CgkI5_jK1poREAIQDA"),
			new Achievement("Saviour of Shandalar","CgkI5_jK1poREAIQDQ"),
			new Achievement("Veteran Explorer","CgkI5_jK1poREAIQDg"),
			new Achievement("Inherit The Earth","CgkI5_jK1poREAIQDw"),
			new Achievement("Divine Choice","CgkI5_jK1poREAIQEA"),
			new Achievement("Defensive Line","CgkI5_jK1poREAIQEQ"),
			new Achievement("Pincer Movement","CgkI5_jK1poREAIQEg"),
			new Achievement("Angelbane","CgkI5_jK1poREAIQEw"),
			new Achievement("Out Of The Gutter","CgkI5_jK1poREAIQFA"),
			new Achievement("Why Did It Have To Be Snakes?","CgkI5_jK1poREAIQFQ"),
			new Achievement("It Must be Mine","CgkI5_jK1poREAIQFg"),
			new Achievement("Devout Disciple","CgkI5_jK1poREAIQFw"),
			new Achievement("Death From Above","CgkI5_jK1poREAIQGA"),
			new Achievement("Second Life","CgkI5_jK1poREAIQGQ"),
			new Achievement("Hat Trick","CgkI5_jK1poREAIQGg"),
			new Achievement("Five Creature Discount","CgkI5_jK1poREAIQGw"),
			new Achievement("Ingenuity","CgkI5_jK1poREAIQHA"),
			new Achievement("Spellstorm","CgkI5_jK1poREAIQHQ"),
			new Achievement("Not Again","CgkI5_jK1poREAIQHg"),
			new Achievement("Insult to Injury","CgkI5_jK1poREAIQHw"),
			new Achievement("Grateful Dead","CgkI5_jK1poREAIQIQ"),
			new Achievement("Rampant Growth","CgkI5_jK1poREAIQIg"),
			new Achievement("Welcome to the Club","CgkI5_jK1poREAIQKw"),
			new Achievement("Deconstructor","CgkI5_jK1poREAIQLA"),
			new Achievement("Murderous Tendencies","CgkI5_jK1poREAIQLQ"),
			new Achievement("Conflux Capacitor","CgkI5_jK1poREAIQLg"),
			new Achievement("Fly My Pretties","CgkI5_jK1poREAIQLw")
	};

	// All the Leaderboards for the game
	private Leaderboard[] mLeaderboards = new Leaderboard[]{
			new Leaderboard("LEADERBOARD_SINGLEPLAYER","CgkI5_jK1poREAIQBw"),
			new Leaderboard("LEADERBOARD_SINGLEPLAYER_M","FFFF"),
			new Leaderboard("LEADERBOARD_SINGLEPLAYER_W","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_2P","CgkI5_jK1poREAIQCA"),
			new Leaderboard("LEADERBOARD_RANKED_2P_M","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_2P_W","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_3P","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_4P","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_2HG","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_PLANECHASE_2P","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_PLANECHASE_3P","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_PLANECHASE_4P","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_PLANECHASE_4P_M","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_PLANECHASE_4P_W","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_SEALED_2P","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_SEALED_2P_M","FFFF"),
			new Leaderboard("LEADERBOARD_RANKED_SEALED_2P_W","FFFF")
	};

	/**
	 * Invitation polling repeats every 20 seconds, and the first poll comes 20 seconds after the
	 * timer is set up.
	 */
	private Timer mInvitationsPollTimer;
	private long mInvitationsPollTimerDelay = 20000;
	/**
	 * Runs once TimerOutCheck 120 seconds after a room is created, unless a connection, a
	 * cancelled waiting room or a re-creation cancels it first.
	 */
	private Timer mPreWaitingRoomTimer;
	private Timer mSearchTimer;
	private long mMultiplayerSearchDelay = 120000;
	/**
	 * Cooldown after starting a quick match or invite before mInWaitingRoom is cleared, so another
	 * attempt can begin.
	 */
	private long mPreWaitingRoomDelay = 10000;
	
	/**
	 * Held by the game thread from GetGooglePlayBundleData until ClearLastGooglePlayBundle; the
	 * receiver and StopAndCleanUp must acquire it before changing the queue, so the head entry is
	 * not removed while it is being read.
	 */
	private Semaphore mProcessingBundle = new Semaphore(1);
	/**
	 * Guards mRoom across sending, receiving and leaving; it is a non-reentrant permit, so code
	 * holding it must release it before calling LeaveRoom.
	 */
	private Semaphore mRoomCS = new Semaphore(1);
	
	/**
	 * While true, OnStartQuickGame and OnInvitePlayers do nothing; it is cleared by the cooldown
	 * timer, a cancelled player picker or waiting room, a connected room, or sign-in.
	 */
	private boolean mInWaitingRoom = false;

	/**
	 * Set while an invitation has been handed to native code and not yet answered; blocks further
	 * popups and polling.
	 */
	private boolean mbInvitationPopped = false;
	/**
	 * Set when an invitation poll starts; it keeps a second load from starting while one is
	 * pending or its invitation is still shown.
	 */
	private boolean mbInvitationsLoading = false;
	/**
	 * Set the first time native code asks for the sign-in state; invitation polling waits for it.
	 */
	private boolean mPastStartScreen = false;
	/**
	 * Room that the next StopAndCleanUp should actually leave; onRoomConnected fills it only if it
	 * is empty.
	 */
	private Room mRoomToStopAndCleanup = null;

	/**
	 * Index, within the loaded score buffer, of the first entry to display; mPreviousLBPosition
	 * holds the value before the last paging step so a failed load can restore it.
	 */
	private int mStartLBPosition = 0;
	private int mPreviousLBPosition = 0;
	/**
	 * Scope and leaderboard of the last request; a repeat of both pages the kept buffer, and
	 * anything else starts a fresh load.
	 */
	private LB_SCORE_SCOPE mPreviouslbScope = LB_SCORE_SCOPE.LB_SCORE_SCOPE_INVALID;
	private int mPreviouslbID = 0;

	/**
	 * Rank minus one of the first entry last displayed, compared with the next requested start
	 * position to decide the paging direction.
	 */
	private int mCurrentBZLBIndex = 0;

	// Single instance of the class
	private static GooglePlay mInstance;

	// Bundle Queue
	List<ReceivedBundle> mQueuedBundles = Collections.synchronizedList(new ArrayList<ReceivedBundle>());

	/**
	 * Must run before any other method, since it sets the shared instance and creates the helper
	 * that everything else calls; the connection callbacks are registered so onConnected can
	 * attach the invitation listener.
	 */
	public void onCreate(Bundle b) {
		mInstance = this;

		mHelper = new GameHelper(DuelsLoader.getInstance(), GameHelper.CLIENT_GAMES);

		if (mDebugLog)
		{
			mHelper.enableDebugLog(mDebugLog, mDebugTag);
		}

		mHelper.setup(this);
		mHelper.getApiClient().registerConnectionCallbacks(this);
	}

	public void onStart() {
		mHelper.onStart(DuelsLoader.getInstance());
	}

	/**
	 * Leaves any room before the helper stops, so the session does not stay in a room while the
	 * activity is stopped.
	 */
	public void onStop() {

		LeaveRoom(true);

		mHelper.onStop();
	}

	/**
	 * Forwards every result to the helper first so sign-in flows are completed, then handles the
	 * three multiplayer screens this class launches.
	 */
	public void onActivityResult(int request, int response, Intent data) {
		mHelper.onActivityResult(request, response, data);
		
		if (request == RC_INVITATION_INBOX)
		{
			// Both invitation flags are cleared whatever the outcome, so polling can resume.
			mbInvitationPopped = false;
			mbInvitationsLoading = false;	
			// got an invitation - see if it's valid
			if (response == Activity.RESULT_OK) {

				// leave everything cause we might be in quick match mode
				LeaveRoom(true); 

				// On RESULT_OK the inbox returns the chosen invitation in the extras; data is
				// assumed non-null here.
				Invitation invitation = data.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);

				// accept it!
				RoomConfig roomConfig = makeBasicRoomConfigBuilder()
						.setInvitationIdToAccept(invitation.getInvitationId())
						.build();

				Games.RealTimeMultiplayer.join(mHelper.getApiClient(), roomConfig);

			} else {
				// Cancelling the inbox declines the invitation last popped, if any.
				OnInvitationDismissed();
			}
		}
		else if (request == RC_SELECT_PLAYERS)
		{
			// RESULT_OK from the picker means at least the invitee list is present; any other code
			// just unlocks mInWaitingRoom for a new attempt.
			if (response != Activity.RESULT_OK) {
				// user canceled
				mInWaitingRoom = false;
			}
			else
			{
				// get the invitee list		
				final ArrayList<String> invitees = data.getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

				// get auto-match criteria
				Bundle autoMatchCriteria = null;

				// Both counts default to 0 when the picker adds no auto-match slots; a minimum
				// above 0 (OnInvitePlayers allows 1 to 1) turns the room into a quick game.
				int minAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
				int maxAutoMatchPlayers = data.getIntExtra(Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);

				if (minAutoMatchPlayers > 0) {
					autoMatchCriteria = RoomConfig.createAutoMatchCriteria(
							minAutoMatchPlayers, maxAutoMatchPlayers, 0);
				} else {
					autoMatchCriteria = null;
				}

				// create the room
				RoomConfig.Builder rtmConfigBuilder = makeBasicRoomConfigBuilder();
				rtmConfigBuilder.addPlayersToInvite(invitees);

				if (autoMatchCriteria != null) {
					mbQuickGame = true;
					rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
				}

				RoomConfig roomConfig = rtmConfigBuilder.build();
				Games.RealTimeMultiplayer.create(mHelper.getApiClient(), roomConfig);
			}
		}
		else if (request == RC_WAITING_ROOM)
		{
			// we got the result from the "waiting room" UI.
			if ((response == Activity.RESULT_CANCELED) || (response == GamesActivityResultCodes.RESULT_LEFT_ROOM))
			{
				// Cancelling or leaving the waiting room also stops the 120-second search timeout,
				// since there is no search left to time out.
				mInWaitingRoom = false;
				if (mSearchTimer != null)
				{
					mSearchTimer.cancel();
					mSearchTimer.purge();
					mSearchTimer = null;
				}
				// Leave the room.
				LeaveRoom(true);
			}
		}

	}

	protected boolean isSignedIn() {
		return mHelper.isSignedIn();
	}

	protected void beginUserInitiatedSignIn() {
		mHelper.beginUserInitiatedSignIn();
	}

	/**
	 * Native achievement state is cleared before the helper signs out.
	 */
	protected void signOut() {
		NativeFunctions.ClearAllAchievements();
		mHelper.signOut();
	}

	protected void enableDebugLog(boolean enabled, String tag) {
		// update the helper as well in case it was already initialized
		mDebugLog = true;
		mDebugTag = tag;
		if (mHelper != null)
		{
			mHelper.enableDebugLog(enabled, tag);
		}
	}

	protected String getInvitationId() {
		return mHelper.getInvitationId();
	}

	protected boolean hasSignInError() {
		return mHelper.hasSignInError();
	}

	protected GameHelper.SignInFailureReason getSignInError() {
		return mHelper.getSignInError();
	}

	/**
	 * Called by native code; it also marks the start screen as passed, which PollInvitations
	 * requires before it loads invitations.
	 */
	public boolean GetIsSignedInToGoogle()
	{
		mPastStartScreen = true;
		return isSignedIn();
	}

	public static GooglePlay getInstance()
	{
		return mInstance;
	}
	
	@Override
	public void onSignInFailed() {		
	}

	/**
	 * Every room built here reports room updates, status changes and messages back to this
	 * instance.
	 */
	private RoomConfig.Builder makeBasicRoomConfigBuilder() {
		RoomConfig.Builder builder = RoomConfig.builder(this);
		builder.setMessageReceivedListener(this);
		builder.setRoomStatusUpdateListener(this);
		return builder;
	}

	/**
	 * Resets all room and invitation state, since nothing from a previous session is still valid.
	 * Without wifi the user is signed straight out; otherwise the player name goes to native code,
	 * polling starts, a pending invitation from a notification is joined, and achievements are
	 * reloaded if they were asked for before sign-in.
	 */
	@Override
	public void onSignInSucceeded() {
		mbStartOnInvite = false;
		mInWaitingRoom = false;
		mbInvitationPopped = false;
		mbInvitationsLoading = false;
		mRoom = null;
		mRoomToStopAndCleanup = null;
		if (!DuelsLoader.getInstance().native_getWifiConnectivity())
		{
			signOut();
		}
		else
		{
			NativeFunctions.SetGooglePlayPlayerName(Games.Players.getCurrentPlayer(mHelper.getApiClient()).getDisplayName());
			SetupInvitationsPollTimer();

			// see if we got here after user tapped on an invitation
			if (getInvitationId() != null) {
				// we got an invitation id! We should leave the room first
				mbStartOnInvite = true;
				// Join is called after leaving so that only the invited room remains.
				LeaveRoom(true); // Won't actually leave if room == null
				// accept it
				RoomConfig.Builder builder = makeBasicRoomConfigBuilder();
				builder.setInvitationIdToAccept(getInvitationId());
				Games.RealTimeMultiplayer.join(mHelper.getApiClient(), builder.build());
			}

			if (m_LoadAchievements)
			{
				LoadAchievements();
			}
	
			DuelsLoader.getInstance().SetupInappBilling();
		}
	}

	public void onSignInButtonClicked() {
		beginUserInitiatedSignIn();
	}

	public void onSignOutButtonClicked() {
		signOut();
	}
	
	/**
	 * Game code checks this before GetGooglePlayBundleData, since that method and GetSenderAddress
	 * read the head entry with get(0), which throws on an empty list.
	 */
	public boolean AreGooglePlayBundlesAvailable()
	{			
		return mQueuedBundles.size() > 0;
	}

	/**
	 * Returns the head bundle and keeps mProcessingBundle held; the caller must call
	 * ClearLastGooglePlayBundle afterwards or the receiver thread blocks on its next message.
	 */
	public byte[] GetGooglePlayBundleData()
	{
		//We need to acquire here, and make sure we release at our convenience
		try {
			mProcessingBundle.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}		
		return mQueuedBundles.get(0).mBytes;
	}

	/**
	 * Removes the head entry read by GetGooglePlayBundleData and releases the permit that call
	 * took; calling it without a preceding get releases an extra permit.
	 */
	public void ClearLastGooglePlayBundle()
	{
		mQueuedBundles.remove(0);
		mProcessingBundle.release();
	}

	public byte[] GetBZSession()
	{
		return mBznetstruct;
	}

	/**
	 * Invite-marker messages replace the session struct and raise the native processing-invite
	 * flag; every other message is copied and queued with its sender address.
	 */
	@Override
	public void onRealTimeMessageReceived(RealTimeMessage rtm) {
		byte[] buf = rtm.getMessageData();

		// Messages starting with FF FE FD FC carry a session struct for an invite
		if (buf.length >= 4 && buf[0] == (byte)0xFF && buf[1] == (byte)0xFE && buf[2] == (byte)0xFD && buf[3] == (byte)0xFC)
		{
			// The struct is the message minus its four-byte marker: a 10-byte message gives a
			// 6-byte struct.
			mBznetstruct = new byte[buf.length - 4];

			System.arraycopy(buf, 4, mBznetstruct, 0, buf.length-4);

			NativeFunctions.SetProcessingInviteFlag(true);			
		}		
		else
		{			
			ReceivedBundle new_bundle = new ReceivedBundle();
			
			new_bundle.mBytes = new byte[buf.length];
			
			System.arraycopy(buf, 0, new_bundle.mBytes, 0, buf.length);
			
			// The sender address is the reversed participant ID, limited to 15 characters
			new_bundle.mSenderParticipantID = new StringBuilder(rtm.getSenderParticipantId()).reverse().toString();
			// For an ID such as "abcdef" the address is "fedcba"; a 20-character ID keeps the
			// first 15 characters of the reversed string, that is its last 15 reversed.
			new_bundle.mSenderParticipantID = new_bundle.mSenderParticipantID.substring(0, (new_bundle.mSenderParticipantID.length() <= 15 ? new_bundle.mSenderParticipantID.length() : 15));

			// Add to the bundle queue
			try {
				// Lock order is mRoomCS, then mProcessingBundle; the second wait lasts while the
				// game thread is reading the head bundle. Messages that arrive when no room is
				// held are dropped.
				mRoomCS.acquire();
				if (mRoom != null)
				{
					mProcessingBundle.acquire();
					mQueuedBundles.add(new_bundle);
					mProcessingBundle.release();
				}
				mRoomCS.release();
			} catch (InterruptedException e) {				
				Log.e(mDebugTag, "Can't add bundle",e);
			}			
		}	
	}
	
	@Override
	public void onPeersConnected(Room room, List<String> peers) {
		
	}

	@Override
	public void onPeersDisconnected(Room room, List<String> peers) {
		// Any peer disconnect ends the match, since the game is strictly two-player.
		LeaveRoom(true);		
	}

	@Override
	public void onRoomAutoMatching(Room room) {
	}

	@Override
	public void onRoomConnecting(Room room) {
	}

	@Override
	public void onPeerInvitedToRoom(Room room, List<String> invitedPlayerIds) {
	}

	@Override
	public void onPeerJoined(Room room, List<String> peerIds) {
	}

	/**
	 * Synchronized because both the invitation listener and the poll result callback call it. Only
	 * one invitation at a time is shown, and only when the native side reports GetIsGoogleNALType;
	 * the stored ID is what OnInvitationAccepted joins and OnInvitationDismissed declines.
	 */
	public synchronized void HandleIncomingInvite(Invitation inv)
	{
		// Only pop one invitation at a time
		if (NativeFunctions.GetIsGoogleNALType())
		{
			if (!mbInvitationPopped)
			{
				mbInvitationPopped = true;          
				mIncomingInvitationId = inv.getInvitationId();
				NativeFunctions.PopInvitation();
			}
		}
	}

	@Override
	public void onInvitationReceived(Invitation invitation) {
		HandleIncomingInvite(invitation);
	}

	@Override
	public void onInvitationRemoved(String invitationId) {
	}


	/**
	 * Called by native code once the user accepts the popped invitation; any current room is left
	 * before joining the invited one.
	 */
	public void OnInvitationAccepted() 
	{
		// accept invitation
		LeaveRoom(true);

		RoomConfig.Builder builder = makeBasicRoomConfigBuilder();
		builder.setInvitationIdToAccept(mIncomingInvitationId);
		Games.RealTimeMultiplayer.join(mHelper.getApiClient(), builder.build());

		mbInvitationPopped = false;
		mbInvitationsLoading = false;
	}

	/**
	 * mIncomingInvitationId is kept after declining, so a later poll that returns the same ID does
	 * not pop it again.
	 */
	public void OnInvitationDismissed() 
	{
		if (mIncomingInvitationId != null)
		{
			Games.RealTimeMultiplayer.declineInvitation(mHelper.getApiClient(), mIncomingInvitationId);
		}
		LeaveRoom(true);		
		mbInvitationPopped = false;
		mbInvitationsLoading = false;
	}

	public void OnDisplayInvitationInbox()
	{
		if (isSignedIn()) {
			Intent intent = Games.Invitations.getInvitationInboxIntent(mHelper.getApiClient());
			DuelsLoader.getInstance().startActivityForResult(intent, RC_INVITATION_INBOX);
		}
	}

	/**
	 * Auto-matches exactly one opponent (minimum 1, maximum 1, no exclusive bit mask) and locks
	 * out further attempts for the cooldown; without wifi the user is signed out, and when not
	 * signed in a sign-in is started instead.
	 */
	public void OnStartQuickGame()
	{
		if (!mInWaitingRoom) {
			if (isSignedIn()) {

				if (!DuelsLoader.getInstance().native_getWifiConnectivity())
				{
					signOut();
				}
				else
				{
					Bundle am = RoomConfig.createAutoMatchCriteria(1, 1, 0);

					RoomConfig.Builder rtmConfigBuilder = makeBasicRoomConfigBuilder();
					rtmConfigBuilder.setAutoMatchCriteria(am);

					RoomConfig roomConfig = rtmConfigBuilder.build();
					Games.RealTimeMultiplayer.create(mHelper.getApiClient(), roomConfig);

					mbQuickGame = true; 
					mInWaitingRoom = true;

					// Allow a new attempt only after 10 seconds.
					// Don't want to allow the user to spam quick match.
					StartPreWaitingRoomTimer();
				}
			}
			else
			{
				beginUserInitiatedSignIn();
			}
		}
	}

	/**
	 * Opens the player picker allowing one to MIN_PLAYERS - 1 auto-match slots, which is exactly
	 * one opponent; the room itself is created in onActivityResult once the picker returns.
	 */
	public void OnInvitePlayers()
	{
		if (!mInWaitingRoom) {
			if (isSignedIn()) {
				if (!DuelsLoader.getInstance().native_getWifiConnectivity())
				{
					signOut();
				}
				else
				{
					// select exactly 1 opponent
					final int minAutoMatchPlayers = 1;
					final int maxAutoMatchPlayers = MIN_PLAYERS - 1;

					Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(
							mHelper.getApiClient(), minAutoMatchPlayers, maxAutoMatchPlayers);

					DuelsLoader.getInstance().startActivityForResult(intent, RC_SELECT_PLAYERS);
					
					mbQuickGame = false; 
					mInWaitingRoom = true;
					// Allow a new attempt only after 10 seconds.
					// Don't want to allow the user to spam invite matches.
					StartPreWaitingRoomTimer();
				}
			}
			else
			{
				beginUserInitiatedSignIn();
			}
		}
	}

	/**
	 * Runs on the search timer thread, so the check hops to the UI thread; unless the room is
	 * already active after 120 seconds, the waiting room is closed and the timeout dialog shown.
	 */
	private void TimerOutCheck() {
		
		DuelsLoader.getInstance().runOnUiThread(new Runnable() {
			public void run() {

				if (mRoom != null && mRoom.getStatus() == Room.ROOM_STATUS_ACTIVE)
				{
					// the room is live so continue
				}
				else
				{
					DuelsLoader.getInstance().finishActivity(RC_WAITING_ROOM);
					DuelsLoader.getInstance().showDialog(DuelsLoader.MULTIPLAYER_SEARCH_TIMEOUT);
				}
			}
		});
	}

	/**
	 * Called from the poll timer thread; the checks and load run on the UI thread. Polling is
	 * skipped while an invitation is shown or loading, when signed out, when not of the NAL type,
	 * inside a room, or before the start screen is passed.
	 */
	private void PollInvitations() {
		DuelsLoader.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (!mbInvitationPopped && !mbInvitationsLoading && isSignedIn() && NativeFunctions.GetIsGoogleNALType() && (mRoom == null) && mPastStartScreen)
				{
					// Stays true after an invitation is handed over, until the inbox result,
					// OnInvitationAccepted or OnInvitationDismissed clears it, which pauses polling
					// meanwhile.
					mbInvitationsLoading = true;
					Games.Invitations.loadInvitations(mHelper.getApiClient()).setResultCallback(loadInvitationsResultCallback);
				}
			}
		});
	}

	/**
	 * Any previous poll timer is cancelled first, so repeated sign-ins leave a single polling
	 * timer.
	 */
	private void SetupInvitationsPollTimer()
	{
		if (mInvitationsPollTimer != null)
		{
			mInvitationsPollTimer.cancel();
			mInvitationsPollTimer.purge();
			mInvitationsPollTimer = null;
		}
		mInvitationsPollTimer = new Timer();
		mInvitationsPollTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				PollInvitations();
			}
		}, mInvitationsPollTimerDelay, mInvitationsPollTimerDelay);
	}

	/**
	 * The task runs on the timer's own thread and only clears mInWaitingRoom; restarting it
	 * cancels the earlier countdown.
	 */
	private void StartPreWaitingRoomTimer()
	{
		if (mPreWaitingRoomTimer != null)
		{
			mPreWaitingRoomTimer.cancel();
			mPreWaitingRoomTimer.purge();
			mPreWaitingRoomTimer = null;
		}
		mPreWaitingRoomTimer = new Timer();
		mPreWaitingRoomTimer.schedule(new TimerTask() {
			public void run() {
				mInWaitingRoom = false;
			}
		}, mPreWaitingRoomDelay);
	}

	/**
	 * Failed creation is ignored. On success the room is kept, the waiting room opened with
	 * Integer.MAX_VALUE as the minimum to start, so it waits for every participant, and the search
	 * timeout restarts.
	 */
	@Override
	public void onRoomCreated(int statusCode, Room room) {
		if (statusCode == GamesStatusCodes.STATUS_OK)
		{
			mRoom = room;
			// get waiting room intent
			Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(mHelper.getApiClient(), room, Integer.MAX_VALUE);
			DuelsLoader.getInstance().startActivityForResult(i, RC_WAITING_ROOM);
			if (mSearchTimer != null)
			{
				mSearchTimer.cancel();
				mSearchTimer.purge();
				mSearchTimer = null;
			}
			mSearchTimer = new Timer(); 
			mSearchTimer.schedule(new TimerTask() {
				public void run() {
					TimerOutCheck();
				}
			}, mMultiplayerSearchDelay);
		}
	}

	/**
	 * Joining opens the waiting room but neither sets mRoom nor starts the search timeout; mRoom
	 * is set once onRoomConnected fires.
	 */
	@Override
	public void onJoinedRoom(int statusCode, Room room) {
		if (statusCode == GamesStatusCodes.STATUS_OK)
		{
			Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(mHelper.getApiClient(), room, Integer.MAX_VALUE);
			DuelsLoader.getInstance().startActivityForResult(i, RC_WAITING_ROOM);
		}
	}

	/**
	 * The room is stored and stale bundles dropped whatever the status. For a two-person room that
	 * is not a repeat of an invite join, exactly one side creates the native lobby: in a quick
	 * game the participant with the greater ID, and in an invited game the room creator.
	 */
	@Override
	public void onRoomConnected(int statusCode, Room room) {
		mRoom = room;

		if (mRoomToStopAndCleanup == null)
		{
			mRoomToStopAndCleanup = room; 
		}

		if (mSearchTimer != null)
		{
			mSearchTimer.cancel();
			mSearchTimer.purge();
			mSearchTimer = null;
		}

		mQueuedBundles.clear();

		mInWaitingRoom = false;
		NativeFunctions.SetGooglePlayPlayerName(Games.Players.getCurrentPlayer(mHelper.getApiClient()).getDisplayName());
		//If we started from an invite we don't need to act here
		if (statusCode == GamesStatusCodes.STATUS_OK && (room.getParticipantIds().size() == 2))
		{
			if (mbStartOnInvite)
			{
				mbStartOnInvite = false;
			}
			else
			{
				// If we started from a Quick match we need to create the lobby ID and determine who creates it...
				// We'll rely on the ASC rule, Host will create the lobby 
				if (mbQuickGame)
				{
					mbQuickGame = false;
					String hostID;
					// The greater of the two IDs by String.compareTo becomes host: of "p_2" and
					// "p_1", "p_2" wins; with equal IDs the second entry is chosen.
					if (room.getParticipantIds().get(0).compareTo(room.getParticipantIds().get(1)) > 0)
					{
						hostID = room.getParticipantIds().get(0);
					}
					else
					{
						hostID = room.getParticipantIds().get(1);
					}

					String participantID  = room.getParticipantId(Games.Players.getCurrentPlayerId(mHelper.getApiClient()));
					if (participantID.equals(hostID))
					{
						// Create our own lobby
						NativeFunctions.CreateLobby();
					}					
				}
				else	
				{
					//First inviter is the creator
					String participantID  = room.getParticipantId(Games.Players.getCurrentPlayerId(mHelper.getApiClient()));
					if (participantID.equals(mRoom.getCreatorId()))
					{
						// Create our own lobby
						NativeFunctions.CreateLobby();
					}
				}
			}
		}
	}
	
	/**
	 * Counts participants currently connected to the room; with MIN_PLAYERS at 2, both players
	 * must be connected.
	 */
	boolean shouldStartGame(Room room) 
	{
		int connectedPlayers = 0;
		for (Participant p : room.getParticipants()) 
		{
			if (p.isConnectedToRoom()) 
			{
				++connectedPlayers;
			}
		}
		return connectedPlayers >= MIN_PLAYERS;
	}

	boolean shouldCancelGame(Room room) 
	{
		return false;
	}

	@Override
	public void onPeerDeclined(Room room, List<String> peers) 
	{
		LeaveRoom(true);
	}

	/**
	 * A departed peer ends the match on both sides: the room is left and the native lobby closed.
	 */
	@Override
	public void onPeerLeft(Room room, List<String> peers) 
	{
		LeaveRoom(true);	
		NativeFunctions.LeaveLobby();
	}

	/**
	 * The room is already gone here, so LeaveRoom(false) only drops the reference without calling
	 * leave.
	 */
	@Override
	public void onDisconnectedFromRoom(Room room) 
	{	
		LeaveRoom(false);
	}

	/**
	 * Confirms a completed leave; both match-mode flags are reset so the next connection starts
	 * clean.
	 */
	@Override
	public void onLeftRoom(int statusCode, String roomId) 
	{
		mbStartOnInvite = false;
		mbQuickGame = false;
		LeaveRoom(false);
	}

	/**
	 * Sends the same bytes as an unreliable message to each participant other than the local one,
	 * while holding mRoomCS so the room cannot be cleared mid-loop. A -1 return only logs a
	 * warning.
	 */
	public void SendBundle(byte[] pBytes) {


		// send to ALL connected participants
		try {
			mRoomCS.acquire();
			if (mRoom != null)
			{
				String participantID  = mRoom.getParticipantId(Games.Players.getCurrentPlayerId(mHelper.getApiClient()));
				for (Participant p : mRoom.getParticipants()) 
				{
					if (!p.getParticipantId().equals(participantID))
					{
						try {

							if (Games.RealTimeMultiplayer.sendUnreliableMessage(mHelper.getApiClient(), pBytes,
									mRoom.getRoomId(), p.getParticipantId()) == -1)
							{
								Log.w(mDebugTag, "Failed to send message size : " + pBytes.length);
							}
						} catch (Exception e) {
							// The permit is released before LeaveRoom, which acquires mRoomCS
							// itself; keeping it would block this thread for good.
							mRoomCS.release();
							Log.e(mDebugTag,"Probably NULL pointer exception from GooglePlay on sendReliableRealTimeMessage, Google wants to crash :)...", e);
							LeaveRoom(true);
							NativeFunctions.KillNetworkGame();
							return;

						}						
					}
				}
			}
			else
			{
				Log.v(mDebugTag, "Room Null can't send message");
			}
			mRoomCS.release();
		} catch (InterruptedException e) {
			Log.e(mDebugTag, "Error aquiring Mutex");
		}
	}

	// The local address is our reversed participant ID,
	// limited to its first 15 characters
	public String GetLocalAddress()
	{
		// Requires a current room; the address uses the same reverse-then-truncate rule as
		// incoming senders, so both sides compute matching addresses.
		String participantID = (new StringBuilder(mRoom.getParticipantId(Games.Players.getCurrentPlayerId(mHelper.getApiClient())))).reverse().toString();
		return participantID.substring(0,(participantID.length() <= 15 ? participantID.length() : 15));
	}

	/**
	 * Returns the sender of the head bundle, the one GetGooglePlayBundleData returned, so it
	 * belongs between that call and ClearLastGooglePlayBundle.
	 */
	public String GetSenderAddress()
	{	
		return mQueuedBundles.get(0).mSenderParticipantID;
	}

	/**
	 * Runs on the UI thread. If the room recorded for cleanup is the current one, it is left and
	 * the record cleared; otherwise the current room is only recorded, so a later call leaves it.
	 * The queue is cleared only after the game thread has released the bundle it is reading.
	 */
	public void StopAndCleanUp() 
	{
		DuelsLoader.getInstance().runOnUiThread(new Runnable() {
			public void run() {
				if (isSignedIn())
				{
					if (mRoomToStopAndCleanup == mRoom)
					{
						LeaveRoom(true);
						mRoomToStopAndCleanup = null;
					}
					else
					{
						mRoomToStopAndCleanup = mRoom; 
					}
				}
				// Clear the bundles, once the game thread has cleared the one it is reading
				try {
					mProcessingBundle.acquire();
					mQueuedBundles.clear();
					mProcessingBundle.release();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The flag is set even when signed out, so onSignInSucceeded loads achievements once sign-in
	 * completes.
	 */
	public void LoadAchievements()
	{
		if (isSignedIn())
		{
			Games.Achievements.load(mHelper.getApiClient(), false).setResultCallback(loadAchievementsResultCallback);
		}
		m_LoadAchievements = true;
	}

	/**
	 * The int is an index into mAchievements, with -1 meaning no achievement; each call also
	 * appends the ID to the local list file, so repeats give repeated lines.
	 */
	public void UnlockAchievement(int id)
	{
		if (id != -1)
		{
			UnlockAchievement(mAchievements[id].getID());
			SaveAchievementToExternalStorage(mAchievements[id].getID());
		}
	}
	
	/**
	 * Does nothing unless external storage is mounted read-write; mkdir's result is not checked
	 * because an existing folder is fine, and the file is opened in append mode.
	 */
	private void SaveAchievementToExternalStorage(String achID)
	{
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        String d15Storage = Environment.getExternalStorageDirectory().getAbsolutePath();
	        d15Storage += "/Duels2015";
	        
	        try
	        {	        
		        // Open the file in append mode
		        File path = new File(d15Storage);
		        path.mkdir();
		        File file = new File(path, "Duels2015_Achievements.lst");
		        FileWriter fstream = new FileWriter(file, true);
		        BufferedWriter out = new BufferedWriter(fstream);
		
		        // Write the data to the file
		        out.write(achID + "\n");
		
		        // Close the file
		        out.close();
		    }
		    catch (IOException e)
		    {
		        e.printStackTrace();
		    }
	    }
	}

	/**
	 * When signed out no unlock is sent; a toast shows the name if the ID is in mAchievements.
	 */
	public void UnlockAchievement(String id)
	{
		if (isSignedIn())
		{
			Games.Achievements.unlock(mHelper.getApiClient(),id);
		}
		else
		{
			int index = GetAchievementIndex(id);
			if (index != -1)
			{
				 Toast.makeText(DuelsLoader.getInstance(), "Achievement : " + mAchievements[index].getName(), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Linear search by ID; -1 when the ID is not in the table, and that value reaches native code
	 * unchanged from the load callback.
	 */
	public int GetAchievementIndex(String id)
	{
		for (int i = 0; i < mAchievements.length; i++)
		{
			if (mAchievements[i].getID().equals(id))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * -1 means no leaderboard; scores are sent only while the API client is connected, otherwise
	 * they are dropped.
	 */
	public void PostScoreToLeaderboard(int id, long score)
	{
		if (id != -1)
		{
			if (mHelper.getApiClient().isConnected()) {
				Games.Leaderboards.submitScoreImmediate(mHelper.getApiClient(),
										 mLeaderboards[id].getID(),
										 score).setResultCallback(submitScoreResultCallback);
			}
		}		
	}

	public enum LB_SCORE_SCOPE
	{
		LB_SCORE_SCOPE_ME,
		LB_SCORE_SCOPE_OVERALL,
		LB_SCORE_SCOPE_FIENDS,
		LB_SCORE_SCOPE_INVALID
	};

	/**
	 * Repeating the last leaderboard and scope pages through the kept buffer ten entries at a
	 * time; any other combination resets all paging state, closes the buffer and loads ten new
	 * entries with a forced reload. Does nothing when signed out.
	 */
	public void LoadLeaderboarScores(int lbID, LB_SCORE_SCOPE scope, int pStartPosition, int numberOfScores)
	{
		if (isSignedIn())
		{
			if (lbID == -1)
			{
				Log.e(mDebugTag, "Invalid leaderboard ID : " + lbID);
			}
			else
			{
				mPreviousLBPosition = mStartLBPosition;

				// pStartPosition is compared with mCurrentBZLBIndex, the rank minus one of the
				// first entry shown. A larger index pages up by 10, a smaller one pages down by
				// 10, and equal stays put. For example, starting at 0 with a request of 10, the
				// start moves to 10, and the callback shows entries 10 to 19, or 10 to 14 if only
				// 15 scores came back.
				if (mCurrentBZLBIndex > pStartPosition) // Move up the leaderboard
				{
					mStartLBPosition -= 10;
				}
				else
				if (mCurrentBZLBIndex < pStartPosition) // Move down the leaderboard
				{
					mStartLBPosition += 10;
				}

				if ((mPreviouslbScope == scope) && (mPreviouslbID == lbID))
				{
					if (mlbBuffer != null)
					{
						if (mStartLBPosition >= 0)
						{ 
							// A non-negative start passes direction 0 to loadMoreScores; a start
							// that went below zero is pinned to 0 and passes direction 1.
							Games.Leaderboards.loadMoreScores(mHelper.getApiClient(), mlbBuffer, 10, 0).setResultCallback(loadScoresResultCallback);
						}
						else
						{
							mStartLBPosition = 0;
							Games.Leaderboards.loadMoreScores(mHelper.getApiClient(), mlbBuffer, 10, 1).setResultCallback(loadScoresResultCallback);
						}
					}
					else
					{
						Log.e(mDebugTag, "Can't load more scores if scores didn't load at least once yet!");
					}
				}
				else
				{
					// The request is recorded before the load, so the next call with the same pair
					// pages instead of reloading.
					mPreviouslbScope = scope;
					mPreviouslbID = lbID;

					mStartLBPosition = 0;
					mPreviousLBPosition = 0;
					mCurrentBZLBIndex = 0;
					if (mlbBuffer != null)
					{
						mlbBuffer.close();
					}
					mlbBuffer = null;

					if (scope == LB_SCORE_SCOPE.LB_SCORE_SCOPE_OVERALL)
					{
						// mCurrentLBVisibility must match the collection requested, because the
						// result callback uses it to pick the variant for total entries and player
						// info.
						mCurrentLBVisibility = LeaderboardVariant.COLLECTION_PUBLIC;
						Games.Leaderboards.loadTopScores(mHelper.getApiClient(), mLeaderboards[lbID].getID(),
								LeaderboardVariant.TIME_SPAN_ALL_TIME,
								LeaderboardVariant.COLLECTION_PUBLIC,
								10, true).setResultCallback(loadScoresResultCallback);
					}
					else 
						if (scope == LB_SCORE_SCOPE.LB_SCORE_SCOPE_ME)
					{
						mCurrentLBVisibility = LeaderboardVariant.COLLECTION_PUBLIC;
						Games.Leaderboards.loadPlayerCenteredScores(mHelper.getApiClient(), mLeaderboards[lbID].getID(),
								LeaderboardVariant.TIME_SPAN_ALL_TIME,
								LeaderboardVariant.COLLECTION_PUBLIC,
								10, true).setResultCallback(loadScoresResultCallback);
					}
					else						
						if (scope == LB_SCORE_SCOPE.LB_SCORE_SCOPE_FIENDS)
					{
						mCurrentLBVisibility = LeaderboardVariant.COLLECTION_SOCIAL;
						Games.Leaderboards.loadTopScores(mHelper.getApiClient(), mLeaderboards[lbID].getID(),
								LeaderboardVariant.TIME_SPAN_ALL_TIME,
								LeaderboardVariant.COLLECTION_SOCIAL,
								10, true).setResultCallback(loadScoresResultCallback);
					}
					else
					{
						Log.e(mDebugTag, "Invalid leaderboard Scope : " + scope);
					}
				}
			}
		}
	}

	/**
	 * Used only by PostScoreToLeaderboard.
	 */
	private class SubmitScoreResultCallback implements ResultCallback<Leaderboards.SubmitScoreResult> {

		@Override
		public void onResult(Leaderboards.SubmitScoreResult scoreResult) {
			// Any status but STATUS_OK is logged and otherwise ignored.
			if (scoreResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK)
			{
				Log.w(mDebugTag,"Error submitting score : " + scoreResult.getStatus().getStatusCode() + " Leaderboard ID : " + scoreResult.getScoreData().getLeaderboardId());
			}
		}		
	}

	/**
	 * Shows up to ten entries of the loaded buffer from mStartLBPosition, records the rank of the
	 * first shown, then reports total entries and player info from the variant matching the
	 * requested collection over all time. If no variant matches, the total is 0 and player info is
	 * not sent. A failed load puts back the previous start position and reports an error.
	 */
	private class LoadScoresResultCallback implements ResultCallback<Leaderboards.LoadScoresResult> {

		@Override
		public void onResult(Leaderboards.LoadScoresResult scoreResult) {

			if (scoreResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
			{
				NativeFunctions.ClearLeaderboardEntries();
				// Display up to 10 entries from the current start position

				// The new buffer replaces the kept one, which is closed; the new one stays open
				// for paging.
				if (mlbBuffer != null)
				{
					mlbBuffer.close();
				}
				mlbBuffer = scoreResult.getScores();

				int maxLBPosition;

				if ((mStartLBPosition + 10) < scoreResult.getScores().getCount())
				{
					maxLBPosition = mStartLBPosition + 10;
				}
				else
				{
					maxLBPosition = scoreResult.getScores().getCount();				
				}

				for (int i = mStartLBPosition; i < maxLBPosition; i++)
				{	
					LeaderboardScore lbScore = scoreResult.getScores().get(i);
					if (lbScore != null)
					{
						if (i == mStartLBPosition) // the first returned will give us a reference for the Buzz game
						{
							// A rank of 3 stores index 2, which the next LoadLeaderboarScores call
							// compares against pStartPosition.
							mCurrentBZLBIndex = (int)lbScore.getRank()-1;
						}
						
						NativeFunctions.AddLeaderboardScore(lbScore.getScoreHolderDisplayName(), lbScore.getRawScore(), lbScore.getRank());				
					}
				}

				Log.v(mDebugTag,"lb num : " + scoreResult.getScores().getCount());
				long lTotalEntries = 0;
				com.google.android.gms.games.leaderboard.Leaderboard lb = scoreResult.getLeaderboard();
				for (int i = 0; i < lb.getVariants().size(); i++)
				{
					if ((lb.getVariants().get(i).getCollection() == mCurrentLBVisibility) && (lb.getVariants().get(i).getTimeSpan() == LeaderboardVariant.TIME_SPAN_ALL_TIME))
					{
						lTotalEntries = lb.getVariants().get(i).getNumScores();
						if (lb.getVariants().get(i).hasPlayerInfo())
						{
							NativeFunctions.SetLeaderboardPlayerInfo(Games.Players.getCurrentPlayer(mHelper.getApiClient()).getDisplayName(),lb.getVariants().get(i).getRawPlayerScore(), lb.getVariants().get(i).getPlayerRank());						
						}
						else
						{
							NativeFunctions.SetLeaderboardPlayerInfo("",0,0);	
						}
						break;
					}					
				}

				NativeFunctions.SetLeaderboardTotalEntries(lTotalEntries);
			}
			else
			{
				// Undoes the shift made by the paging request, so the window stays on the page
				// last shown.
				mStartLBPosition = mPreviousLBPosition;
				NativeFunctions.OnLeaderboardError();
			}
		}
	}

	/**
	 * Loads run only from LoadAchievements; results are ignored if the user signed out meanwhile,
	 * and the buffer is closed only after a successful load.
	 */
	private class LoadAchievementsResultCallback implements ResultCallback<Achievements.LoadAchievementsResult> {

		@Override
		public void onResult(Achievements.LoadAchievementsResult AchievementData) {

			// make sure we're still connected
			if (isSignedIn()) {

				if (AchievementData.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) 
				{
					for (int i = 0; i < AchievementData.getAchievements().getCount(); i++)
					{
						com.google.android.gms.games.achievement.Achievement achievement	=
								AchievementData.getAchievements().get(i);
						if (achievement != null)
						{

							NativeFunctions.AddAchievement(achievement.getName(), GetAchievementIndex(achievement.getAchievementId()), achievement.getState() == com.google.android.gms.games.achievement.Achievement.STATE_UNLOCKED);
						}
					}
					AchievementData.getAchievements().close();
				}
			}
		}
	}

	/**
	 * The invitation listener is registered on every connection.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
        Games.Invitations.registerInvitationListener(mHelper.getApiClient(), this);
	}

	/**
	 * Only the room reference is dropped; no leave call is made while suspended.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		LeaveRoom(false);		
	}

	public void ShowAchievements()
	{
		if (isSignedIn())
		{		
			Intent intent = Games.Achievements.getAchievementsIntent(mHelper.getApiClient());
			DuelsLoader.getInstance().startActivityForResult(intent, RC_ACHIEVEMENTS);
		}
	}

	public void ShowLeaderboards()
	{
		if (isSignedIn())
		{
			Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(mHelper.getApiClient());
			DuelsLoader.getInstance().startActivityForResult(intent, RC_LEADERBOARDS);
		}
	}

	/**
	 * Synchronized and guarded by mRoomCS, so concurrent calls run one after another and a later
	 * caller finds mRoom already null. Nothing changes when signed out; pActuallyLeave false only
	 * clears the reference, for callbacks where the room is already gone. The caller must not
	 * already hold mRoomCS.
	 */
	public synchronized void LeaveRoom(boolean pActuallyLeave)
	{
		try {
			mRoomCS.acquire();

			if (isSignedIn()) {
				if (mRoom != null) // this is an extra check, if this thread was waiting on the previous thread to finish
				{
					if (pActuallyLeave)
					{
	
						try
						{
						Games.RealTimeMultiplayer.leave(mHelper.getApiClient(), this, mRoom.getRoomId());
						}
						catch (Exception e)
						{
							Log.e(mDebugTag,"Probably NULL pointer exception from GooglePlay on leaveRoom, avoiding crash...", e);
						}
					}
					mRoom = null;
				}
			}			
			mRoomCS.release();
		} catch (InterruptedException e) {
			Log.e(mDebugTag, "Error aquiring Mutex");
		}
	}

	/**
	 * Only the newest invitation, the last in the buffer, can be shown, and all earlier ones are
	 * declined: with three invitations, index 2 is handled and indexes 0 and 1 are declined. The
	 * buffer is closed after a successful load.
	 */
	private class LoadInvitationsResultCallback implements ResultCallback<Invitations.LoadInvitationsResult> {

		@Override
		public void onResult(Invitations.LoadInvitationsResult InvitationsData) {

			if (InvitationsData.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) 
			{
				Log.d(mDebugTag,"invitations loaded " + InvitationsData.getInvitations().getCount());
				// google might want us to handle all invitations one by one, but we're dealing with per
				// session scanning and since we only get one inbox intent we can only pop the last one in.
				if (InvitationsData.getInvitations().getCount() > 0)
				{
					Invitation inv = InvitationsData.getInvitations().get(InvitationsData.getInvitations().getCount()-1);
					// Let's handle the scenario where google freaks out and returns the same invitation
					if (!inv.getInvitationId().equals(mIncomingInvitationId)) 
					{
						HandleIncomingInvite(inv);
					}
					else
					{
						// The newest invitation is the one already popped or dismissed, so the
						// loading flag is cleared to let the next poll run.
						mbInvitationsLoading = false;
					}
					// Decline all the other invitations since we only handle one in the inbox
					for (int i = 0; i < InvitationsData.getInvitations().getCount()-1; i++)
					{
						Games.RealTimeMultiplayer.declineInvitation(mHelper.getApiClient(), InvitationsData.getInvitations().get(i).getInvitationId());
					}
				}
				else
				{
					mbInvitationsLoading = false;
				}
				InvitationsData.getInvitations().close();
			}
			else
			{
				mbInvitationsLoading = false;
			}
		}
	}
}
