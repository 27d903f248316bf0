/*
 * Receives the answers of Amazon's purchasing service and passes them on. The user id and the
 * purchase history go to the Amazon billing wrapper, item data goes to its inventory, and purchase
 * results go to both the wrapper and the native game. A successful user id answer starts the
 * purchase history request, which then pages itself through to the end.
 */
package com.garvetro.D15.inappbilling.amazon;

import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.GetUserIdResponse.GetUserIdRequestStatus;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.garvetro.D15.DuelsLoader;
import com.garvetro.D15.NativeFunctions;
import com.garvetro.D15.inappbilling.IInappBillingWrapper.EPurchaseFailureReason;
import com.garvetro.D15.inappbilling.IInappBillingWrapper.PurchaseState;
import com.garvetro.D15.inappbilling.SkuDetails;
import com.garvetro.D15.inappbilling.googleplay.InappBillingWrapperGoogle;

/**
 * Takes the answers of Amazon's store to the activity's Amazon billing wrapper and to the game.
 */
public class DuelsAmazonObserver extends BasePurchasingObserver
{
	static final String TAG = "DuelsAmazonObserver";
	private DuelsLoader mActivity;

	public DuelsAmazonObserver(DuelsLoader activity)
	{
		super(activity);
		mActivity = activity;
	}

	private InappBillingWrapperAmazon getWrapper()
	{
		// The activity's wrapper must be the Amazon one, or the cast throws ClassCastException.
		return (InappBillingWrapperAmazon) mActivity.getInappBillingWrapper();
	}

	@Override
	public void onGetUserIdResponse(GetUserIdResponse response)
	{
		Log.d(TAG, "onGetUserIdResponse " + response.getUserIdRequestStatus());
		if (response.getUserIdRequestStatus() == GetUserIdRequestStatus.SUCCESSFUL)
		{
			getWrapper().setCurrentUser(response.getUserId());
			// Starting at the beginning replays every past receipt, so all owned items are
			// restored.
			PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		Log.d(TAG, "onPurchaseUpdatesResponse " + response.getPurchaseUpdatesRequestStatus());
		if (response.getPurchaseUpdatesRequestStatus() != PurchaseUpdatesRequestStatus.SUCCESSFUL)
			return;

		InappBillingWrapperAmazon wrapper = getWrapper();
		for (Receipt receipt : response.getReceipts())
			wrapper.onPurchaseRestored(PurchaseState.PURCHASED, receipt.getSku(), receipt.getPurchaseToken());
		// Revoked skus are recorded as refunded, with no purchase token.
		for (String sku : response.getRevokedSkus())
			wrapper.onPurchaseCompleted(PurchaseState.REFUNDED, sku, null);

		// While more pages remain, the next request starts at the offset this answer gives, so the
		// history is read to its end one page at a time.
		if (response.isMore())
			PurchasingManager.initiatePurchaseUpdatesRequest(response.getOffset());
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response)
	{
		InappBillingWrapperAmazon wrapper = getWrapper();
		// One entry per item; each sku is also told to the game.
		for (Item item : response.getItemData().values())
		{
			// The price is kept without its currency, so that the game can read it as a number.
			String price = InappBillingWrapperGoogle.removeCurrencyFromPrice(item.getPrice());
			wrapper.addItemToInventory(new SkuDetails(item.getSku(), price, item.getTitle(), item.getDescription()));
			NativeFunctions.onSkuRetrieved(item.getSku());
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		InappBillingWrapperAmazon wrapper = getWrapper();
		// Each request id maps to the sku it was made for and is removed once answered; an unknown
		// id gives a null sku.
		String sku = wrapper.requestIds.remove(response.getRequestId());
		Log.d(TAG, "onPurchaseResponse " + sku + " " + response.getPurchaseRequestStatus());
		switch (response.getPurchaseRequestStatus())
		{
		case SUCCESSFUL:
			wrapper.onPurchaseCompleted(PurchaseState.PURCHASED, sku, response.getReceipt().getPurchaseToken());
			NativeFunctions.onPurchaseSuccesful(sku);
			break;
		// ALREADY_ENTITLED keeps its own reason, and like every failure it leaves the wrapper
		// untouched.
		case ALREADY_ENTITLED:
			NativeFunctions.onPurchaseUnSuccesful(EPurchaseFailureReason.ALREADY_ENTITLED.ordinal());
			break;
		// Every other status, FAILED included, reaches the game as GENERIC.
		default:
			NativeFunctions.onPurchaseUnSuccesful(EPurchaseFailureReason.GENERIC.ordinal());
			break;
		}
	}
}
