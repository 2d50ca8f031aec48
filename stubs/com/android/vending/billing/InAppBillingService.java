// Stand-in for the Play Store's billing service, not rebuilt here. It answers unpaid: "inapp"
// billing (API 3) is supported, nothing is owned, a buy intent never pays, and consuming what isn't
// owned fails. Only a test's own addOwnedPurchase gives it a purchase, and it has no key to sign it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub
{
  private static final int RESULT_OK = 0;
  private static final int RESULT_BILLING_UNAVAILABLE = 3;
  private static final int RESULT_ITEM_NOT_OWNED = 8;

  private final Context context;

  // Each owned purchase's data and signature, by its token
  private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();

  public InAppBillingService(Context context)
  {
    this.context = context;
  }

  public void addOwnedPurchase(String purchaseJson, String token, String signature)
  {
    owned.put(token, new String[] {purchaseJson, signature});
  }

  @Override
  public int isBillingSupported(int apiVersion, String packageName, String type)
  {
    return apiVersion == 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
  }

  @Override
  public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
  {
    Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", RESULT_OK);
    answer.putParcelable("BUY_INTENT",
        PendingIntent.getActivity(context, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
    return answer;
  }

  // All owned purchases fit on one page, so no continuation token is given.
  @Override
  public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
  {
    ArrayList<String> purchaseData = new ArrayList<String>();
    ArrayList<String> signatures = new ArrayList<String>();
    // The type is ignored and every owned purchase listed; the store lists only the requested
    // type.
    for (String[] purchase : owned.values())
    {
      purchaseData.add(purchase[0]);
      signatures.add(purchase[1]);
    }
    Bundle answer = new Bundle();
    answer.putInt("RESPONSE_CODE", RESULT_OK);
    answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchaseData);
    answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
    return answer;
  }

  @Override
  public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
  {
    return owned.remove(purchaseToken) == null ? RESULT_ITEM_NOT_OWNED : RESULT_OK;
  }
}
