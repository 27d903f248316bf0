/*
 * Connects the game's native layer to Google Play in-app billing through an IabHelper, turning
 * purchase, inventory and consume callbacks into NativeFunctions calls and PurchaseDatabase
 * records. onCreateActivity must run first to build the helper; setup then starts it, and a
 * successful setup sets mRestoring and queries the inventory. That query's result copies SKU
 * details into mInventory, restores the database once per install and consumes consumable
 * purchases. Each call site checks getAsyncInProgress: SKU queries and consumes that find the
 * helper busy are queued, and every finish callback calls ProcessPending to start the next one.
 */
package com.garvetro.D15.inappbilling.googleplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.garvetro.D15.DuelsLoader;
import com.garvetro.D15.NativeFunctions;
import com.garvetro.D15.inappbilling.IInappBillingWrapper;
import com.garvetro.D15.inappbilling.Inventory;
import com.garvetro.D15.inappbilling.PurchaseDatabase;
import com.garvetro.D15.inappbilling.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class InappBillingWrapperGoogle extends IInappBillingWrapper implements IabHelper.OnIabPurchaseFinishedListener, IabHelper.QueryInventoryFinishedListener,
IabHelper.OnIabSetupFinishedListener, IabHelper.OnConsumeFinishedListener, IabHelper.OnConsumeMultiFinishedListener 
{
	/**
	 * onPurchaseRequested picks a constant by its ordinal (0 MANAGED, 1 UNMANAGED, 2
	 * SUBSCRIPTION), so reordering these changes what native callers request.
	 */
	public enum ItemType 
	{
		MANAGED, UNMANAGED, SUBSCRIPTION
	}
	
	/**
	 * Preference key, stored in the activity's private preferences, recording that RestoreDatabase
	 * has already copied the inventory into the database.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	IabHelper mHelper;
	/**
	 * True when the next inventory result should restore the database and consume purchases; set
	 * by setup and forceRestorePurchases, cleared by single-SKU detail queries.
	 */
	private boolean mRestoring = false;
	/**
	 * SKUs whose detail query found the helper busy; ProcessPending reissues one per callback.
	 */
	private ArrayList<String> mPendingInventoryRequests = new ArrayList<String>();
	private ArrayList<Purchase> mPendingConsumes = new ArrayList<Purchase>();
	/**
	 * SKU of the latest purchase request, empty until the first one; onIabPurchaseFinished reports
	 * this instead of the SKU Play returns.
	 */
	String mItemSku = new String();
	String TAG = "InappBillingWrapperGoogle";
	private String mPayloadContents = null;
	
	/**
	 * Prices are rewritten on the source inventory's own SkuDetails objects, which are then added
	 * to dest, and native is notified once per SKU.
	 */
	static void flushInventoryToDest(Inventory src, Inventory dest) 
	{
		List<SkuDetails> skuList = src.getAllSkus();
		for (SkuDetails skuDet : skuList) 
		{
			String newPriceStr = removeCurrencyFromPrice(skuDet.getPrice());
			// Replace the price with a price we can parse to a float without any currency string.
			skuDet.setPrice(newPriceStr);
			dest.addSkuDetails(skuDet);
			NativeFunctions.onSkuRetrieved(skuDet.getSku());
		}
	}

	// Check to see if we have restored our purchases yet
	// If not, do it now
	void RestoreDatabase(Inventory inv) 
	{
		SharedPreferences prefs = this.mActivity.getPreferences(Context.MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);

		Log.d(TAG, "restoreDatabase, initialized: " + initialized);
		if (!initialized) 
		{
			// Each SKU listed in the inventory has its purchase written to the database and
			// reported to native as restored.
			PurchaseDatabase db = new PurchaseDatabase(this.mActivity);

			List<SkuDetails> skuList = inv.getAllSkus();
			
			for (SkuDetails skuDet : skuList) 
			{
				String newPriceStr = removeCurrencyFromPrice(skuDet.getPrice());
				// Replace the price with a price we can parse to a float without any currency string.
				skuDet.setPrice(newPriceStr);
				
				Purchase purchase = inv.getPurchase(skuDet.getSku());

				db.updatePurchase(purchase.getOrderId(), purchase.getSku(),
						PurchaseState.valueOf(purchase.getPurchaseState()),
						purchase.getPurchaseTime(), purchase.getDeveloperPayload());
				
				NativeFunctions.onPurchaseRestored(skuDet.getSku());
			}
			
			// The flag is written only after the loop, so if it throws midway the restore runs
			// again on the next query.
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean(DB_INITIALIZED, true);
			edit.commit();
		}
	}

	/**
	 * Keeps only digits, '.' and ','; for example "US$ 1,234.50" becomes "1,234.50" and "€0,99"
	 * becomes "0,99". A string with no such characters gives "", and a null price throws
	 * NullPointerException.
	 */
	public static String removeCurrencyFromPrice(String price)
	{
		char[] priceArray = price.toCharArray();
		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0; i < priceArray.length; i++)
		{
			char cur = priceArray[i];
			if (isAcceptedChar(cur))
				strBuilder.append(cur);
		}
		return strBuilder.toString();
	}
	
	static boolean isAcceptedChar(char c)
	{
	    return (c == '0' || c == '1' || c == '2' || c == '3' || c == '4' || c == '5' || c == '6' || c == '7' || c == '8' || c == '9' || c == '.' || c == ',');
	}

	void complain(String message) 
	{
		Log.e(TAG, "**** InappBillingWrapperGoogle Error: " + message);
	}

	@Override
	public void onCreateActivity(DuelsLoader act)
	{
		super.onCreateActivity(act);
		// Every other method dereferences mHelper, so this must run before setup or any purchase
		// call.
		mHelper = new IabHelper(act, Security.getPublicKey());
		mHelper.enableDebugLogging(true);
	}

	@Override
	public void setup() 
	{
		// Setup starts only once; its result arrives in onIabSetupFinished.
		if (!mHelper.GetSetupDone())
		{
			Log.d(TAG, "Starting setup.");
			mHelper.startSetup(this);
		}
	}

	@Override
	public void onDestroyActivity() 
	{
		super.onDestroyActivity();
		if (mHelper != null) 
		{
			mHelper.dispose();
			// Cleared so that setup and consume callbacks arriving after disposal see null and
			// return.
			mHelper = null;
		}
	}

	@Override
	public void onPurchaseRequested(String itemSku, int intItemType)
	{
		// Without sign-in the request fails at once with the NO_CONNECTION ordinal.
		if (mActivity.GetGoogleSignIn() == null || !mActivity.GetGoogleSignIn().GetIsSignedInToGoogle())
		{
			NativeFunctions.onPurchaseUnSuccesful(EPurchaseFailureReason.NO_CONNECTION.ordinal());
			Log.d(TAG, "Need to sign in before purchase." + itemSku);
		}
		else
		{
			if (!mHelper.getAsyncInProgress())
			{
				// A value outside 0..2 throws ArrayIndexOutOfBoundsException here, before the
				// switch.
				ItemType itemType = ItemType.values()[intItemType];
				switch (itemType)
				{
					case	MANAGED:
					case	UNMANAGED:
						Log.d(TAG, "PURCHASE onPurchaseRequested " + itemSku);
						mItemSku = itemSku;
						
						String sku;
						// With fake transactions Play's static test SKU is bought, while mItemSku
						// keeps the real SKU for reporting.
						if (DuelsLoader.getInstance().isEnableFakeTransactions())
							sku = "android.test.purchased";
						else
							sku = mItemSku;
						mHelper.launchPurchaseFlow(mActivity, sku, DuelsLoader.getRequestPurchaseCode(), this, mPayloadContents);
						break;
					case	SUBSCRIPTION:
						Log.d(TAG, "Subscription onPurchaseRequested " + itemSku);
						mItemSku = itemSku;
						sku = mItemSku;
						if (DuelsLoader.getInstance().isEnableFakeTransactions())
							sku = "android.test.purchased";
						mHelper.launchSubscriptionPurchaseFlow(mActivity, sku, DuelsLoader.getRequestPurchaseCode(),
								this, mPayloadContents);
						break;
					default:
						NativeFunctions.onPurchaseUnSuccesful(EPurchaseFailureReason.GENERIC.ordinal());
						Log.d(TAG, "Wrong purchase request " + itemType);
						break;
				}
			}
			else
			{
				// Purchases are not queued: a busy helper fails the request immediately and shows
				// a dialog.
				NativeFunctions.onPurchaseUnSuccesful(EPurchaseFailureReason.GENERIC.ordinal());
				mActivity.showDialog(DuelsLoader.DIALOG_BILLING_OPERATION_IN_PROGRESS);
				Log.d(TAG, "Async operation in progress. Can't purchase until the operation is finished");
			}

		}
	}

	@Override
	public void onPurchaseCompleted(PurchaseState purchaseState, String itemSku, String developerPayload) 
	{
	}

	private void prependLogEntry(CharSequence cs)
	{
		SpannableStringBuilder contents = new SpannableStringBuilder(cs);
		contents.append('\n');
	}

	private void logProductActivity(String product, String activity) 
	{
		SpannableStringBuilder contents = new SpannableStringBuilder();
		contents.append(Html.fromHtml("<b>" + product + "</b>: "));
		contents.append(activity);
		prependLogEntry(contents);
	}

	@Override
	public void onPurchaseRestored(PurchaseState purchaseState, String itemSku, String developerPayload) 
	{
	}

	/**
	 * Returns cached details or null. On a miss the query is posted to the UI thread, so the
	 * caller gets null now and learns of the SKU later through NativeFunctions.onSkuRetrieved.
	 */
	@Override
	public SkuDetails getItemDetails(final String itemSku) 
	{
		SkuDetails skuDetails = super.getItemDetails(itemSku);
		// If we didn't find the item and it hasn't been requested yet, query for the details
		if (skuDetails == null && !mPendingSkuRequests.contains(itemSku))
		{
			mActivity.runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					if (!mHelper.getAsyncInProgress())
					{
						List<String> skuList = new ArrayList<String>();
						skuList.add(itemSku);
						mPendingSkuRequests.add(itemSku);
						// Cleared so this single-SKU result only caches details and does not
						// restore or consume.
						mRestoring = false;
						mHelper.queryInventoryAsync(true, skuList, InappBillingWrapperGoogle.this);
					}
					else
					{
						mPendingInventoryRequests.add(itemSku);
						Log.d(TAG, "Async operation in progress. Query when the operation is finished");
					}
				}
			});
		}
		return skuDetails;
	}

	@Override
	public void openAppStoreAtAppPage() 
	{
		// The market: scheme opens the store's page for this app's own package.
		Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id="+mActivity.getPackageName()));
		mActivity.startActivity(goToMarket);
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info)
	{
		if (info != null) 
		{
			if (NativeFunctions.getPublicBuildDefine() == 0)
				Log.i(TAG, "onPurchaseStateChange() itemId: " + info.getSku() + " " + info.getPurchaseState());

			if (info.getDeveloperPayload() == null) 
			{
				logProductActivity(info.getItemType(), Integer.toString(info.getPurchaseState()));
			} 
			else 
			{
				logProductActivity(info.getItemType(), Integer.toString(info.getPurchaseState()) + "\n\t" + info.getDeveloperPayload());
			}
		}
		if (result.isSuccess()) 
		{
			PurchaseState purchaseState = PurchaseState.valueOf(info.getPurchaseState());
			switch (purchaseState)
			{
				case PURCHASED:
					String sku;
					// Example: a fake purchase of "gems_100" returns "android.test.purchased" from
					// Play, but "gems_100" is reported and stored because mItemSku holds it.
					if (mItemSku.length() == 0)
					{
						sku = info.getSku();
					}
					else
						sku = mItemSku;
					// Consuming lets a consumable, or the reused test SKU, be bought again; if the
					// helper is busy the consume waits in mPendingConsumes.
					if (NativeFunctions.GetIsStoreItemConsumable(sku) || DuelsLoader.getInstance().isEnableFakeTransactions())
					{
						// Consume the item
						if (!mHelper.getAsyncInProgress())
							mHelper.consumeAsync(info, this);
						else
						{
							mPendingConsumes.add(info);
							Log.d(TAG, "Async operation in progress. Shouldn't happen in this case!");
						}
					}
					// Success is reported and recorded straight away, without waiting for the
					// consume to finish.
					PurchaseDatabase db = new PurchaseDatabase(mActivity);
					NativeFunctions.onPurchaseSuccesful(sku);
					db.updatePurchase(info.getOrderId(), sku,
							PurchaseState.valueOf(info.getPurchaseState()),
							info.getPurchaseTime(), info.getDeveloperPayload());
					break;

				case CANCELED:
					NativeFunctions.onPurchaseUnSuccesful(EPurchaseFailureReason.GENERIC.ordinal());
					break;

				default:
					break;
			}
		}
		else if (result.getResponse() == 7) 
		{
			// Item already owned
			NativeFunctions.onPurchaseUnSuccesful(EPurchaseFailureReason.GENERIC.ordinal());
			mActivity.showDialog(DuelsLoader.DIALOG_ITEM_ALREADY_OWNED);
			Log.i(TAG, "Item already owned");
		}
		else
		{
			NativeFunctions.onPurchaseUnSuccesful(EPurchaseFailureReason.GENERIC.ordinal());
			Log.d(TAG, "Error purchasing: " + result);
		}
		// Runs after every outcome so that work queued during the purchase flow gets started.
		ProcessPending();
	}

	
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) 
	{
		Log.d(TAG, "Query inventory finished.");

		// Is it a failure?
		if (result.isFailure()) 
		{
			complain("Failed to query inventory: " + result);
			return;
		}
		else
		{
			// Make a backup copy of all the skus for when the user purchases something
			flushInventoryToDest(inv, mInventory);
			
			if (mRestoring)
			{
				mRestoring = false;
				RestoreDatabase(inv);
				
				List<Purchase> itemsToConsumeList = new ArrayList<Purchase>();
				
				List<SkuDetails> skuList = inv.getAllSkus();
				for (SkuDetails skuDet : skuList) 
				{
					if (NativeFunctions.GetIsStoreItemConsumable(skuDet.getSku()) || DuelsLoader.getInstance().isEnableFakeTransactions())
					{
						Log.d(TAG, "We have a consumable SKU: " + skuDet.getSku());
						// With fake transactions every SKU in the inventory counts as consumable.
						itemsToConsumeList.add(inv.getPurchase(skuDet.getSku()));
					}
				}
				if (itemsToConsumeList.size() > 0)
				{
					// If the helper is busy this list is dropped, not queued; only a later restore
					// retries it.
					if (!mHelper.getAsyncInProgress())
						mHelper.consumeAsync(itemsToConsumeList, this);
					else
						Log.d(TAG, "Async operation in progress. Can't consume!");
				}
			}

			ProcessPending();

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	}

	/**
	 * Starts at most one queued SKU query and one queued consume per call. The query goes back
	 * through getItemDetails, which posts it to the UI thread and requeues it if the helper is
	 * still busy.
	 */
	private void ProcessPending() 
	{
		// If there are pending SKU queries
		if (mPendingInventoryRequests.size() > 0)
		{
			String sku = mPendingInventoryRequests.remove(0);
			getItemDetails(sku);
		}
		if (mPendingConsumes.size() > 0)
		{
			if (!mHelper.getAsyncInProgress())
			{
				Purchase purchase = mPendingConsumes.remove(0);
				mHelper.consumeAsync(purchase, this);
			}
			else
				Log.d(TAG, "Async operation in progress. Can't consume!");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Pass on the activity result to the helper for handling
		mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onIabSetupFinished(IabResult result) 
	{
		Log.d(TAG, "Setup finished.");
		if (!result.isSuccess())
		{
			// Oh no, there was a problem.
			complain("Problem setting up in-app billing: " + result);
			return;
		}
		else
		{
			// A null helper means the activity was destroyed while setup was running.
			if (mHelper == null) 
				return;
			else
			{
				// Billing is marked as supported before the first inventory query starts.
				mBillingSupported = true;
				Log.d(TAG, "Setup successful. Querying inventory.")
				;

				if (!mHelper.getAsyncInProgress())
				{
					mRestoring = true;
					mHelper.queryInventoryAsync(this);
				}
				else
					Log.d(TAG, "Async operation in progress. Can't query!");
			}
		}
	}

	@Override
	public void forceRestorePurchases() 
	{
		// Unlike item queries, a busy helper makes this restore a logged no-op rather than a
		// queued request.
		if (!mHelper.getAsyncInProgress())
		{
			mRestoring = true;
			mHelper.queryInventoryAsync(this);
		}
		else
			Log.d(TAG, "Async operation in progress. Can't query!");
	}

	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) 
	{
		// The two lists are parallel: results.get(i) belongs to purchases.get(i).
		for (int i = 0; i < results.size(); i++)
		{
			handleConsumeFinished(purchases.get(i), results.get(i));
		}
		ProcessPending();	
	}
	
	private void handleConsumeFinished(Purchase purchase, IabResult result)
	{
		Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

		// if we were disposed of in the meantime, quit.
		if (mHelper == null) return;

		// Failure is only logged; native code is not told that the consume failed.
		if (!result.isSuccess()) 
		{
			complain("Error while consuming: " + result);
		}

		Log.d(TAG, "End consumption flow.");		
	}

	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) 
	{
		handleConsumeFinished(purchase,result);		
		ProcessPending();	
	}
}
