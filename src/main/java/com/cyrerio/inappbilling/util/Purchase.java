/*
 * Parses the store's purchase JSON once, in the constructor, into plain fields. Each field is read
 * with an opt method, so a missing key gives an empty string or zero rather than an exception;
 * only text that is not a JSON object throws. The signature is stored as given and never checked
 * here.
 */
package com.cyrerio.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned or bought item, made from the store's purchase JSON and its signature.
 */
public class Purchase
{
  String mItemType;
  String mOrderId;
  String mSku;
  long mPurchaseTime;
  int mPurchaseState;
  String mDeveloperPayload;
  String mToken;
  String mSignature;

  public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
  {
    JSONObject o = new JSONObject(jsonPurchaseInfo);
    mItemType = itemType;
    mOrderId = o.optString("orderId");
    // The productId becomes the SKU, which is the key Inventory files the purchase under.
    mSku = o.optString("productId");
    mPurchaseTime = o.optLong("purchaseTime");
    mPurchaseState = o.optInt("purchaseState");
    mDeveloperPayload = o.optString("developerPayload");
    // This token is what IabHelper.consume sends to the store.
    mToken = o.optString("purchaseToken");
    mSignature = signature;
  }

  public String getItemType() { return mItemType; }
  public String getOrderId() { return mOrderId; }
  public String getSku() { return mSku; }
  public long getPurchaseTime() { return mPurchaseTime; }
  public int getPurchaseState() { return mPurchaseState; }
  public String getDeveloperPayload() { return mDeveloperPayload; }
  public String getToken() { return mToken; }
  public String getSignature() { return mSignature; }
}
