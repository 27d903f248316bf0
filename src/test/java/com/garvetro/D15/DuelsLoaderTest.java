/*
 * Checks DuelsLoader against stubbed native functions, whose calls are recorded as strings in
 * ShadowNativeFunctions.calls. The tests cover startup ordering and environment info, config-file
 * parsing, lifecycle reporting with audio and the wake lock, the dialogs, the browser and help
 * intents, network status, and the keyboard. Each test builds the activity through the full
 * lifecycle up to window focus after Host.setUp.
 */
package com.garvetro.D15;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import com.garvetro.D15.inappbilling.IInappBillingWrapper.PurchaseState;
import com.garvetro.D15.inappbilling.PurchaseDatabase;
import com.garvetro.D15.inappbilling.amazon.InappBillingWrapperAmazon;

import java.io.File;
import java.io.FileWriter;
import java.util.Collection;

import org.fmod.FMODAudioDevice;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.Host;
import stubs.ShadowNativeFunctions;

@RunWith(RobolectricTestRunner.class)
public class DuelsLoaderTest
{
	private ActivityController<DuelsLoader> controller;
	private DuelsLoader activity;

	/**
	 * Runs before every test so the stubs start from the same state.
	 */
	@Before
	public void setUp()
	{
		Host.setUp();
	}

	private void start()
	{
		controller = Robolectric.buildActivity(DuelsLoader.class).create().start().resume().visible().windowFocusChanged(true);
		activity = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Read through reflection because the audio device field is private.
	 */
	private boolean audioRunning()
	{
		return ((FMODAudioDevice) ReflectionHelpers.getField(activity, "mFMODAudioDevice")).isRunning();
	}

	/**
	 * Polls for up to 500 rounds of 10 ms, idling the main looper each time, then fails with the
	 * call's text.
	 */
	private static void waitFor(String call) throws InterruptedException
	{
		for (int i = 0; i < 500 && !ShadowNativeFunctions.called(call); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(call, ShadowNativeFunctions.called(call));
	}

	@Test
	public void startPausesTheGameUntilTheEnvironmentIsFilledThenReportsOwnedItemsAndStartsAudio() throws Exception
	{
		// Seeds the purchase database so startup has an owned item to report back as restored.
		PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		db.updatePurchase("order", "deck_pack", PurchaseState.PURCHASED, 1L, "");
		db.close();

		start();
		// The first native call must pause the game thread. It resumes only after the app id has
		// been asked for.
		assertEquals("pauseGameThread(true)", ShadowNativeFunctions.calls.get(0));
		assertTrue(ShadowNativeFunctions.calls.indexOf("pauseGameThread(false)") > ShadowNativeFunctions.calls.indexOf("getFacebookAppId()"));
		assertTrue(AppEnvironmentInfo.appOBBDirectory.endsWith("/Android/obb/com.garvetro.D15/main.1.com.garvetro.D15.obb"));
		assertEquals(activity.getFilesDir().getAbsolutePath(), AppEnvironmentInfo.appInternalDataPath);
		assertNotNull(AppEnvironmentInfo.deviceModel);
		assertNotNull(activity.GetGoogleSignIn());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(audioRunning());
		waitFor("onPurchaseRestored(deck_pack)");
	}

	@Test
	public void configFileOnANonPublicBuildChoosesTheMarketAndOptionsAndSkipsComments() throws Exception
	{
		// Sets publicBuildDefine to 0 so that the loader reads config.txt from external storage.
		ShadowNativeFunctions.publicBuildDefine = 0;
		FileWriter config = new FileWriter(new File(Environment.getExternalStorageDirectory(), "config.txt"));
		// Two market lines and a line starting with ###. The test expects the ### line to be
		// skipped and InappBillingWrapperAmazon to be chosen.
		config.write("useMarket.Google\nuseMarket.Amazon\n### useMarket.Google\nenableFakeTransactions\nobbFile.deliverObb\n");
		config.close();

		start();

		assertTrue(activity.getInappBillingWrapper() instanceof InappBillingWrapperAmazon);
		assertTrue(activity.isEnableFakeTransactions());
		// obbFile.deliverObb on Amazon delivers the data before the game goes on.
		waitFor("pauseGameThread(false)");
		assertTrue(new File(AppEnvironmentInfo.appOBBDirectory).exists());
	}

	@Test
	public void lifecycleReachesTheGameSavesUserNamesAndFollowsAudio()
	{
		start();
		activity.setFacebookUserName("Ann");
		activity.setTwitterUserName("Bob");
		// Cleared so the counts below include only the lifecycle steps that follow.
		ShadowNativeFunctions.calls.clear();

		controller.pause();
		assertTrue(ShadowNativeFunctions.called("onAppToBackground()"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		Collection<?> names = activity.getPreferences(Context.MODE_PRIVATE).getAll().values();
		assertTrue(names.contains("Ann") && names.contains("Bob"));

		controller.stop();
		assertFalse(audioRunning());
		controller.restart().resume();
		assertTrue(audioRunning());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		// Two foreground calls are expected from the stop, restart and resume after the clear.
		assertEquals(2, ShadowNativeFunctions.calls.stream().filter("onAppToForeground()"::equals).count());

		// The back key reaches the game as button 0: pressed on key down and released on key up.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowNativeFunctions.calls.containsAll(java.util.List.of("onButtonEvent(0, true)", "onButtonEvent(0, false)")));
	}

	@Test
	public void dialogsShowTheirTextAndLearnMoreOpensTheLocalisedHelpPage()
	{
		start();
		// Each row holds a dialog id, its title string and its message string.
		int[][] texts = {
				{ 1, R.string.cannot_connect_title, R.string.cannot_connect_message },
				{ 2, R.string.billing_not_supported_title, R.string.billing_not_supported_message },
				{ 3, R.string.subscriptions_not_supported_title, R.string.subscriptions_not_supported_message },
				{ 4, R.string.not_enough_space_title, R.string.not_enough_space_message },
				{ 5, R.string.billing_not_supported_title, R.string.billing_operation_in_progress },
				{ 6, R.string.billing_not_supported_title, R.string.dialog_item_already_owned },
				{ 7, R.string.multiplayer_search_timeout_title, R.string.multiplayer_search_timeout } };
		for (int[] text : texts)
		{
			activity.showDialog(text[0]);
			ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
			assertEquals(activity.getString(text[1]), dialog.getTitle().toString());
			assertEquals(activity.getString(text[2]), dialog.getMessage().toString());
		}

		// The last dialog shown is id 7.
		AlertDialog timeout = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		timeout.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(timeout.isShowing());
		// The positive button only closes the dialog and starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// showDialog reuses the dialog it created earlier for id 7, so timeout refers to the one
		// that is showing again.
		activity.showDialog(7);
		timeout.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button opens the help page, whose path carries the language and country of
		// the test's locale.
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://help.example.com/en/us/", help.getDataString());
	}

	@Test
	public void openBrowserAtPage()
	{
		start();
		activity.native_openBrowserAtPage("https://example.com/news");
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/news", browser.getDataString());
	}

	@Test
	public void networkStatusTellsWifiFromAnyNetwork()
	{
		start();
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is a connected mobile one and Wi-Fi is disconnected, so the network
		// counts as connected but not as Wi-Fi.
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertTrue(activity.native_isNetworkConnected());
		assertFalse(activity.native_getWifiConnectivity());

		// With no active network, the app reports no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(activity.native_isNetworkConnected());
	}

	@Test
	public void virtualKeyboardShowsAndHides()
	{
		start();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		activity.native_showVirtualKeyboard();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		activity.native_hideVirtualKeyboard();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}
}
