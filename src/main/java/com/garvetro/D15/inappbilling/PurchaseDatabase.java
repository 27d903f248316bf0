package com.garvetro.D15.inappbilling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garvetro.D15.inappbilling.IInappBillingWrapper.PurchaseState;

/**
 * The products' purchase states, kept in SQLite. A product whose last state is PURCHASED is
 * owned; CANCELED or REFUNDED leaves it not owned.
 */
public class PurchaseDatabase
{
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;
	private static final String PURCHASES_TABLE_NAME = "purchases";

	// The product id is the row id, so each product has one state.
	static final String PRODUCT_ID_COL = "_id";
	static final String ORDER_ID_COL = "orderId";
	static final String STATE_COL = "state";
	static final String PURCHASE_TIME_COL = "purchaseTime";
	static final String DEVELOPER_PAYLOAD_COL = "developerPayload";

	private SQLiteDatabase mDb;
	private DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context)
	{
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	public void close()
	{
		mDatabaseHelper.close();
	}

	/** Records the product's latest state. */
	public synchronized void updatePurchase(String orderId, String productId, PurchaseState state,
			long purchaseTime, String developerPayload)
	{
		ContentValues values = new ContentValues();
		values.put(PRODUCT_ID_COL, productId);
		values.put(ORDER_ID_COL, orderId);
		values.put(STATE_COL, state.ordinal());
		values.put(PURCHASE_TIME_COL, purchaseTime);
		values.put(DEVELOPER_PAYLOAD_COL, developerPayload);
		mDb.replace(PURCHASES_TABLE_NAME, null, values);
	}

	/** A cursor over the owned products, with their id in column _id. */
	public Cursor queryAllPurchasedItems()
	{
		return mDb.query(PURCHASES_TABLE_NAME, new String[] { PRODUCT_ID_COL }, STATE_COL + " = ?",
				new String[] { Integer.toString(PurchaseState.PURCHASED.ordinal()) }, null, null, null);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + PURCHASES_TABLE_NAME + " (" + PRODUCT_ID_COL + " TEXT PRIMARY KEY, "
					+ ORDER_ID_COL + " TEXT, " + STATE_COL + " INTEGER, " + PURCHASE_TIME_COL + " INTEGER, "
					+ DEVELOPER_PAYLOAD_COL + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
		}
	}
}
