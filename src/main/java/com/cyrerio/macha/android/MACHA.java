/*
 * Starts Chartboost with the app id and signature held in this class. Static entry points then
 * cache and show ads, and each Chartboost delegate event is relayed as an SNB request in the
 * "com.cyrerio.macha" namespace. init must be called first: it registers the delegate and sets the
 * flag that onInitialize and onLoadMoreApps check, while the other show methods do not check it.
 * onLoadInterstitial alternates between rewarded videos and interstitials. Most events go through
 * notify with sAction, sLocation and sError; a completed rewarded video instead sends its reward
 * as nReward.
 */
package com.cyrerio.macha.android;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.CBLocation;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError.CBClickError;
import com.chartboost.sdk.Model.CBError.CBImpressionError;
import com.cyrerio.snb.SNB;
import com.cyrerio.snb.SNBRequest;

/**
 * Wraps Chartboost and forwards its events as SNB requests in the "com.cyrerio.macha"
 * namespace.
 */
public class MACHA
{
  public static final String LOG_TAG = "MACHA-JAVA";

  // Set this to true to enable logging
  private static final boolean DEBUG = false;

  /**
   * Used only by init. The onInitialize parameters of the same name shadow this field and are
   * never read.
   */
  private static final String sAppId = "YOUR_CHARTBOOST_APP_ID";

  private static final String sAppSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";

  // Just a semi-singleton
  private static MACHA instance = null;

  /**
   * Set only by init and read through isInitialized.
   */
  private boolean initialized = false;
  
  // We want to switch between interstitial and rewarded videos
  boolean nextAdIsRewarded = true;

  /**
   * Because the constructor is private and getInstance creates only one object, this and
   * getInstance() are the same instance, and the delegate registered is its field.
   */
  public void init(Activity activity)
  {
    getInstance().log("MACHA.onCreate( Bundle )");

    Chartboost.startWithAppId(activity, sAppId, sAppSignature);
    Chartboost.setDelegate(delegate);

    getInstance().initialized = true;
  }

  /**
   * When init has not run, isInitialized logs an error and nothing is cached. Otherwise both ad
   * types are cached at the default location and auto-caching is turned on.
   */
  public static void onInitialize(String sAppId, String sAppSignature)
  {
    if (getInstance().isInitialized())
    {
      getInstance().log(
          "MACHA.onInitialize() - NOTE: parameters are ignored, because since Chartboost v5 they have to be backed into .java file");
      Chartboost.cacheInterstitial(CBLocation.LOCATION_DEFAULT);
      Chartboost.cacheRewardedVideo(CBLocation.LOCATION_DEFAULT);
      Chartboost.setAutoCacheAds(true);

    }
  }

  public static void onLoadInterstitial()
  {
    // Trace: with the flag true and a rewarded video cached, the video is shown and the flag
    // becomes false; the next call shows an interstitial and sets it back to true. When no
    // rewarded video is cached, an interstitial is shown and the flag is set to true, so the next
    // call tries a rewarded video again.
    if (Chartboost.hasRewardedVideo(CBLocation.LOCATION_DEFAULT) && getInstance().nextAdIsRewarded)
    {
      getInstance().log("onLoadInterstitial - showRewardedVideo");
      Chartboost.showRewardedVideo(CBLocation.LOCATION_DEFAULT);
      getInstance().nextAdIsRewarded = false;
    }
    else
    {
      getInstance().log("onLoadInterstitial - showInterstitial");
      Chartboost.showInterstitial(CBLocation.LOCATION_DEFAULT);
      getInstance().nextAdIsRewarded = true;
    }
  }

  public static void onLoadJustInterstitial()
  {
    getInstance().log("onLoadJustInterstitial");
    Chartboost.showInterstitial(CBLocation.LOCATION_DEFAULT);
  }

  public static void onLoadRewardedVideo()
  {
    getInstance().log("onLoadRewardedVideo");
    Chartboost.showRewardedVideo(CBLocation.LOCATION_DEFAULT);
  }

  /**
   * Replies with the current availability as "bHasRewardedVideo" under the action
   * "hasRewardedVideo". A send failure is only logged.
   */
  public static void onHasRewardedVideo()
  {
    boolean hasRewardedVideo = Chartboost.hasRewardedVideo(CBLocation.LOCATION_DEFAULT);

    getInstance().log("onHasRewardedVideo => " + hasRewardedVideo);

    try
    {
      SNBRequest onHasRewardedVideoRequest = new SNBRequest("com.cyrerio.macha");
      onHasRewardedVideoRequest.addParameter("sAction", "hasRewardedVideo");
      onHasRewardedVideoRequest.addParameter("bHasRewardedVideo", hasRewardedVideo);
      SNB.getInstance().sendRequest(onHasRewardedVideoRequest);
    }
    catch (Exception e)
    {
      getInstance().log(e.getMessage());
    }
  }

  /**
   * Does nothing except log an error when init has not run.
   */
  public static void onLoadMoreApps()
  {
    if (getInstance().isInitialized())
    {
      getInstance().log("onLoadMoreApps");
      Chartboost.showMoreApps(CBLocation.LOCATION_DEFAULT);
    }
  }

  public static MACHA getInstance()
  {
    if (instance == null)
    {
      instance = new MACHA();
    }
    return instance;
  }

