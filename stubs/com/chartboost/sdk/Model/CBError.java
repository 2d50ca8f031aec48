// Stand-in for the Chartboost SDK (an ad service, not rebuilt here): the errors its events carry.
package com.chartboost.sdk.Model;

public class CBError
{
  public enum CBClickError
  {
  }

  /**
   * Holds only one of the real SDK's impression errors.
   */
  public enum CBImpressionError
  {
    NO_AD_FOUND
  }
}
