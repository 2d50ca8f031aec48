package com.cyrerio.inappbilling.util;

/**
 * A product's details as the store describes them.
 */
public class SkuDetails
{
  String mType;
  String mPrice;
  String mTitle;
  String mDescription;

  /**
   * Each getter gives null until its field is set.
   */
  public String getType() { return mType; }
  public String getPrice() { return mPrice; }
  public String getTitle() { return mTitle; }
  public String getDescription() { return mDescription; }
}
