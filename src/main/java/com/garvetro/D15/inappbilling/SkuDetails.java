package com.garvetro.D15.inappbilling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as a store describes it. The price can be set, so that it can be kept
 * without its currency.
 */
public class SkuDetails
{
	String mSku;
	String mPrice;
	String mTitle;
	String mDescription;

	/** An item from the details JSON that Google Play's billing service answers. */
	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	/** An item as Amazon's store describes it. */
	public SkuDetails(String sku, String price, String title, String description)
	{
		mSku = sku;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public void setPrice(String price) { mPrice = price; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }

	@Override
	public String toString()
	{
		return "SkuDetails:" + mSku + " " + mPrice + " " + mTitle;
	}
}
