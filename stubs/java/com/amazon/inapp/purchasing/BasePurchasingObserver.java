package com.amazon.inapp.purchasing;

import android.content.Context;

/**
 * Stands for BasePurchasingObserver of Amazon's in-app purchasing SDK: the receiver of the
 * store's answers, which ignores each of them unless a subclass takes it.
 */
public abstract class BasePurchasingObserver
{
	public BasePurchasingObserver(Context context)
	{
	}

	public void onGetUserIdResponse(GetUserIdResponse response)
	{
	}

	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
	}

	public void onItemDataResponse(ItemDataResponse response)
	{
	}

	public void onPurchaseResponse(PurchaseResponse response)
	{
	}
}
