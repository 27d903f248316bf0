package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play games services, the client library and the service behind it: a plain
 * service in memory. A client connects as the device's player, whom the host's part sets;
 * unlocked achievements and each player's best score per leaderboard are kept; invitations that
 * the host's part adds are told to the registered listener; rooms hold the local player and the
 * peers that the host's part makes join. Each screen is an Intent started for result, whose answer
 * the host's part gives. Answers reach their listeners on the main thread.
 */
public final class Games
{
	public static final Api API = new Api();
	public static final String EXTRA_PLAYER_IDS = "players";
	public static final PlayersApi Players = new PlayersApi();
	public static AchievementsApi Achievements;
	public static LeaderboardsApi Leaderboards;
	public static InvitationsApi Invitations;
	public static RealTimeMultiplayerApi RealTimeMultiplayer;

	// The actions of the screens start with this.
	private static final String SCREEN = "com.google.android.gms.games.";
	private static final Status OK = new Status(GamesStatusCodes.STATUS_OK);
	private static final Set<GoogleApiClient> sConnected = new HashSet<>();
	private static PlayerEntity sPlayer;

	static
	{
		setUp();
	}

	/** The host's part: a fresh service, with no data, no player and no client connected. */
	public static void setUp()
	{
		sConnected.clear();
		sPlayer = null;
		Achievements = new AchievementsApi();
		Leaderboards = new LeaderboardsApi();
		Invitations = new InvitationsApi();
		RealTimeMultiplayer = new RealTimeMultiplayerApi();
	}

	/** The host's part: the device's player, as signed in on the sign-in screen. */
	public static void setPlayer(String name, String id)
	{
		sPlayer = new PlayerEntity(name, id);
	}

