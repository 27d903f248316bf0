/*
 * Declares the Java entry points of the native game library. Each method is static and native, so
 * its body comes from the library, which must be loaded before the first call, or the call throws
 * UnsatisfiedLinkError. Each runs on whichever thread calls it.
 */
package com.garvetro.D15;

/**
 * The calls into the native game library (Duels), one per call that the Java side makes.
 */
public class NativeFunctions
{
	public static native void pauseGameThread(boolean pause);
	public static native int getMarketDefine();
	public static native int getPublicBuildDefine();
	public static native String getFacebookAppId();
	public static native boolean onAppToBackground();
	public static native void onAppToForeground();
	public static native void onButtonEvent(int button, boolean pressed);
	/**
	 * Receives the text entered in DataInputDialog when OK is pressed.
	 */
	public static native void onInputDialogFinished(String text);

	public static native void FacebookPostSuccessfull();
	public static native void TwitterPostSuccessfull();

	/**
	 * Purchase results are keyed by sku. onPurchaseUnSuccesful instead takes a reason as an
	 * ordinal of EPurchaseFailureReason, as DuelsAmazonObserver passes it.
	 */
	public static native void onPurchaseRestored(String sku);
	public static native void onPurchaseSuccesful(String sku);
	public static native void onPurchaseUnSuccesful(int reason);
	public static native void onSkuRetrieved(String sku);
	public static native boolean GetIsStoreItemConsumable(String sku);

	public static native void SetGooglePlayPlayerName(String name);
	public static native void ClearAllAchievements();
	public static native void AddAchievement(String name, int index, boolean unlocked);
	public static native void ClearLeaderboardEntries();
	public static native void AddLeaderboardScore(String name, long score, long rank);
	public static native void SetLeaderboardPlayerInfo(String name, long score, long rank);
	public static native void SetLeaderboardTotalEntries(long totalEntries);
	public static native void OnLeaderboardError();
	public static native boolean GetIsGoogleNALType();
	public static native void PopInvitation();
	public static native void SetProcessingInviteFlag(boolean processing);
	public static native void CreateLobby();
	public static native void LeaveLobby();
	public static native void KillNetworkGame();
}
