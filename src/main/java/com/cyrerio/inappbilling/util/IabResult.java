package com.cyrerio.inappbilling.util;

/**
 * The outcome of a billing operation: the store's response code (0 is success, the helper's own
 * errors are negative) and a message for the logs.
 */
public class IabResult
{
  int mResponse;
  String mMessage;

  public IabResult(int response, String message)
  {
    mResponse = response;
    // The code goes into the message: new IabResult(-1004, "User cancelled") prints "IabResult:
    // User cancelled (response: -1004)".
    mMessage = message + " (response: " + response + ")";
  }

  public boolean isSuccess()
  {
    // Only 0 is success.
    return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
  }

  public boolean isFailure()
  {
    return !isSuccess();
  }

  @Override
  public String toString()
  {
    return "IabResult: " + mMessage;
  }
}
