/*
 * Connects to the store's billing service and runs its jobs: a support check, purchase screens,
 * reading owned items and consuming them. startSetup binds and fills mService once the connection
 * comes up, and every later service call reads that field, so setup must finish before any of
 * them. launchPurchaseFlow stores a request code and listener that handleActivityResult later
 * reads to match and report the screen's result. Any purchase passes verifyPurchase before it
 * becomes a Purchase. dispose unbinds the connection that startSetup made.
 */
package com.cyrerio.inappbilling.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's billing service (API 3). A purchase counts only when its signature
 * verifies against the game's public key (SHA1withRSA, the key base64 X.509).
 */
public class IabHelper
{
  /**
   * Codes the store returns; the helper's own errors below are negative, so they never clash with
   * these.
   */
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  /**
   * Also used when bindService fails, so that case looks like a store without billing.
   */
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

  // The helper's own errors
  public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
  /**
   * Reported for null result data, a non-zero RESPONSE_CODE extra, or purchase JSON that fails to
   * parse.
   */
  public static final int IABHELPER_BAD_RESPONSE = -1002;
  public static final int IABHELPER_VERIFICATION_FAILED = -1003;
  public static final int IABHELPER_USER_CANCELLED = -1004;

  public static final String ITEM_TYPE_INAPP = "inapp";

  /**
   * Passed as the first argument of every service call.
   */
  static final int API_VERSION = 3;

  /**
   * Key of the response code in both the service's Bundles and the purchase screen's result
   * Intent.
   */
  static final String RESPONSE_CODE = "RESPONSE_CODE";

  boolean mDebugLog = false;

  Context mContext;

  /**
   * Null until onServiceConnected runs and again after a disconnect; every service call below
   * dereferences it.
   */
  IInAppBillingService mService;

  /**
   * Kept so dispose can unbind the same connection that startSetup bound.
   */
  ServiceConnection mServiceConn;

  /**
   * Decoded again on each verifyPurchase call, not once here.
   */
  String mSignatureBase64;

  // The running purchase flow
  int mRequestCode;
  /**
   * Written by launchPurchaseFlow and read by handleActivityResult, so a new launch replaces the
   * previous flow's code and listener.
   */
  OnIabPurchaseFinishedListener mPurchaseListener;

  public interface OnIabSetupFinishedListener
  {
    void onIabSetupFinished(IabResult result);
  }

  public interface OnIabPurchaseFinishedListener
  {
    void onIabPurchaseFinished(IabResult result, Purchase info);
  }

  public IabHelper(Context ctx, String base64PublicKey)
  {
    mContext = ctx.getApplicationContext();
    mSignatureBase64 = base64PublicKey;
  }

  public void enableDebugLogging(boolean enable)
  {
    mDebugLog = enable;
  }

