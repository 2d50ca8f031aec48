/*
 * Keeps purchases and SKU details keyed by SKU, so each SKU holds at most one purchase; SkuDetails
 * entries are only read here.
 */
package com.cyrerio.inappbilling.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the known SKU details, by SKU.
 */
public class Inventory
{
  Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
  Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

  public SkuDetails getSkuDetails(String sku)
  {
    return mSkuMap.get(sku);
  }

  public Purchase getPurchase(String sku)
  {
    return mPurchaseMap.get(sku);
  }

  public List<String> getAllOwnedSkus()
  {
    // Returns a new list, so changing it leaves the inventory as it is; the order follows the
    // HashMap and is not fixed.
    return new ArrayList<String>(mPurchaseMap.keySet());
  }

  public List<Purchase> getAllPurchases()
  {
    return new ArrayList<Purchase>(mPurchaseMap.values());
  }

  public void addPurchase(Purchase p)
  {
    // A later purchase with the same SKU replaces the earlier one.
    mPurchaseMap.put(p.getSku(), p);
  }
}
