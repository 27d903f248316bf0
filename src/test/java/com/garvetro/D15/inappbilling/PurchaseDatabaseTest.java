/*
 * Writes purchase rows into PurchaseDatabase and checks which product ids queryAllPurchasedItems
 * returns, going by each product's latest state.
 */
package com.garvetro.D15.inappbilling;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.garvetro.D15.inappbilling.IInappBillingWrapper.PurchaseState;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDatabaseTest
{
	/** A product's latest state decides: PURCHASED is owned, CANCELED and REFUNDED are not. */
	@Test
	public void latestStateDecidesWhatIsOwned()
	{
		PurchaseDatabase db = new PurchaseDatabase(RuntimeEnvironment.getApplication());
		// The arguments are order id, product id, state, time and payload, as the calls show.
		db.updatePurchase("o1", "kept", PurchaseState.PURCHASED, 1, null);
		db.updatePurchase("o2", "canceled", PurchaseState.PURCHASED, 2, null);
		// The same order later marked CANCELED drops "canceled" from the owned set, and REFUNDED
		// does the same for "refunded" below.
		db.updatePurchase("o2", "canceled", PurchaseState.CANCELED, 3, null);
		db.updatePurchase("o3", "refunded", PurchaseState.PURCHASED, 4, "payload");
		db.updatePurchase("o3", "refunded", PurchaseState.REFUNDED, 5, "payload");
		assertEquals(Set.of("kept"), owned(db));

		// A new order o4 makes "canceled" owned again, because that product's latest state is now
		// PURCHASED.
		db.updatePurchase("o4", "canceled", PurchaseState.PURCHASED, 6, null);
		assertEquals(Set.of("kept", "canceled"), owned(db));
		db.close();
	}

	static Set<String> owned(PurchaseDatabase db)
	{
		Set<String> owned = new TreeSet<String>();
		Cursor cursor = db.queryAllPurchasedItems();
		// The "_id" column holds the product id, and the TreeSet drops duplicates.
		while (cursor.moveToNext())
			owned.add(cursor.getString(cursor.getColumnIndexOrThrow("_id")));
		cursor.close();
		return owned;
	}
}
