/*
 * Implements the billing hooks with the Amazon PurchasingManager. onCreateActivity runs the shared
 * setup, registers a DuelsAmazonObserver, asks for the user id and marks billing as supported.
 * Each purchase request id is mapped to its item name. Completed and restored purchases are both
 * written to PurchaseDatabase, but only restored ones, and only while mCallbackRegistered is set,
 * are also reported to NativeFunctions.
 */
package com.garvetro.D15.inappbilling.amazon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.garvetro.D15.DuelsLoader;
import com.garvetro.D15.NativeFunctions;
import com.garvetro.D15.inappbilling.IInappBillingWrapper;
import com.garvetro.D15.inappbilling.PurchaseDatabase;
import com.garvetro.D15.inappbilling.SkuDetails;
import com.garvetro.D15.inappbilling.googleplay.InappBillingWrapperGoogle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class InappBillingWrapperAmazon extends IInappBillingWrapper {
    public static final String TAG = "InappBillingWrapperAmazon";
    private String mCurrentUser;
    /**
     * Maps each PurchasingManager request id to the item name it was issued for; the map is
     * created in onCreateActivity, so storeRequestId called before that throws
     * NullPointerException.
     */
    public Map<String, String> requestIds;

    public void setup() {
    }

    public void onCreateActivity(DuelsLoader act) {
        // Called first so that mActivity is set before the observer below is built with it.
        super.onCreateActivity(act);

        requestIds = new HashMap<String, String>();
        DuelsAmazonObserver inappObserver = new DuelsAmazonObserver(mActivity);
        PurchasingManager.registerObserver(inappObserver);
        PurchasingManager.initiateGetUserIdRequest();

        mBillingSupported = true;
    }

    public void onDestroyActivity() {
        super.onDestroyActivity();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPurchaseRequested(String itemName, int intItemType) {
        // The int is an ordinal into ItemType; a value outside its constants throws
        // ArrayIndexOutOfBoundsException.
        InappBillingWrapperGoogle.ItemType itemType = InappBillingWrapperGoogle.ItemType.values()[intItemType];
        Log.d(TAG, "onPurchaseRequested " + itemType + " " + itemName);

        switch (itemType) {
            case UNMANAGED:
            case MANAGED:
            case SUBSCRIPTION:
                String requestId = PurchasingManager.initiatePurchaseRequest(itemName);
                storeRequestId(requestId, itemName);
                // TODO: handle failure to purchase
                break;
        }
    }

    /**
     * Unlike onPurchaseRestored, this neither checks mCallbackRegistered nor notifies the native
     * side; it only records the state, passing an empty first argument and 0L.
     */
    public void onPurchaseCompleted(PurchaseState purchaseState, String itemId, String token) {
        PurchaseDatabase db = new PurchaseDatabase(mActivity);
        db.updatePurchase("", itemId, purchaseState, 0L, token);

        Log.d("ResponseHandler", "____________________________purchaseResponse " + itemId + " " + purchaseState);

        db.close();
    }

    private void storeRequestId(String requestId, String name) {
        requestIds.put(requestId, name);
    }

    public void openAppStoreAtAppPage() {
        // The Amazon store URI carries this app's package name; startActivity throws
        // ActivityNotFoundException if nothing can handle it.
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + mActivity.getPackageName()));

        mActivity.startActivity(goToMarket);
    }

    private SharedPreferences getSharedPreferencesForCurrentUser() {
        // The preferences file is named after the current user, so each user has separate
        // settings.
        return mActivity.getSharedPreferences(mCurrentUser, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getSharedPreferencesEditor() {
        return getSharedPreferencesForCurrentUser().edit();
    }

    String getCurrentUser() {
        return mCurrentUser;
    }

    void setCurrentUser(String currentuser) {
        mCurrentUser = currentuser;
    }

    /**
     * Unlike the base version, this does not read the local database; it registers a fresh
     * observer and sends the user-id request again.
     */
    public void forceRestorePurchases() {
        mCallbackRegistered = true;
        DuelsAmazonObserver inappObserver = new DuelsAmazonObserver(mActivity);
        PurchasingManager.registerObserver(inappObserver);
        PurchasingManager.initiateGetUserIdRequest();

        mCallbackRegistered = true;
    }

    public void onPurchaseRestored(PurchaseState purchaseState, String itemId, String token) {
        if(mCallbackRegistered) {
            PurchaseDatabase db = new PurchaseDatabase(mActivity);
            db.updatePurchase("", itemId, purchaseState, 0L, token);

            Log.d("ResponseHandler", "____________________________purchaseResponse on restore " + itemId + " " + purchaseState);

            db.close();

            NativeFunctions.onPurchaseRestored(itemId);
        }
    }

    /**
     * Returns the cached details, or null when none are cached yet. On the first miss for a SKU it
     * sends one item-data request and marks the SKU as pending, so later misses for that SKU
     * return null with no new request. A null SKU returns null without touching the TreeSet.
     */
    public SkuDetails getItemDetails(String itemSku){
        SkuDetails itemDetails = null;
        if (itemSku != null) {
            itemDetails = super.getItemDetails(itemSku);
            if(itemDetails == null && !mPendingSkuRequests.contains(itemSku)) {
                Set<String> skuSet = new TreeSet<String>();
                skuSet.add(itemSku);
                PurchasingManager.initiateItemDataRequest(skuSet);
                mPendingSkuRequests.add(itemSku);
            }
            else
            {
                Log.d(TAG, "getItemDetails got the price");
            }
        }
        return itemDetails;
    }
}
