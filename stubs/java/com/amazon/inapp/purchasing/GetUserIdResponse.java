package com.amazon.inapp.purchasing;

/** Stands for GetUserIdResponse of Amazon's in-app purchasing SDK: the store's signed-in user. */
public final class GetUserIdResponse
{
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final String mUserId;

	GetUserIdResponse(String userId)
	{
		mUserId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus()
	{
		return mUserId != null ? GetUserIdRequestStatus.SUCCESSFUL : GetUserIdRequestStatus.FAILED;
	}

	public String getUserId()
	{
		return mUserId;
	}
}