  // Binds to the store; the listener hears whether it supports billing API 3 for "inapp".
  public void startSetup(final OnIabSetupFinishedListener listener)
  {
    // The listener is called from onServiceConnected, so a successful bind reports later, once the
    // service is up.
    mServiceConn = new ServiceConnection()
    {
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
        mService = null;
      }

      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
        mService = IInAppBillingService.Stub.asInterface(service);
        try
        {
          int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
          // The store's code is passed on as it is: 0 means "inapp" billing on API 3 is supported.
          listener.onIabSetupFinished(new IabResult(response, "Checking for billing v3 support"));
        }
        catch (RemoteException e)
        {
          listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up"));
        }
      }
    };

    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    // Limiting the Intent to this package makes it explicit, which bindService needs on Android 5
    // and later.
    serviceIntent.setPackage("com.android.vending");
    // When binding fails, the listener hears at once and onServiceConnected never runs.
    if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
    {
      listener.onIabSetupFinished(
          new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
    }
  }

  public void dispose()
  {
    // Guards against dispose before startSetup or a second dispose.
    if (mServiceConn != null)
      mContext.unbindService(mServiceConn);
    mServiceConn = null;
  }

  // Starts the store's purchase screen; its result must be handed to handleActivityResult.
  public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
  {
    // Stored before the service call, so they stay set even if the flow then fails to start.
    mRequestCode = requestCode;
    mPurchaseListener = listener;
    try
    {
      Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
      int response = buyIntentBundle.getInt(RESPONSE_CODE);
      // A refusal is reported with the store's own code and no screen is started.
      if (response != BILLING_RESPONSE_RESULT_OK)
      {
        listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
        return;
      }
      PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
      // The screen's result comes back to the activity's onActivityResult with this requestCode,
      // which must then reach handleActivityResult.
      act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
    }
    catch (SendIntentException | RemoteException e)
    {
      listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start purchase flow"), null);
    }
  }

  // False for another request code; else the purchase listener hears the outcome.
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    // With a launch on 10001, a result for 10001 is handled and one for 10002 returns false, so
    // the activity can route it elsewhere.
    if (requestCode != mRequestCode)
      return false;

    IabResult result;
    Purchase purchase = null;
    // Any result other than RESULT_OK, such as RESULT_CANCELED, is reported as -1004.
    if (resultCode != Activity.RESULT_OK)
    {
      result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled");
    }
    else if (data == null || data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK)
    {
      // A missing RESPONSE_CODE extra counts as OK, so only null data or an explicit non-zero code
      // lands here.
      result = new IabResult(IABHELPER_BAD_RESPONSE, "Problem purchasing item");
    }
    else
    {
      String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
      String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
      try
      {
        // The signature is checked before the JSON is parsed; a JSONException can come only from
        // the Purchase constructor.
        if (!verifyPurchase(purchaseData, dataSignature))
          result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed");
        else
        {
          purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
          result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
        }
      }
      catch (JSONException e)
      {
        result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
      }
    }
    logDebug("Purchase result: " + result);
    // The listener hears every matching result; the purchase is non-null only on success.
    mPurchaseListener.onIabPurchaseFinished(result, purchase);
    return true;
  }

  // Reads the owned items of the given type into the inventory, page by page; those whose
  // signature does not verify are left out.
  public void queryPurchases(Inventory inv, String itemType) throws RemoteException, JSONException
  {
    // A null token asks the service for the first page.
    String continueToken = null;
    do
    {
      Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), itemType, continueToken);
      int response = ownedItems.getInt(RESPONSE_CODE);
      // The exception is unchecked, and purchases added from earlier pages stay in inv.
      if (response != BILLING_RESPONSE_RESULT_OK)
        throw new IllegalStateException("Error refreshing inventory: " + new IabResult(response, "getPurchases"));

      ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
      ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
      // The two lists are read index by index: the i-th signature belongs to the i-th purchase
      // data.
      for (int i = 0; i < purchaseDataList.size(); ++i)
      {
        if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i)))
          inv.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
      }
      // A missing or empty token ends the loop.
      continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
    }
    while (!TextUtils.isEmpty(continueToken));
  }

  // The owned "inapp" items; SKU details are never queried.
  public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws RemoteException, JSONException
  {
    // The returned Inventory's SKU map stays empty, so getSkuDetails gives null for every SKU.
    Inventory inv = new Inventory();
    queryPurchases(inv, ITEM_TYPE_INAPP);
    return inv;
  }

  // Throws when there is nothing to consume or the store refuses.
  public void consume(Purchase itemInfo) throws RemoteException
  {
    if (itemInfo == null)
      throw new IllegalArgumentException("No purchase to consume");
    // The store consumes by purchase token, not by SKU.
    int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), itemInfo.getToken());
    if (response != BILLING_RESPONSE_RESULT_OK)
      throw new IllegalStateException("Error consuming " + itemInfo.getSku() + ": " + new IabResult(response, "consumePurchase"));
  }

  boolean verifyPurchase(String signedData, String signature)
  {
    try
    {
      // Any failure here, such as bad Base64, an invalid key, a null argument or a wrong signature
      // encoding, is caught below.
      PublicKey key = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      // getBytes uses the platform's default charset.
      sig.update(signedData.getBytes());
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    }
    catch (Exception e)
    {
      logDebug("Signature verification failed: " + e);
      // Callers never see an exception: false covers both a signature that does not match and
      // input that cannot be checked.
      return false;
    }
  }

  void logDebug(String msg)
  {
    if (mDebugLog)
      Log.d("IabHelper", msg);
  }
}