	/** Connects a client as the device's player; without one, answers that signing in is required. */
	public static ConnectionResult connect(GoogleApiClient client)
	{
		if (sPlayer == null)
			return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(SCREEN + "SIGN_IN"));
		sConnected.add(client);
		return null;
	}

	public static boolean isConnected(GoogleApiClient client) { return sConnected.contains(client); }
	public static void disconnect(GoogleApiClient client) { sConnected.remove(client); }

	/** The player leaves the game on this device, so the next connection needs the sign-in screen. */
	public static void signOut(GoogleApiClient client) { sPlayer = null; }

	private static void post(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }

	public static class PlayersApi
	{
		public Player getCurrentPlayer(GoogleApiClient c) { return isConnected(c) ? sPlayer : null; }
		public String getCurrentPlayerId(GoogleApiClient c) { return isConnected(c) ? sPlayer.mId : null; }
	}

	public static class AchievementsApi
	{
		/** The ids of the achievements unlocked, in order. */
		public final List<String> unlocked = new ArrayList<>();

		public PendingResult<Achievements.LoadAchievementsResult> load(GoogleApiClient c, boolean forceReload)
		{
			List<Achievement> achievements = new ArrayList<>();
			for (String id : unlocked)
				achievements.add(new AchievementEntity(id));
			AchievementBuffer buffer = new AchievementBuffer(achievements);
			return new PendingResult<>(new Achievements.LoadAchievementsResult()
			{
				public Status getStatus() { return OK; }
				public AchievementBuffer getAchievements() { return buffer; }
			});
		}

		public void unlock(GoogleApiClient c, String id)
		{
			if (!unlocked.contains(id))
				unlocked.add(id);
		}

		public Intent getAchievementsIntent(GoogleApiClient c) { return new Intent(SCREEN + "ACHIEVEMENTS"); }
	}

	public static class LeaderboardsApi
	{
		private static final int PAGE_DIRECTION_PREV = 1;

		// Each board's scores, one per player: the best submitted
		private final Map<String, List<ScoreEntity>> mBoards = new HashMap<>();

		/** The host's part, and the player's own submissions: keeps a player's best score on a board. */
		public void addScore(String leaderboardId, String playerName, String playerId, long score)
		{
			List<ScoreEntity> board = mBoards.computeIfAbsent(leaderboardId, id -> new ArrayList<>());
			for (ScoreEntity kept : board)
				if (kept.mPlayerId.equals(playerId))
				{
					kept.mScore = Math.max(kept.mScore, score);
					return;
				}
			board.add(new ScoreEntity(playerName, playerId, score, 0));
		}

		public PendingResult<Leaderboards.SubmitScoreResult> submitScoreImmediate(GoogleApiClient c, String id, long score)
		{
			addScore(id, sPlayer.mName, sPlayer.mId, score);
			ScoreSubmissionData data = new ScoreSubmissionData(id);
			return new PendingResult<>(new Leaderboards.SubmitScoreResult()
			{
				public Status getStatus() { return OK; }
				public ScoreSubmissionData getScoreData() { return data; }
			});
		}

		public PendingResult<Leaderboards.LoadScoresResult> loadTopScores(GoogleApiClient c, String id, int span, int collection, int maxResults, boolean forceReload)
		{
			return load(id, collection, 0, maxResults);
		}

		public PendingResult<Leaderboards.LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient c, String id, int span, int collection, int maxResults, boolean forceReload)
		{
			VariantEntity variant = new VariantEntity(collection, ranked(id, collection));
			int from = variant.hasPlayerInfo() ? Math.max(0, (int) variant.getPlayerRank() - 1 - maxResults / 2) : 0;
			return load(id, collection, from, from + maxResults);
		}

		/** Loads the scores loaded so far and a page more, before them or after them. */
		public PendingResult<Leaderboards.LoadScoresResult> loadMoreScores(GoogleApiClient c, LeaderboardScoreBuffer buffer, int maxResults, int pageDirection)
		{
			if (buffer.isClosed())
				throw new IllegalStateException("The score buffer is closed");
			Page page = (Page) buffer;
			if (pageDirection == PAGE_DIRECTION_PREV)
				return load(page.mId, page.mCollection, Math.max(0, page.mFrom - maxResults), page.mTo);
			return load(page.mId, page.mCollection, page.mFrom, page.mTo + maxResults);
		}

		public Intent getAllLeaderboardsIntent(GoogleApiClient c) { return new Intent(SCREEN + "LEADERBOARDS"); }

		// A board's scores in a collection, best first, with their ranks. The stand-in has no
		// circles, so the social collection holds the player's own score.
		private List<ScoreEntity> ranked(String id, int collection)
		{
			List<ScoreEntity> scores = new ArrayList<>();
			for (ScoreEntity kept : mBoards.getOrDefault(id, Collections.emptyList()))
				if (collection == LeaderboardVariant.COLLECTION_PUBLIC || kept.mPlayerId.equals(sPlayer.mId))
					scores.add(kept);
			scores.sort((a, b) -> Long.compare(b.mScore, a.mScore));
			List<ScoreEntity> ranked = new ArrayList<>();
			for (ScoreEntity score : scores)
				ranked.add(new ScoreEntity(score.mName, score.mPlayerId, score.mScore, ranked.size() + 1));
			return ranked;
		}

		private PendingResult<Leaderboards.LoadScoresResult> load(String id, int collection, int from, int to)
		{
			List<ScoreEntity> scores = ranked(id, collection);
			to = Math.min(to, scores.size());
			Page page = new Page(new ArrayList<>(scores.subList(Math.min(from, to), to)), id, collection, from, to);
			ArrayList<LeaderboardVariant> variants = new ArrayList<>();
			variants.add(new VariantEntity(LeaderboardVariant.COLLECTION_PUBLIC, ranked(id, LeaderboardVariant.COLLECTION_PUBLIC)));
			variants.add(new VariantEntity(LeaderboardVariant.COLLECTION_SOCIAL, ranked(id, LeaderboardVariant.COLLECTION_SOCIAL)));
			return new PendingResult<>(new Leaderboards.LoadScoresResult()
			{
				public Status getStatus() { return OK; }
				public LeaderboardScoreBuffer getScores() { return page; }
				public Leaderboard getLeaderboard() { return () -> variants; }
			});
		}
	}

	public static class InvitationsApi
	{
		/** The invitations neither accepted nor declined, in the order received. */
		public final List<Invitation> open = new ArrayList<>();
		private OnInvitationReceivedListener mListener;

		/** The host's part: another player invites this one. */
		public void addInvitation(String invitationId)
		{
			Invitation invitation = new InvitationEntity(invitationId);
			open.add(invitation);
			OnInvitationReceivedListener listener = mListener;
			if (listener != null)
				post(() -> listener.onInvitationReceived(invitation));
		}

		public void registerInvitationListener(GoogleApiClient c, OnInvitationReceivedListener l) { mListener = l; }

		public PendingResult<Invitations.LoadInvitationsResult> loadInvitations(GoogleApiClient c)
		{
			InvitationBuffer buffer = new InvitationBuffer(new ArrayList<>(open));
			return new PendingResult<>(new Invitations.LoadInvitationsResult()
			{
				public Status getStatus() { return OK; }
				public InvitationBuffer getInvitations() { return buffer; }
			});
		}

		public Intent getInvitationInboxIntent(GoogleApiClient c) { return new Intent(SCREEN + "INBOX"); }

		private void close(String invitationId)
		{
			open.removeIf(invitation -> invitation.getInvitationId().equals(invitationId));
		}
	}

	public static class RealTimeMultiplayerApi
	{
		private final Map<String, RoomEntity> mRooms = new HashMap<>();
		// The room last created or joined, which the host's peers join
		private RoomEntity mRoom;
		// Numbers the rooms and the messages sent
		private int mCount;

		public void create(GoogleApiClient c, RoomConfig config)
		{
			RoomEntity room = open(config, "p_" + sPlayer.mId);
			post(() -> config.getRoomUpdateListener().onRoomCreated(GamesStatusCodes.STATUS_OK, room));
		}

		/** Accepts the invitation; its sender, who created the room, is the first peer to join. */
		public void join(GoogleApiClient c, RoomConfig config)
		{
			Invitations.close(config.getInvitationId());
			RoomEntity room = open(config, null);
			post(() -> config.getRoomUpdateListener().onJoinedRoom(GamesStatusCodes.STATUS_OK, room));
		}

		public void leave(GoogleApiClient c, RoomUpdateListener l, String roomId)
		{
			mRooms.remove(roomId);
			post(() -> l.onLeftRoom(GamesStatusCodes.STATUS_OK, roomId));
		}

		public void declineInvitation(GoogleApiClient c, String invitationId) { Invitations.close(invitationId); }

		public Intent getSelectOpponentsIntent(GoogleApiClient c, int min, int max) { return new Intent(SCREEN + "SELECT_OPPONENTS"); }
		public Intent getWaitingRoomIntent(GoogleApiClient c, Room room, int minParticipants) { return new Intent(SCREEN + "WAITING_ROOM"); }

		/** Answers the message's number, or -1 when the room or the participant is unknown. */
		public int sendUnreliableMessage(GoogleApiClient c, byte[] data, String roomId, String participantId)
		{
			RoomEntity room = mRooms.get(roomId);
			if (room == null || !room.getParticipantIds().contains(participantId))
				return -1;
			return ++mCount;
		}

		/** The host's part: a peer joins the player's room, which is then connected. */
		public void peerJoins(String participantId)
		{
			RoomEntity room = mRoom;
			room.mParticipants.add(new ParticipantEntity(participantId, null));
			if (room.mCreatorId == null)
				room.mCreatorId = participantId;
			room.mStatus = Room.ROOM_STATUS_ACTIVE;
			List<String> peers = Collections.singletonList(participantId);
			post(() -> {
				room.mConfig.getRoomStatusUpdateListener().onPeerJoined(room, peers);
				room.mConfig.getRoomStatusUpdateListener().onPeersConnected(room, peers);
				room.mConfig.getRoomUpdateListener().onRoomConnected(GamesStatusCodes.STATUS_OK, room);
			});
		}

		/** The host's part: a peer in the player's room sends these bytes. */
		public void peerSends(String participantId, byte[] data)
		{
			RoomConfig config = mRoom.mConfig;
			post(() -> config.getMessageReceivedListener().onRealTimeMessageReceived(new RealTimeMessage(participantId, data)));
		}

		private RoomEntity open(RoomConfig config, String creatorId)
		{
			mRoom = new RoomEntity("room" + ++mCount, config, creatorId);
			mRoom.mParticipants.add(new ParticipantEntity("p_" + sPlayer.mId, sPlayer.mId));
			mRooms.put(mRoom.mId, mRoom);
			return mRoom;
		}
	}

	private static class PlayerEntity implements Player
	{
		final String mName;
		final String mId;

		PlayerEntity(String name, String id)
		{
			mName = name;
			mId = id;
		}

		public String getDisplayName() { return mName; }
	}

	// The stand-in has no game console, so an achievement is named by its id.
	private static class AchievementEntity implements Achievement
	{
		final String mId;

		AchievementEntity(String id) { mId = id; }

		public String getName() { return mId; }
		public String getAchievementId() { return mId; }
		public int getState() { return STATE_UNLOCKED; }
	}

	private static class ScoreEntity implements LeaderboardScore
	{
		final String mName;
		final String mPlayerId;
		long mScore;
		final long mRank;

		ScoreEntity(String name, String playerId, long score, long rank)
		{
			mName = name;
			mPlayerId = playerId;
			mScore = score;
			mRank = rank;
		}

		public long getRank() { return mRank; }
		public long getRawScore() { return mScore; }
		public String getScoreHolderDisplayName() { return mName; }
	}

	// Only all-time scores are kept.
	private static class VariantEntity implements LeaderboardVariant
	{
		final int mCollection;
		final long mCount;
		ScoreEntity mPlayerScore;

		VariantEntity(int collection, List<ScoreEntity> ranked)
		{
			mCollection = collection;
			mCount = ranked.size();
			for (ScoreEntity score : ranked)
				if (score.mPlayerId.equals(sPlayer.mId))
					mPlayerScore = score;
		}

		public int getCollection() { return mCollection; }
		public int getTimeSpan() { return TIME_SPAN_ALL_TIME; }
		public long getNumScores() { return mCount; }
		public boolean hasPlayerInfo() { return mPlayerScore != null; }
		public long getRawPlayerScore() { return mPlayerScore.mScore; }
		public long getPlayerRank() { return mPlayerScore.mRank; }
	}

	// Loaded scores, with where they were loaded from, for loading more.
	private static class Page extends LeaderboardScoreBuffer
	{
		final String mId;
		final int mCollection;
		final int mFrom;
		final int mTo;

		Page(List<LeaderboardScore> scores, String id, int collection, int from, int to)
		{
			super(scores);
			mId = id;
			mCollection = collection;
			mFrom = from;
			mTo = to;
		}
	}

	private static class InvitationEntity implements Invitation
	{
		final String mId;

		InvitationEntity(String id) { mId = id; }

		public String getInvitationId() { return mId; }
		public int describeContents() { return 0; }
		public void writeToParcel(Parcel out, int flags) { out.writeString(mId); }
	}

	// Every participant of the stand-in's rooms is connected to it.
	private static class ParticipantEntity implements Participant
	{
		final String mId;
		final String mPlayerId;

		ParticipantEntity(String id, String playerId)
		{
			mId = id;
			mPlayerId = playerId;
		}

		public boolean isConnectedToRoom() { return true; }
		public String getParticipantId() { return mId; }
	}

	private static class RoomEntity implements Room
	{
		final String mId;
		final RoomConfig mConfig;
		String mCreatorId;
		// Inviting, until a peer joins
		int mStatus = 0;
		final List<ParticipantEntity> mParticipants = new ArrayList<>();

		RoomEntity(String id, RoomConfig config, String creatorId)
		{
			mId = id;
			mConfig = config;
			mCreatorId = creatorId;
		}

		public String getRoomId() { return mId; }
		public int getStatus() { return mStatus; }
		public String getCreatorId() { return mCreatorId; }
		public ArrayList<Participant> getParticipants() { return new ArrayList<>(mParticipants); }

		public ArrayList<String> getParticipantIds()
		{
			ArrayList<String> ids = new ArrayList<>();
			for (ParticipantEntity participant : mParticipants)
				ids.add(participant.mId);
			return ids;
		}

		public String getParticipantId(String playerId)
		{
			for (ParticipantEntity participant : mParticipants)
				if (playerId.equals(participant.mPlayerId))
					return participant.mId;
			return null;
		}
	}
}
