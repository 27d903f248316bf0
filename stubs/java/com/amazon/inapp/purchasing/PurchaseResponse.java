package com.amazon.inapp.purchasing;

/**
 * Stands for PurchaseResponse of Amazon's in-app purchasing SDK: how a purchase request ended,
 * with the receipt when it succeeded.
 */
public final class PurchaseResponse
{
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, ALREADY_ENTITLED }

	private final String mRequestId;
	private final PurchaseRequestStatus mStatus;
	private final Receipt mReceipt;

	PurchaseResponse(String requestId, PurchaseRequestStatus status, Receipt receipt)
	{
		mRequestId = requestId;
		mStatus = status;
		mReceipt = receipt;
	}

	public String getRequestId() { return mRequestId; }
	public PurchaseRequestStatus getPurchaseRequestStatus() { return mStatus; }
	public Receipt getReceipt() { return mReceipt; }
}
