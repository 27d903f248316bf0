/*
 * Parses one purchase JSON string into fields. The item type comes from the caller, because the
 * JSON does not include it, and the raw text is kept for toString.
 */
package com.garvetro.D15.inappbilling.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the purchase JSON that Google Play's billing service answers.
 */
public class Purchase
{
	String mItemType;
	String mOrderId;
	String mSku;
	long mPurchaseTime;
	int mPurchaseState;
	String mDeveloperPayload;
	String mToken;
	String mOriginalJson;

	public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// Malformed text throws JSONException. Missing keys give "" for strings and 0 for numbers,
		// since opt getters are used.
		JSONObject o = new JSONObject(mOriginalJson);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getItemType() { return mItemType; }
	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }
	public long getPurchaseTime() { return mPurchaseTime; }
	public int getPurchaseState() { return mPurchaseState; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }

	@Override
	public String toString()
	{
		return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
	}
}
