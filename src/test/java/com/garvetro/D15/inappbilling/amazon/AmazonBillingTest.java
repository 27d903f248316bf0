/*
 * Starts DuelsLoader with the Amazon market define and drives billing through its native_ entry
 * points. Each test sets PurchasingManager's static entitlements, revoked SKUs and catalogue.
 * Store answers are handled on the main looper, so tests drain it before checking the recorded
 * native calls. callsStartingWith copies the matching calls while holding the list's lock.
 * Restores are written to PurchaseDatabase and read back through ownedItems.
 */
package com.garvetro.D15.inappbilling.amazon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.garvetro.D15.DuelsLoader;
import com.garvetro.D15.inappbilling.IInappBillingWrapper.PurchaseState;
import com.garvetro.D15.inappbilling.PurchaseDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.ShadowNativeFunctions;

/** Billing on Amazon's store, from the app's start with the Amazon market define. */
@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest
{
	private DuelsLoader mActivity;

	@Before
	public void start()
	{
		Host.setUp();
		ShadowNativeFunctions.marketDefine = 1;
		mActivity = Robolectric.buildActivity(DuelsLoader.class).create().start().resume().visible()
				.windowFocusChanged(true).get();
		// One drain lets the work posted during startup run before any test begins.
		idle();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void purchaseEndsUnpaidOrAlreadyEntitled()
	{
		PurchasingManager.entitlements.add("sword");
		// "shield" is not entitled and "sword" already is. The expected list shows result 0 for
		// the first request and 2 for the second, in request order.
		mActivity.native_requestPurchaseItem("shield", 0);
		mActivity.native_requestPurchaseItem("sword", 0);
		idle();
		assertEquals(Arrays.asList("onPurchaseUnSuccesful(0)", "onPurchaseUnSuccesful(2)"), callsStartingWith("onPurchase"));
	}

	@Test
	public void restoreReportsAndRecordsEntitledItems()
	{
		PurchaseDatabase db = new PurchaseDatabase(mActivity);
		// A helmet row is marked PURCHASED so that the revocation has something to remove.
		db.updatePurchase("", "helmet", PurchaseState.PURCHASED, 0L, "");
		// Three items take the store two answers; the helmet was taken back.
		PurchasingManager.entitlements.addAll(Arrays.asList("axe", "bow", "sword"));
		// The revoked helmet must vanish, so ownedItems returns only axe, bow and sword.
		PurchasingManager.revokedSkus.add("helmet");
		mActivity.native_forceRestorePurchases();
		idle();
		assertTrue(ShadowNativeFunctions.calls.containsAll(Arrays.asList("onPurchaseRestored(axe)",
				"onPurchaseRestored(bow)", "onPurchaseRestored(sword)")));
		assertEquals(Arrays.asList("axe", "bow", "sword"), ownedItems(db));
		db.close();
	}

	@Test
	public void itemDetailsReachTheGameWithoutCurrency()
	{
		PurchasingManager.catalogue.put("sword", new Item("sword", "$1.99", "Sword", "A sharp sword"));
		// The first price request returns "" for each item. Only sword is in the catalogue, so one
		// onSkuRetrieved arrives after draining. Its price then comes back as "1.99", without the
		// currency sign, while shield stays "".
		assertEquals("", mActivity.native_getItemPrice("sword"));
		assertEquals("", mActivity.native_getItemPrice("shield"));
		idle();
		assertEquals(Arrays.asList("onSkuRetrieved(sword)"), callsStartingWith("onSku"));
		assertEquals("1.99", mActivity.native_getItemPrice("sword"));
		assertEquals("Sword", mActivity.native_getItemTitle("sword"));
		assertEquals("A sharp sword", mActivity.native_getItemDescription("sword"));
		assertEquals("", mActivity.native_getItemPrice("shield"));
	}

	@Test
	public void openAppStoreAtAppPage()
	{
		mActivity.native_openAppStoreAtAppPage();
		// The store URI carries the app's package name.
		assertEquals("amzn://apps/android?p=com.garvetro.D15",
				shadowOf(mActivity).getNextStartedActivity().getDataString());
	}

	private static List<String> callsStartingWith(String prefix)
	{
		List<String> found = new ArrayList<String>();
		// Iterating under the list's own lock keeps additions from other threads from breaking the
		// copy.
		synchronized (ShadowNativeFunctions.calls)
		{
			for (String call : ShadowNativeFunctions.calls)
				if (call.startsWith(prefix))
					found.add(call);
		}
		return found;
	}

	private static List<String> ownedItems(PurchaseDatabase db)
	{
		List<String> owned = new ArrayList<String>();
		Cursor cursor = db.queryAllPurchasedItems();
		// Column 0 holds the product id. Sorting makes the result independent of the query's row
		// order.
		while (cursor.moveToNext())
			owned.add(cursor.getString(0));
		cursor.close();
		owned.sort(null);
		return owned;
	}
}
