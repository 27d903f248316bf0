/*
 * Holds the store-independent part of in-app billing, while subclasses supply setup, purchase,
 * result and store-page handling. This class keeps an Inventory of item details, a set of SKUs
 * whose details have already been requested, and the path that restores owned items.
 * onCreateActivity must run first, because it creates the Inventory and stores the activity that
 * the database read needs. A restore reads every purchased product id from PurchaseDatabase on a
 * new thread and passes each distinct id to NativeFunctions.onPurchaseRestored.
 */
package com.garvetro.D15.inappbilling;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.garvetro.D15.DuelsLoader;
import com.garvetro.D15.NativeFunctions;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public abstract class IInappBillingWrapper {

    static final String TAG = "IInappBillingWrapper";
    public static enum EPurchaseFailureReason {
        GENERIC,
        NO_CONNECTION,
        ALREADY_ENTITLED
    }

    public static enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * Maps a stored ordinal back to a state by declaration order, so 0 gives PURCHASED and 2
         * gives REFUNDED; any index outside 0..2, such as -1 or 5, gives CANCELED instead of
         * throwing.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = PurchaseState.values();
            return (index < 0 || index >= values.length) ? CANCELED : values[index];
        }
    }

    protected Inventory mInventory;
    protected boolean mCallbackRegistered;
    protected boolean mBillingSupported;
    protected DuelsLoader mActivity		 = null;
    /**
     * Holds the SKUs whose details have been asked for but are not cached yet; because this is a
     * TreeSet, a null SKU must not be passed to contains or add.
     */
    protected Set<String> mPendingSkuRequests = new TreeSet<String>();

    public abstract void setup();
    public abstract void onPurchaseRequested(String skuName, int itemType);
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void onPurchaseCompleted(PurchaseState purchaseState, String itemId, String token);
    public abstract void onPurchaseRestored(PurchaseState purchaseState, String itemId, String token);
    public abstract void openAppStoreAtAppPage();

    public void onCreateActivity(DuelsLoader act) {
        mInventory = new Inventory();
        mCallbackRegistered = true;
        mActivity = act;

        // This call must come after mActivity is assigned, because the background read opens
        // PurchaseDatabase with mActivity.
        initializeOwnedItems();
    }

    public void onDestroyActivity() {
        Log.d(TAG, "onDestroyActivity");
    }

    public void addItemToInventory(SkuDetails skuDet) {
        mInventory.addSkuDetails(skuDet);
    }

    public SkuDetails getItemDetails(String itemSku) {
        return mInventory.getSkuDetails(itemSku);
    }

    public void forceRestorePurchases() {
        mCallbackRegistered = true;
        initializeOwnedItems();
    }

    // At startup, we need to initialize a cache of items owned by the user pulling from the database
    // asynchronously
    public void initializeOwnedItems() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        });

        thread.start();
    }

    /**
     * Does nothing unless mCallbackRegistered is set. Ids are collected in a HashSet, so rows A,
     * B, A report A and B once each, in no fixed order. If the cursor has no _id column,
     * getColumnIndexOrThrow throws and the finally block still closes the cursor.
     */
    protected void doInitializeOwnedItems() {
        if(mCallbackRegistered) {
            PurchaseDatabase purchaseDatabase = new PurchaseDatabase(mActivity);
            Cursor cursor = purchaseDatabase.queryAllPurchasedItems();
            if (cursor != null) {
                Set<String> ownedItems = new HashSet<String>();
                try {
                    final int productIdCol = cursor.getColumnIndexOrThrow("_id");
                    while (cursor.moveToNext()) {
                        String productId = cursor.getString(productIdCol);
                        ownedItems.add(productId);
                    }
                } finally {
                    cursor.close();
                }

                purchaseDatabase.close();

                // Now report each owned item back to the native code
                String[] arrayOwnedItems = new String[ownedItems.size()];
                ownedItems.toArray(arrayOwnedItems);

                Log.d(TAG, "PURCHASE  _______________________ doInitializeOwnedItems " + arrayOwnedItems.length);
                for(int i = 0; i < arrayOwnedItems.length; ++i) {
                    Log.d(TAG, "PURCHASE  _______________________ adding a previously purchased item " + arrayOwnedItems[i]);
                    NativeFunctions.onPurchaseRestored(arrayOwnedItems[i]);
                }
            }
        }
    }

    public boolean isBillingSupported() {
        return mBillingSupported;
    }

    /**
     * Treats every item name as consumable.
     */
    protected boolean IsItemConsumable(String itemName) {
        return true;
    }
}
