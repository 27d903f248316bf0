package com.garvetro.D15.inappbilling.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.garvetro.D15.DuelsLoader;
import com.garvetro.D15.inappbilling.IInappBillingWrapper.PurchaseState;
import com.garvetro.D15.inappbilling.PurchaseDatabase;
import com.google.android.gms.games.Games;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.ShadowNativeFunctions;

/**
 * Purchases, item details, restore and the app store on Google Play. The app's start signs the
 * player in and sets billing up; the store stand-in answers unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest
{
	DuelsLoader mApp;
	/**
	 * Taken from the activity's billing wrapper once the activity is built, so it stays null until
	 * start or a test sets it.
	 */
	IabHelper mHelper;
	InAppBillingService mStore;

	@Before
	public void setUp()
	{
		Host.setUp();
		// Read after Host.setUp so it is the store object that the host holds for this test.
		mStore = Host.billingService;
	}

	/** Starts the app and waits until billing is set up and its first inventory query is done. */
	void start()
	{
		mApp = Robolectric.buildActivity(DuelsLoader.class).create().start().resume().visible().windowFocusChanged(true).get();
		mHelper = ((InappBillingWrapperGoogle) mApp.getInappBillingWrapper()).mHelper;
		// Setup being done is not enough on its own, because an async operation may still be
		// running once setup ends.
		waitFor(() -> mHelper.GetSetupDone() && !mHelper.getAsyncInProgress());
	}

	@Test
	public void purchaseOpensTheBuyScreenAndTheUnpaidAnswerFails()
	{
		start();
		mApp.native_requestPurchaseItem("gold.small", 0);
		// Request code 3 is the code the helper starts the buy intent with, and the tests hand the
		// buy screen's answer back with that same code.
		assertEquals(3, shadowOf(mApp).getLastIntentSenderRequest().requestCode);
		Intent buyScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(InAppBillingService.BUY_SCREEN_ACTION, buyScreen.getAction());
		assertEquals("gold.small", buyScreen.getStringExtra("sku"));

		// A second purchase while the buy screen is open
		mApp.native_requestPurchaseItem("gold.large", 0);
		// A second purchase while the first still holds the async flag gets dialog 5 and no new
		// buy screen.
		assertEquals(Integer.valueOf(5), shadowOf(mApp).getLastShownDialogId());
		// Cleared so that the check below sees only the calls made by the buy screen's answer.
		ShadowNativeFunctions.calls.clear();

		// The answer carries RESPONSE_CODE 1, user canceled, so the game gets a failure and the
		// async flag is released.
		shadowOf(mApp).callOnActivityResult(3, Activity.RESULT_CANCELED, InAppBillingService.buyScreenAnswer());
		assertEquals(Collections.singletonList("onPurchaseUnSuccesful(0)"), ShadowNativeFunctions.calls);
		assertFalse(mHelper.getAsyncInProgress());
	}

	/** A restore forced before sign-in fails, and billing is still set up after sign-in. */
	@Test
	public void restoreForcedBeforeSignInLeavesBillingFree()
	{
		// No player is set after this, so each connection attempt answers SIGN_IN_REQUIRED.
		Games.setUp();
		mApp = Robolectric.buildActivity(DuelsLoader.class).create().start().resume().visible().windowFocusChanged(true).get();
		mHelper = ((InappBillingWrapperGoogle) mApp.getInappBillingWrapper()).mHelper;
		mApp.native_forceRestorePurchases();
		// Only the async flag is waited on, since setup cannot finish before sign-in.
		waitFor(() -> !mHelper.getAsyncInProgress());

		Games.setPlayer("Ann", "112233445566778899");
		// With a player now set, this call signs in, and the connection succeeds.
		mApp.native_RequestGoogleSignInOut();
		waitFor(() -> mHelper.GetSetupDone() && !mHelper.getAsyncInProgress());
		assertTrue(mApp.getPreferences(Activity.MODE_PRIVATE).getBoolean("db_initialized", false));
		mApp.native_requestPurchaseItem("gold.small", 0);
		// The buy screen opens, so the restore tried earlier left nothing busy.
		assertEquals("gold.small", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("sku"));
	}

	@Test
	public void purchaseRefusedWhenOwnedOrSignedOut()
	{
		start();
		// The store now answers RESULT_ITEM_ALREADY_OWNED, 7, to the buy intent request, and the
		// app shows dialog 6.
		mStore.own("gold.small");
		mApp.native_requestPurchaseItem("gold.small", 0);
		assertEquals(Integer.valueOf(6), shadowOf(mApp).getLastShownDialogId());
		assertTrue(ShadowNativeFunctions.called("onPurchaseUnSuccesful(0)"));

		mApp.native_RequestGoogleSignInOut();
		// Runs the sign-out work that was posted to the main thread before the next purchase is
		// requested.
		shadowOf(Looper.getMainLooper()).idle();
		mApp.native_requestPurchaseItem("gold.large", 0);
		// When signed out, the failure goes to the game with 1 instead of 0.
		assertTrue(ShadowNativeFunctions.called("onPurchaseUnSuccesful(1)"));
	}

	/** The code behind the signature check, which nothing from the store passes. */
	@Test
	public void verifiedPurchaseIsConsumedRecordedAndReported() throws Exception
	{
		start();
		// Only skus in this set are consumed after a successful purchase.
		ShadowNativeFunctions.consumableItems.add("gold.small");
		String data = mStore.own("gold.small");
		InappBillingWrapperGoogle wrapper = (InappBillingWrapperGoogle) mApp.getInappBillingWrapper();
		// Calls the listener directly with an OK result, so neither the buy screen nor the
		// signature check is involved.
		wrapper.onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase("inapp", data));
		waitFor(() -> !mHelper.getAsyncInProgress());

		// Consuming by the purchase token removes the sku from the store's owned items.
		assertFalse(mStore.owns("gold.small"));
		assertTrue(ShadowNativeFunctions.called("onPurchaseSuccesful(gold.small)"));
		Cursor owned = new PurchaseDatabase(mApp).queryAllPurchasedItems();
		assertTrue(owned.moveToNext());
		assertEquals("gold.small", owned.getString(0));
		owned.close();
	}

	@Test
	public void itemDetailsReachTheGameWithoutCurrency()
	{
		start();
		// Until the item details arrive the price is empty.
		assertEquals("", mApp.native_getItemPrice("gold.small"));
		waitFor(() -> ShadowNativeFunctions.called("onSkuRetrieved(gold.small)"));
		assertEquals("0.79", mApp.native_getItemPrice("gold.small"));
		assertEquals("A pouch of gold", mApp.native_getItemTitle("gold.small"));
	}

	@Test
	public void appStoreOpensAtTheAppsPage()
	{
		mApp = Robolectric.buildActivity(DuelsLoader.class).setup().get();
		mApp.native_openAppStoreAtAppPage();
		assertEquals("market://details?id=com.garvetro.D15", shadowOf(mApp).getNextStartedActivity().getDataString());
	}

	@Test
	public void restoreReportsEachOwnedItemOnce()
	{
		// Seeds the local database before the app starts; closing it lets the app open it on its
		// own.
		PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		db.updatePurchase("order.1", "gold.large", PurchaseState.PURCHASED, 1, "");
		db.close();
		// Owned in the store but unsigned, so not restored
		mStore.own("gold.small");
		start();
		// The restore at start reports the item found in the local database.
		waitFor(() -> ShadowNativeFunctions.called("onPurchaseRestored(gold.large)"));
		// A forced restore must not report that item a second time.
		mApp.native_forceRestorePurchases();
		waitFor(() -> !mHelper.getAsyncInProgress());

		assertEquals(Collections.singletonList("onPurchaseRestored(gold.large)"),
				Arrays.asList(ShadowNativeFunctions.calls.stream().filter(c -> c.startsWith("onPurchaseRestored")).toArray()));
	}

	/** A tampered or unsigned purchase fails, and so does one not signed with the app's key. */
	@Test
	public void onlyTheKeysSignaturePassesVerification()
	{
		start();
		String key = Security.getPublicKey();
		String data = mStore.own("gold.small");
		// 256 bytes that the app's key never signed.
		String signature = Base64.encodeToString(new byte[256], Base64.NO_WRAP);

		assertFalse(Security.verifyPurchase(key, data, signature));
		// Changing the data changes the signed content, so the same signature fails again.
		assertFalse(Security.verifyPurchase(key, data.replace("gold.small", "gold.large"), signature));
		assertFalse(Security.verifyPurchase(key, data, ""));

		mApp.native_requestPurchaseItem("gold.large", 0);
		ShadowNativeFunctions.calls.clear();
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
		// A paid-looking answer through the normal buy flow still fails, because the signature
		// does not verify.
		shadowOf(mApp).callOnActivityResult(3, Activity.RESULT_OK, paid);
		assertEquals(Collections.singletonList("onPurchaseUnSuccesful(0)"), ShadowNativeFunctions.calls);
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// Runs every task posted to the main looper before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Gives other threads a turn, so background billing work can finish between checks.
			Thread.yield();
		}
	}
}