  private MACHA()
  {
  }

  public void log(String msg)
  {
    if (DEBUG)
      Log.d(LOG_TAG, msg);
  }

  public void logE(String msg)
  {
    if (DEBUG)
      Log.e(LOG_TAG, msg);
  }

  /**
   * Logs an error as a side effect whenever it returns false, so every guarded call that is
   * skipped leaves a log entry.
   */
  public boolean isInitialized()
  {
    if (!initialized)
      getInstance()
          .logE(
              "MACHA has not been initialized, aborting action! - call MACHA.getInstance().init(this) in your Main Activity to solve this problem.");
    return initialized;
  }

  private ChartboostDelegate delegate = new ChartboostDelegate()
  {

    // Always sends all three parameters, using an empty string when an event has no location or
    // error. An empty sError is left out of the log line only. sError must not be null, since its
    // length is read.
    private void notify(String sAction, String sLocation, String sError)
    {
      MACHA.getInstance().log(
          "generic delegate: sAction='" + sAction + "', sLocation='" + sLocation + "'"
              + (sError.length() > 0 ? ", sError='" + sError + "'" : ""));
      try
      {
        SNBRequest onRequest = new SNBRequest("com.cyrerio.macha");
        onRequest.addParameter("sAction", sAction);
        onRequest.addParameter("sLocation", sLocation);
        onRequest.addParameter("sError", sError);
        SNB.getInstance().sendRequest(onRequest);
      }
      catch (Exception e)
      {
        MACHA.getInstance().log(e.getMessage());
      }
    }

    // Interstitial
    @Override
    public void didCacheInterstitial(String location)
    {
      notify("didCacheInterstitial", location, "");
    }

    @Override
    public void didFailToLoadInterstitial(String location, CBImpressionError error)
    {
      notify("didFailToLoadInterstitial", location, error.toString());
    }

    @Override
    public void didDismissInterstitial(String location)
    {
      notify("didDismissInterstitial", location, "");
    }

    @Override
    public void didCloseInterstitial(String location)
    {
      notify("didCloseInterstitial", location, "");
    }

    @Override
    public void didClickInterstitial(String location)
    {
      notify("didClickInterstitial", location, "");
    }

    @Override
    public void didDisplayInterstitial(String location)
    {
      notify("didDisplayInterstitial", location, "");
    }

    // More Apps
    @Override
    public void didCacheMoreApps(String location)
    {
      notify("didCacheMoreApps", location, "");
    }

    @Override
    public void didFailToLoadMoreApps(String location, CBImpressionError error)
    {
      notify("didFailToLoadMoreApps", location, error.toString());
    }

    @Override
    public void didDismissMoreApps(String location)
    {
      notify("didDismissMoreApps", location, "");
    }

    @Override
    public void didCloseMoreApps(String location)
    {
      notify("didCloseMoreApps", location, "");
    }

    @Override
    public void didClickMoreApps(String location)
    {
      notify("didClickMoreApps", location, "");
    }

    @Override
    public void didDisplayMoreApps(String location)
    {
      notify("didDisplayMoreApps", location, "");
    }

    // Generic

    @Override
    public void didFailToRecordClick(String uri, CBClickError error)
    {
      // The click uri is sent in the sLocation slot.
      notify("didFailToRecordClick", uri, error.toString());
    }

    @Override
    public void didPauseClickForConfirmation()
    {
      // This event has no location or error, so both are sent as empty strings.
      notify("didPauseClickForConfirmation", "", "");
    }

    // Rewarded video

    @Override
    public void didCacheRewardedVideo(String location)
    {
      notify("didCacheRewardedVideo", location, "");
    }

    @Override
    public void didFailToLoadRewardedVideo(String location, CBImpressionError error)
    {
      notify("didFailToLoadRewardedVideo", location, error.toString());
    }

    @Override
    public void didDismissRewardedVideo(String location)
    {
      notify("didDismissRewardedVideo", location, "");
    }

    @Override
    public void didCloseRewardedVideo(String location)
    {
      notify("didCloseRewardedVideo", location, "");
    }

    @Override
    public void didClickRewardedVideo(String location)
    {
      notify("didClickRewardedVideo", location, "");
    }

    @Override
    public void didCompleteRewardedVideo(String location, int reward)
    {
      MACHA.getInstance().log("didCompleteRewardedVideo");
      try
      {
        SNBRequest onRewardUserRequest = new SNBRequest("com.cyrerio.macha");
        onRewardUserRequest.addParameter("sAction", "didCompleteRewardedVideo");
        // The integer reward is cast to double before it is added, and no location is sent with
        // this event.
        onRewardUserRequest.addParameter("nReward", (double) reward);
        SNB.getInstance().sendRequest(onRewardUserRequest);
      }
      catch (Exception e)
      {
        MACHA.getInstance().log(e.getMessage());
      }
    }

    @Override
    public void didDisplayRewardedVideo(String location)
    {
      notify("didDisplayRewardedVideo", location, "");
    }

    // InPlay
    @Override
    public void didCacheInPlay(String location)
    {
      notify("didCacheInPlay", location, "");
    }

    @Override
    public void didFailToLoadInPlay(String location, CBImpressionError error)
    {
      notify("didFailToLoadInPlay", location, error.toString());
    }

  };

}
