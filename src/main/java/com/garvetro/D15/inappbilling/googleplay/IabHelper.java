/*
 * Wraps the billing service's binder calls behind listener callbacks. startSetup must finish with
 * a success before the other calls do any work, since mSetupDone gates them. A purchase stores its
 * request code, listener and item type, and handleActivityResult later consumes them. Queries and
 * consumes read mService once when called, work on a new thread, and hand their listener call to
 * answer. answer clears mAsyncInProgress on the main looper and skips the call once dispose has
 * set mDisposed.
 */
package com.garvetro.D15.inappbilling.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.garvetro.D15.inappbilling.Inventory;
import com.garvetro.D15.inappbilling.SkuDetails;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (API 3): binds it, opens the buy screen and reads
 * its answer, queries the owned items and their details, and consumes purchases. One query,
 * purchase or consume runs at a time; queries and consumes run off the UI thread and answer on it.
 */
public class IabHelper
{
	// The service's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Besides the service's own answer, the helper also reports this code itself when the bind
	 * fails or setup has not succeeded.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own result codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * These are negative, so they never equal a service response code; IabResult.isSuccess counts
	 * each of them as a failure.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	/**
	 * Given when the buy screen comes back with RESULT_CANCELED.
	 */
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	/**
	 * Passed to the service as the item type; an inventory query runs once for each type that is
	 * supported.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	// The service's bundle keys
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * When a getPurchases bundle carries a non-empty value under this key, queryInventory asks
	 * again with it to get the next page.
	 */
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * Every service call sends this version. Setup succeeds only if the service supports it for
	 * in-app items.
	 */
	static final int API_VERSION = 3;
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	/**
	 * With setPackage the bind intent is explicit, which bindService requires on current Android
	 * versions.
	 */
	static final String VENDING_PACKAGE = "com.android.vending";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
	public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

	Context mContext;
	String mSignatureBase64;
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect or dispose.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Becomes true only when isBillingSupported answers OK for in-app items. Purchases and the
	 * snapshots taken by the async calls check it.
	 */
	boolean mSetupDone = false;
	/**
	 * Decides whether queryInventory also asks for subscriptions.
	 */
	boolean mSubscriptionsSupported = false;
	/**
	 * Never reset. Once set, answer drops every listener call that is still waiting.
	 */
	boolean mDisposed = false;
	/**
	 * Set when a purchase, query or consume starts. It is cleared by handleActivityResult, by a
	 * purchase error path, or by answer.
	 */
	boolean mAsyncInProgress = false;
	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";
	/**
	 * Bound to the main looper, so listener calls posted from worker threads run on the UI thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// The purchase whose buy screen is open
	int mRequestCode;
	/**
	 * Tags the Purchase built from the buy screen's answer with the right item type.
	 */
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Only stores its arguments; nothing is bound until startSetup.
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		// The application context keeps the binding free of the calling Activity's lifetime.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	public boolean GetSetupDone()
	{
		return mSetupDone;
	}

	/**
	 * Binds the billing service and reports whether it supports in-app items with API 3; asks
	 * the same of subscriptions.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection()
		{
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// ServiceConnection callbacks arrive on the main thread, so the setup listener is
				// called there.
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					// The subscription check only sets mSubscriptionsSupported. Whether setup
					// succeeds depends on the in-app response alone.
					mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
				}
				catch (RemoteException e)
				{
					// A failed IPC leaves mSetupDone false and reports -1001.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				mSetupDone = (response == BILLING_RESPONSE_RESULT_OK);
				listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported."));
			}

			public void onServiceDisconnected(ComponentName name)
			{
				// Only the binder is dropped here; mSetupDone keeps its value.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent(BIND_ACTION).setPackage(VENDING_PACKAGE);
		// If binding cannot start, the listener is called with code 3 before startSetup returns.
		// Otherwise it is called later from onServiceConnected.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/** Unbinds the service. Answers still on their way are dropped. */
	public void dispose()
	{
		logDebug("Disposing.");
		// The flags are set first, so any answer already posted sees mDisposed and is dropped.
		mSetupDone = false;
		mDisposed = true;
		// Guarded because a failed bind has already set the connection to null.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		// Without a listener, a late handleActivityResult with the request code returns true and
		// calls no one.
		mPurchaseListener = null;
	}

