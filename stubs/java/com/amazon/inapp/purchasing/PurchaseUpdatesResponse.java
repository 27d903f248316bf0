package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Stands for PurchaseUpdatesResponse of Amazon's in-app purchasing SDK: one page of the user's
 * receipts and the skus taken back, the offset of the next page and whether there is one.
 */
public final class PurchaseUpdatesResponse
{
	public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

	private final PurchaseUpdatesRequestStatus mStatus;
	private final Set<Receipt> mReceipts;
	private final Set<String> mRevokedSkus;
	private final Offset mOffset;
	private final boolean mMore;

	PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Set<String> revokedSkus,
			Offset offset, boolean more)
	{
		mStatus = status;
		mReceipts = receipts;
		mRevokedSkus = revokedSkus;
		mOffset = offset;
		mMore = more;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() { return mStatus; }
	public Set<Receipt> getReceipts() { return mReceipts; }
	public Set<String> getRevokedSkus() { return mRevokedSkus; }
	public Offset getOffset() { return mOffset; }
	public boolean isMore() { return mMore; }
}
