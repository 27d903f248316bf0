package com.amazon.inapp.purchasing;

import java.util.Map;

/**
 * Stands for ItemDataResponse of Amazon's in-app purchasing SDK: the asked items that the store
 * sells, by sku; unavailable skus are left out.
 */
public final class ItemDataResponse
{
	private final Map<String, Item> mItemData;

	ItemDataResponse(Map<String, Item> itemData)
	{
		mItemData = itemData;
	}

	public Map<String, Item> getItemData()
	{
		return mItemData;
	}
}