	public boolean getAsyncInProgress()
	{
		return mAsyncInProgress;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
	}

	/**
	 * Opens the buy screen for the request code; its answer comes back through
	 * handleActivityResult. An error answer of the service is reported at once.
	 */
	void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// Reported at once with a null purchase; mAsyncInProgress is left untouched.
		if (!mSetupDone)
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up."), null);
			return;
		}
		mAsyncInProgress = true;
		logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
		try
		{
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
			// A bundle with no response code counts as OK.
			int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK)
			{
				mAsyncInProgress = false;
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Stored before the screen opens so that handleActivityResult can find them.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			mPurchasingItemType = itemType;
			// The empty Intent is the fill-in intent; the three zeros are the flags mask, the flag
			// values and the extra flags.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
		catch (IntentSender.SendIntentException | RemoteException e)
		{
			// Cleared so that a new operation may start after the failure.
			mAsyncInProgress = false;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to open the buy screen: " + e), null);
		}
	}

	/**
	 * Reads the buy screen's answer, for this helper's request code only. A purchase succeeds only
	 * when its data passes the signature check with the app's key.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning false tells the caller the result belongs to some other request.
		if (requestCode != mRequestCode)
			return false;
		mAsyncInProgress = false;
		// Taking the listener and clearing it means each buy screen answer reaches the listener
		// once.
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener == null)
			return true;

		IabResult result;
		Purchase purchase = null;
		// With no data the code is -1002; a missing code key counts as OK. For example, RESULT_OK
		// with null data gives -1002, which takes the "Problem purchasing item" branch below.
		int response = (data == null) ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK)
		{
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			logDebug("Purchase data: " + purchaseData + ", signature: " + signature);
			// The check uses the key given to the constructor.
			if (!Security.verifyPurchase(mSignatureBase64, purchaseData, signature))
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			else
			{
				try
				{
					// Malformed purchase JSON gives -1002 with a null purchase.
					purchase = new Purchase(mPurchasingItemType, purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		else if (resultCode == Activity.RESULT_OK)
			result = new IabResult(response, "Problem purchasing item.");
		else if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		else
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		// Asks for item details, with no extra SKUs.
		queryInventoryAsync(true, null, listener);
	}

	/**
	 * The owned items and subscriptions whose signature passes, with the details of those and of
	 * moreSkus. With no set-up service the answer is a failure.
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// Read once on the caller's thread. If setup has not succeeded this is null,
		// queryInventory answers code 3, and the answer still arrives through answer.
		final IInAppBillingService service = mSetupDone ? mService : null;
		mAsyncInProgress = true;
		// Each call starts its own thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				// Handed to the listener even on failure, when it may be partly filled.
				final Inventory inv = new Inventory();
				IabResult result;
				try
				{
					result = queryInventory(service, querySkuDetails, moreSkus, inv);
				}
				catch (RemoteException e)
				{
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
				}
				catch (JSONException e)
				{
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
				}
				// An effectively final copy so the inner Runnable can capture it.
				final IabResult answer = result;
				answer(new Runnable()
				{
					public void run()
					{
						listener.onQueryInventoryFinished(answer, inv);
					}
				});
			}
		}).start();
	}

	IabResult queryInventory(IInAppBillingService service, boolean querySkuDetails, List<String> moreSkus, Inventory inv)
			throws RemoteException, JSONException
	{
		if (service == null)
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
		IabResult result = queryInventory(service, ITEM_TYPE_INAPP, querySkuDetails, moreSkus, inv);
		// Subscriptions are asked for only after the in-app query succeeds. Their result then
		// replaces the in-app one.
		if (result.isSuccess() && mSubscriptionsSupported)
			result = queryInventory(service, ITEM_TYPE_SUBS, querySkuDetails, moreSkus, inv);
		return result;
	}

	/** The owned items of one type, and the details of those and of moreSkus of that type. */
	IabResult queryInventory(IInAppBillingService service, String itemType, boolean querySkuDetails, List<String> moreSkus, Inventory inv)
			throws RemoteException, JSONException
	{
		String packageName = mContext.getPackageName();
		ArrayList<String> skus = new ArrayList<String>();
		// The first page is requested with a null token.
		String continueToken = null;
		do
		{
			Bundle owned = service.getPurchases(API_VERSION, packageName, itemType, continueToken);
			int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			ArrayList<String> items = owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
			ArrayList<String> data = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
			// The three lists run in parallel: index i holds the SKU, the purchase JSON and the
			// signature of the same purchase.
			for (int i = 0; i < data.size(); i++)
			{
				// A purchase that fails the check is logged and left out; the query itself still
				// succeeds.
				if (Security.verifyPurchase(mSignatureBase64, data.get(i), signatures.get(i)))
				{
					Purchase purchase = new Purchase(itemType, data.get(i));
					inv.addPurchase(purchase);
					// The SKUs of owned purchases become the first entries of the details request.
					skus.add(purchase.getSku());
				}
				else
					Log.w(mDebugTag, "Purchase signature verification failed, not adding item " + items.get(i));
			}
			continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		}
		while (!TextUtils.isEmpty(continueToken));

		if (querySkuDetails)
		{
			if (moreSkus != null)
			{
				for (String sku : moreSkus)
				{
					// Keeps the list free of duplicates. With owned [a] and moreSkus [a, b], the
					// request is [a, b].
					if (!skus.contains(sku))
						skus.add(sku);
				}
			}
			// With no SKUs the details call is skipped and the refresh still reports success.
			if (skus.size() > 0)
			{
				Bundle query = new Bundle();
				query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skus);
				// moreSkus is sent with every item type that is queried.
				Bundle details = service.getSkuDetails(API_VERSION, packageName, itemType, query);
				int response = details.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				for (String json : details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST))
					inv.addSkuDetails(new SkuDetails(json));
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		// A single purchase is wrapped in a list so it takes the same path; the single listener
		// reads index 0.
		List<Purchase> purchases = new ArrayList<Purchase>();
		purchases.add(purchase);
		consumeAsync(purchases, listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
	{
		consumeAsync(purchases, null, listener);
	}

	void consumeAsync(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener)
	{
		// Read once here, as in queryInventoryAsync; null when setup has not succeeded.
		final IInAppBillingService service = mSetupDone ? mService : null;
		mAsyncInProgress = true;
		new Thread(new Runnable()
		{
			public void run()
			{
				final List<IabResult> results = new ArrayList<IabResult>();
				// Runs one purchase after another. consume catches remote failures, so every
				// purchase gets a result at the same index.
				for (Purchase purchase : purchases)
					results.add(consume(service, purchase));
				answer(new Runnable()
				{
					public void run()
					{
						// Each public overload sets exactly one of the two listeners.
						if (singleListener != null)
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						if (multiListener != null)
							multiListener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}).start();
	}

	IabResult consume(IInAppBillingService service, Purchase purchase)
	{
		logDebug("Consuming sku: " + purchase.getSku() + ", token: " + purchase.getToken());
		if (service == null)
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing is not set up.");
		try
		{
			// The service identifies the purchase to consume by its token.
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
			if (response == BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Successful consume of sku " + purchase.getSku());
			return new IabResult(response, "Error consuming sku " + purchase.getSku());
		}
		catch (RemoteException e)
		{
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase);
		}
	}

	/** Ends the running operation and gives its answer on the UI thread, unless disposed. */
	void answer(final Runnable listenerCall)
	{
		// Posting, rather than running directly, keeps the flag change and the listener call on
		// the main thread.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				// Cleared even after dispose, so the flag does not stay set.
				mAsyncInProgress = false;
				if (!mDisposed)
					listenerCall.run();
			}
		});
	}

	void logDebug(String msg)
	{
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}
}
