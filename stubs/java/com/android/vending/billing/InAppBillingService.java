package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play's in-app billing service (API 3). It answers billing supported, item
 * details from a catalogue that the host or a test fills, a buy intent for a plain buy screen of
 * its own, the owned items and their consumption, each for the item type asked. Nothing is paid
 * here: an item is owned only when a test's own call owns it, and nothing is signed, so no
 * purchase passes the app's check.
 */
public class InAppBillingService extends IInAppBillingService.Stub
{
	public static final String BUY_SCREEN_ACTION = "com.android.vending.billing.PURCHASE";

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_BILLING_UNAVAILABLE = 3;
	private static final int RESULT_ITEM_UNAVAILABLE = 4;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	// Details JSON and type by sku, purchase JSON by sku, and the owned sku by purchase token.
	private final Map<String, String> mCatalogue = new LinkedHashMap<String, String>();
	private final Map<String, String> mTypes = new HashMap<String, String>();
	private final Map<String, String> mOwned = new LinkedHashMap<String, String>();
	private final Map<String, String> mOwnedByToken = new HashMap<String, String>();
	private int mOrders;
	private int mBuyScreens;

	public InAppBillingService(Context context)
	{
		mContext = context;
	}

	/** Lists an item of the type ("inapp" or "subs") in the catalogue. */
	public synchronized void addItem(String sku, String type, String price, String title, String description)
	{
		mTypes.put(sku, type);
		mCatalogue.put(sku, json("productId", sku, "type", type, "price", price, "title", title,
				"description", description));
	}

	/** Makes the item owned, as a test's own call only, and gives its purchase JSON, unsigned. */
	public synchronized String own(String sku)
	{
		String token = "token." + (++mOrders);
		String purchase = json("orderId", "order." + mOrders, "packageName", mContext.getPackageName(),
				"productId", sku, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
				"developerPayload", "", "purchaseToken", token);
		mOwned.put(sku, purchase);
		mOwnedByToken.put(token, sku);
		return purchase;
	}

	public synchronized boolean owns(String sku)
	{
		return mOwned.containsKey(sku);
	}

	/** The buy screen's answer, with RESULT_CANCELED: nothing is paid here. */
	public static Intent buyScreenAnswer()
	{
		return new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (type.equals(mTypes.get(sku)))
				details.add(mCatalogue.get(sku));
		}
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		if (mOwned.containsKey(sku))
			return answer(RESULT_ITEM_ALREADY_OWNED);
		if (!mCatalogue.containsKey(sku))
			return answer(RESULT_ITEM_UNAVAILABLE);
		Intent buyScreen = new Intent(BUY_SCREEN_ACTION).setPackage("com.android.vending")
				.putExtra("sku", sku).putExtra("type", type);
		Bundle answer = answer(RESULT_OK);
		// A request code of its own, so that Android gives a new buy screen, not an earlier one.
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, ++mBuyScreens, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	/** The owned items, all in one page, so with no continuation token. */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String> owned : mOwned.entrySet())
		{
			if (type.equals(mTypes.get(owned.getKey())))
			{
				skus.add(owned.getKey());
				data.add(owned.getValue());
				signatures.add("");
			}
		}
		Bundle answer = answer(RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		String sku = mOwnedByToken.remove(purchaseToken);
		if (sku == null)
			return RESULT_ITEM_NOT_OWNED;
		mOwned.remove(sku);
		return RESULT_OK;
	}

	private static Bundle answer(int response)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", response);
		return answer;
	}

	private static String json(Object... namesAndValues)
	{
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < namesAndValues.length; i += 2)
			map.put((String) namesAndValues[i], namesAndValues[i + 1]);
		return new JSONObject(map).toString();
	}
}
