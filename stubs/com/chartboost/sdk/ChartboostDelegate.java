// Stand-in for the Chartboost SDK (an ad service, not rebuilt here): the events that MACHA
// listens to, each doing nothing unless overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError.CBClickError;
import com.chartboost.sdk.Model.CBError.CBImpressionError;

/**
 * Lacks the real SDK's shouldDisplay hooks, so a show is never refused.
 */
public abstract class ChartboostDelegate
{
  public void didCacheInterstitial(String location) {}
  public void didFailToLoadInterstitial(String location, CBImpressionError error) {}
  public void didDismissInterstitial(String location) {}
  public void didCloseInterstitial(String location) {}
  public void didClickInterstitial(String location) {}
  public void didDisplayInterstitial(String location) {}

  public void didCacheMoreApps(String location) {}
  public void didFailToLoadMoreApps(String location, CBImpressionError error) {}
  public void didDismissMoreApps(String location) {}
  public void didCloseMoreApps(String location) {}
  public void didClickMoreApps(String location) {}
  public void didDisplayMoreApps(String location) {}

  public void didFailToRecordClick(String uri, CBClickError error) {}
  public void didPauseClickForConfirmation() {}

  public void didCacheRewardedVideo(String location) {}
  public void didFailToLoadRewardedVideo(String location, CBImpressionError error) {}
  public void didDismissRewardedVideo(String location) {}
  public void didCloseRewardedVideo(String location) {}
  public void didClickRewardedVideo(String location) {}
  public void didCompleteRewardedVideo(String location, int reward) {}
  public void didDisplayRewardedVideo(String location) {}

  public void didCacheInPlay(String location) {}
  public void didFailToLoadInPlay(String location, CBImpressionError error) {}
}
