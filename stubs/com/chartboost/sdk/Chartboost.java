// Stand-in for the Chartboost SDK (an ad service, not rebuilt here). It keeps which ads are cached
// where and reports caching, showing and failed loads to the delegate; no ad is fetched or drawn.
package com.chartboost.sdk;

import android.app.Activity;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost
{
  private static final String INTERSTITIAL = "Interstitial";
  private static final String REWARDED_VIDEO = "RewardedVideo";
  private static final String MORE_APPS = "MoreApps";

  private static ChartboostDelegate delegate = new ChartboostDelegate() {};

  /**
   * Off at start, whereas the real SDK caches ads automatically by default.
   */
  private static boolean autoCacheAds = false;

  // Kind and location of each cached ad
  private static final Set<String> cached = new HashSet<String>();

  // Starts a new session: nothing cached, no auto-caching.
  public static void startWithAppId(Activity activity, String appId, String appSignature)
  {
    // The app id and signature are ignored; the real SDK uses them to start its session.
    cached.clear();
    autoCacheAds = false;
  }

  public static void setDelegate(ChartboostDelegate chartboostDelegate)
  {
    delegate = chartboostDelegate;
  }

  // Clicks, closes, dismissals and a completed video come only from a person using the ad, so a
  // test hands them to this delegate itself.
  public static ChartboostDelegate getDelegate()
  {
    return delegate;
  }

  public static void setAutoCacheAds(boolean autoCache)
  {
    autoCacheAds = autoCache;
  }

  public static void cacheInterstitial(String location)
  {
    cache(INTERSTITIAL, location);
  }

  public static void cacheRewardedVideo(String location)
  {
    cache(REWARDED_VIDEO, location);
  }

  public static boolean hasRewardedVideo(String location)
  {
    return cached.contains(REWARDED_VIDEO + location);
  }

  public static void showInterstitial(String location)
  {
    show(INTERSTITIAL, location);
  }

  public static void showRewardedVideo(String location)
  {
    show(REWARDED_VIDEO, location);
  }

  public static void showMoreApps(String location)
  {
    show(MORE_APPS, location);
  }

  private static void cache(String kind, String location)
  {
    cached.add(kind + location);
    switch (kind)
    {
      case INTERSTITIAL: delegate.didCacheInterstitial(location); break;
      case REWARDED_VIDEO: delegate.didCacheRewardedVideo(location); break;
      default: delegate.didCacheMoreApps(location);
    }
  }

  // Shows a cached ad and uses it up; with auto-caching, one is cached before and after.
  private static void show(String kind, String location)
  {
    if (autoCacheAds && !cached.contains(kind + location))
      cache(kind, location);
    if (!cached.remove(kind + location))
    {
      switch (kind)
      {
        case INTERSTITIAL: delegate.didFailToLoadInterstitial(location, CBImpressionError.NO_AD_FOUND); break;
        case REWARDED_VIDEO: delegate.didFailToLoadRewardedVideo(location, CBImpressionError.NO_AD_FOUND); break;
        default: delegate.didFailToLoadMoreApps(location, CBImpressionError.NO_AD_FOUND);
      }
      return;
    }
    switch (kind)
    {
      case INTERSTITIAL: delegate.didDisplayInterstitial(location); break;
      case REWARDED_VIDEO: delegate.didDisplayRewardedVideo(location); break;
      default: delegate.didDisplayMoreApps(location);
    }
    if (autoCacheAds)
      cache(kind, location);
  }
}
