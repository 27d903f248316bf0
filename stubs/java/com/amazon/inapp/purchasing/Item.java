package com.amazon.inapp.purchasing;

/** Stands for Item of Amazon's in-app purchasing SDK: an item that the store sells. */
public final class Item
{
	private final String mSku;
	private final String mPrice;
	private final String mTitle;
	private final String mDescription;

	public Item(String sku, String price, String title, String description)
	{
		mSku = sku;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
}
