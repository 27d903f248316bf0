/*
 * Each shadowed method here does none of the game's work: it appends its call text to calls and
 * returns the matching static field. The fields are static and shared by every test in the JVM, so
 * values a test sets stay until reset() runs, which the static block also runs so the defaults
 * hold before first use.
 */
package stubs;

import com.garvetro.D15.NativeFunctions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game library (Duels, with FMOD's fmodex and fmodevent): a Robolectric
 * shadow of NativeFunctions. It records every call with its arguments, in order, as text such as
 * "pauseGameThread(true)", and answers from values that the start or a test sets. The defaults
 * give a public Google build; Host.setUp() restores them.
 */
@Implements(NativeFunctions.class)
public class ShadowNativeFunctions
{
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	public static int marketDefine;
	public static int publicBuildDefine;
	public static String facebookAppId;
	public static final Set<String> consumableItems = Collections.synchronizedSet(new HashSet<String>());
	public static boolean inDuel;
	public static boolean googleNALType;

	static
	{
		reset();
	}

	public static void reset()
	{
		calls.clear();
		marketDefine = 0;
		publicBuildDefine = 1;
		facebookAppId = "000000000000000";
		consumableItems.clear();
		inDuel = false;
		googleNALType = true;
	}

	/** Whether the game was called with this text, for example "CreateLobby()". */
	public static boolean called(String call)
	{
		return calls.contains(call);
	}

	private static void record(String name, Object... args)
	{
		StringBuilder call = new StringBuilder(name).append('(');
		for (int i = 0; i < args.length; i++)
			call.append(i == 0 ? "" : ", ").append(args[i]);
		calls.add(call.append(')').toString());
	}

	@Implementation protected static void pauseGameThread(boolean pause) { record("pauseGameThread", pause); }
	@Implementation protected static int getMarketDefine() { record("getMarketDefine"); return marketDefine; }
	@Implementation protected static int getPublicBuildDefine() { record("getPublicBuildDefine"); return publicBuildDefine; }
	@Implementation protected static String getFacebookAppId() { record("getFacebookAppId"); return facebookAppId; }
	@Implementation protected static boolean onAppToBackground() { record("onAppToBackground"); return inDuel; }
	@Implementation protected static void onAppToForeground() { record("onAppToForeground"); }
	@Implementation protected static void onButtonEvent(int button, boolean pressed) { record("onButtonEvent", button, pressed); }
	@Implementation protected static void onInputDialogFinished(String text) { record("onInputDialogFinished", text); }

	@Implementation protected static void FacebookPostSuccessfull() { record("FacebookPostSuccessfull"); }
	@Implementation protected static void TwitterPostSuccessfull() { record("TwitterPostSuccessfull"); }

	@Implementation protected static void onPurchaseRestored(String sku) { record("onPurchaseRestored", sku); }
	@Implementation protected static void onPurchaseSuccesful(String sku) { record("onPurchaseSuccesful", sku); }
	@Implementation protected static void onPurchaseUnSuccesful(int reason) { record("onPurchaseUnSuccesful", reason); }
	@Implementation protected static void onSkuRetrieved(String sku) { record("onSkuRetrieved", sku); }
	@Implementation protected static boolean GetIsStoreItemConsumable(String sku) { record("GetIsStoreItemConsumable", sku); return consumableItems.contains(sku); }

	@Implementation protected static void SetGooglePlayPlayerName(String name) { record("SetGooglePlayPlayerName", name); }
	@Implementation protected static void ClearAllAchievements() { record("ClearAllAchievements"); }
	@Implementation protected static void AddAchievement(String name, int index, boolean unlocked) { record("AddAchievement", name, index, unlocked); }
	@Implementation protected static void ClearLeaderboardEntries() { record("ClearLeaderboardEntries"); }
	@Implementation protected static void AddLeaderboardScore(String name, long score, long rank) { record("AddLeaderboardScore", name, score, rank); }
	@Implementation protected static void SetLeaderboardPlayerInfo(String name, long score, long rank) { record("SetLeaderboardPlayerInfo", name, score, rank); }
	@Implementation protected static void SetLeaderboardTotalEntries(long totalEntries) { record("SetLeaderboardTotalEntries", totalEntries); }
	@Implementation protected static void OnLeaderboardError() { record("OnLeaderboardError"); }
	@Implementation protected static boolean GetIsGoogleNALType() { record("GetIsGoogleNALType"); return googleNALType; }
	@Implementation protected static void PopInvitation() { record("PopInvitation"); }
	@Implementation protected static void SetProcessingInviteFlag(boolean processing) { record("SetProcessingInviteFlag", processing); }
	@Implementation protected static void CreateLobby() { record("CreateLobby"); }
	@Implementation protected static void LeaveLobby() { record("LeaveLobby"); }
	@Implementation protected static void KillNetworkGame() { record("KillNetworkGame"); }
}
