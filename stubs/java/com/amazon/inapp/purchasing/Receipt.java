package com.amazon.inapp.purchasing;

/** Stands for Receipt of Amazon's in-app purchasing SDK: the proof that the user owns an item. */
public final class Receipt
{
	private final String mSku;
	private final String mPurchaseToken;

	Receipt(String sku, String purchaseToken)
	{
		mSku = sku;
		mPurchaseToken = purchaseToken;
	}

	public String getSku() { return mSku; }
	public String getPurchaseToken() { return mPurchaseToken; }
}
