package com.garvetro.D15.inappbilling.googleplay;

/**
 * The result of a billing operation: the billing response code and a message. 0 is success.
 */
public class IabResult
{
	int mResponse;
	String mMessage;

	public IabResult(int response, String message)
	{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }

	@Override
	public String toString()
	{
		return "IabResult: " + getMessage();
	}
}
