// Stand-in for the Chartboost SDK (an ad service, not rebuilt here): the one location MACHA uses.
package com.chartboost.sdk;

public class CBLocation
{
  public static final String LOCATION_DEFAULT = "Default";
}
