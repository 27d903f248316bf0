package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchaseResponse.PurchaseRequestStatus;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Stands for PurchasingManager of Amazon's in-app purchasing SDK: a plain stand-in for Amazon's
 * store. It keeps the registered observer, gives each request an id and answers it on the main
 * thread. Nothing is paid for here: a purchase fails, or is already entitled. Its state is
 * set and read on the main thread.
 */
public final class PurchasingManager
{
	/** The user signed in to the store, set by the host; null when nobody is. */
	public static String userId;
	/** The items that the store sells, by sku. */
	public static final Map<String, Item> catalogue = new HashMap<String, Item>();
	/** The skus that the user is entitled to, and those taken back; only a test adds to them. */
	public static final Set<String> entitlements = new TreeSet<String>();
	public static final Set<String> revokedSkus = new TreeSet<String>();
	/** The most receipts that one purchase updates answer gives. */
	static final int RECEIPTS_PER_ANSWER = 2;

	private static BasePurchasingObserver sObserver;
	private static int sRequestCount;

	public static void registerObserver(BasePurchasingObserver observer)
	{
		sObserver = observer;
	}

	public static String initiateGetUserIdRequest()
	{
		return answer(requestId -> sObserver.onGetUserIdResponse(new GetUserIdResponse(userId)));
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset)
	{
		return answer(requestId -> {
			Set<Receipt> receipts = new HashSet<Receipt>();
			Set<String> revoked = new HashSet<String>();
			String user = userId;
			if (user == null)
			{
				sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus.FAILED,
						receipts, revoked, offset, false));
				return;
			}
			List<String> owned = new ArrayList<String>(entitlements);
			int end = Math.min(offset.mPosition + RECEIPTS_PER_ANSWER, owned.size());
			for (String sku : owned.subList(Math.min(offset.mPosition, end), end))
				receipts.add(new Receipt(sku, user + "/" + sku));
			// The skus taken back come with the first page.
			if (offset.mPosition == 0)
				revoked.addAll(revokedSkus);
			sObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus.SUCCESSFUL,
					receipts, revoked, new Offset(end), end < owned.size()));
		});
	}

	public static String initiateItemDataRequest(Set<String> skus)
	{
		return answer(requestId -> {
			Map<String, Item> itemData = new HashMap<String, Item>();
			for (String sku : skus)
			{
				Item item = catalogue.get(sku);
				if (item != null)
					itemData.put(sku, item);
			}
			sObserver.onItemDataResponse(new ItemDataResponse(itemData));
		});
	}

	public static String initiatePurchaseRequest(String sku)
	{
		return answer(requestId -> {
			PurchaseRequestStatus status = userId != null && entitlements.contains(sku)
					? PurchaseRequestStatus.ALREADY_ENTITLED : PurchaseRequestStatus.FAILED;
			sObserver.onPurchaseResponse(new PurchaseResponse(requestId, status, null));
		});
	}

	/** Gives the request a new id and posts its answer to the main thread. */
	private static String answer(Consumer<String> answer)
	{
		String requestId = Integer.toString(++sRequestCount);
		new Handler(Looper.getMainLooper()).post(() -> answer.accept(requestId));
		return requestId;
	}
}
