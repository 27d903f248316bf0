/*
 * Holds what the store reported: item details and owned purchases, each keyed by sku. Both are
 * concurrent maps, so store callbacks and the game can use them from different threads.
 */
package com.garvetro.D15.inappbilling;

import com.garvetro.D15.inappbilling.googleplay.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Item details and owned purchases, each by sku.
 */
public class Inventory
{
	Map<String, SkuDetails> mSkuMap = new ConcurrentHashMap<String, SkuDetails>();
	Map<String, Purchase> mPurchaseMap = new ConcurrentHashMap<String, Purchase>();

	public void addSkuDetails(SkuDetails details)
	{
		// A second entry for the same sku replaces the first; a null sku throws, since
		// ConcurrentHashMap rejects null keys.
		mSkuMap.put(details.getSku(), details);
	}

	public void addPurchase(Purchase purchase)
	{
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	/** The details of every item. */
	public List<SkuDetails> getAllSkus()
	{
		return new ArrayList<SkuDetails>(mSkuMap.values());
	}
}
