/*
 * Tests the MACHA ad plug-in against the Chartboost library, collecting every request sent to the
 * game's side. Each test first clears MACHA's static instance by reflection and then starts the
 * host activity, whose onCreate calls MACHA.init. So each test runs against a fresh, initialized
 * MACHA with its Chartboost delegate set, unless a test clears the instance again.
 */
package com.cyrerio.macha.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.InAppBillingService;
import com.chartboost.sdk.CBLocation;
import com.chartboost.sdk.Chartboost;
import com.cyrerio.example.ExampleHost;
import com.cyrerio.snb.SNB;
import com.cyrerio.snb.SNBRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MACHATest
{
  private final List<SNBRequest> sent = new ArrayList<SNBRequest>();

  // MACHA's singleton outlives a test: each test gets a new one.
  private static void forgetMACHA() throws Exception
  {
    // Depends on the field being named "instance"; renaming it makes every test fail with
    // NoSuchFieldException.
    Field instance = MACHA.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @Before
  public void startHost() throws Exception
  {
    // Cleared before the host starts, so the host's init runs on a new MACHA.
    forgetMACHA();
    SNB.getInstance().setReceiver(sent::add);
    // The controller is not kept; only the side effects of onCreate are needed.
    ExampleHost.start(new InAppBillingService(RuntimeEnvironment.getApplication()));
  }

  private List<String> actions()
  {
    List<String> actions = new ArrayList<String>();
    for (SNBRequest request : sent)
    {
      // Fails the test if any request leaves MACHA's namespace.
      assertEquals("com.cyrerio.macha", request.getNamespace());
      actions.add(request.getStringParameter("sAction"));
    }
    return actions;
  }

  @Test
  public void initJoinsTheDelegateAndEventsBecomeRequests()
  {
    // Works only because init set MACHA as Chartboost's delegate; a click is sent with the
    // location and an empty error.
    Chartboost.getDelegate().didClickInterstitial("Home");
    // Nothing is cached, so the show fails and the failure carries NO_AD_FOUND.
    Chartboost.showInterstitial(CBLocation.LOCATION_DEFAULT);
    Chartboost.getDelegate().didCompleteRewardedVideo("Home", 5);

    assertEquals("Home", sent.get(0).getStringParameter("sLocation"));
    assertEquals("", sent.get(0).getStringParameter("sError"));
    assertEquals("didFailToLoadInterstitial", sent.get(1).getStringParameter("sAction"));
    assertEquals("NO_AD_FOUND", sent.get(1).getStringParameter("sError"));
    assertEquals("didCompleteRewardedVideo", sent.get(2).getStringParameter("sAction"));
    // A reward of 5 comes back as "5.0", so the reward is sent as a floating-point number.
    assertEquals("5.0", sent.get(2).getStringParameter("nReward"));
  }

  @Test
  public void onInitializeCachesBothKindsAndTurnsAutoCachingOn()
  {
    // Caches an interstitial and a rewarded video; each later onLoadJustInterstitial displays the
    // interstitial and caches the next one, as the expected list shows.
    MACHA.onInitialize("id", "signature");
    MACHA.onLoadJustInterstitial();
    MACHA.onLoadJustInterstitial();

    assertEquals(Arrays.asList("didCacheInterstitial", "didCacheRewardedVideo", "didDisplayInterstitial",
        "didCacheInterstitial", "didDisplayInterstitial", "didCacheInterstitial"), actions());
  }

  @Test
  public void beforeInitOnInitializeAndOnLoadMoreAppsDoNothing() throws Exception
  {
    // Clearing the instance again after the host started leaves MACHA without init, so the calls
    // below send nothing.
    forgetMACHA();
    MACHA.onInitialize("id", "signature");
    MACHA.onLoadMoreApps();

    assertTrue(sent.isEmpty());
  }

  @Test
  public void onLoadInterstitialShowsAVideoOnlyWhenCachedAndItsTurn()
  {
    // With nothing cached, the first call fails; after a video is cached, the second call shows
    // it; the third fails although a video is cached, so a video is shown only on its turn.
    MACHA.onLoadInterstitial();
    Chartboost.cacheRewardedVideo(CBLocation.LOCATION_DEFAULT);
    MACHA.onLoadInterstitial();
    Chartboost.cacheRewardedVideo(CBLocation.LOCATION_DEFAULT);
    MACHA.onLoadInterstitial();

    assertEquals(Arrays.asList("didFailToLoadInterstitial", "didCacheRewardedVideo", "didDisplayRewardedVideo",
        "didCacheRewardedVideo", "didFailToLoadInterstitial"), actions());
  }

  @Test
  public void onLoadRewardedVideoShowsAVideo()
  {
    Chartboost.cacheRewardedVideo(CBLocation.LOCATION_DEFAULT);
    MACHA.onLoadRewardedVideo();

    assertEquals(Arrays.asList("didCacheRewardedVideo", "didDisplayRewardedVideo"), actions());
  }

  @Test
  public void onHasRewardedVideoAnswersOverSNB()
  {
    Chartboost.cacheRewardedVideo(CBLocation.LOCATION_DEFAULT);
    MACHA.onHasRewardedVideo();

    // Index 1 because index 0 is the didCacheRewardedVideo from caching.
    assertEquals("hasRewardedVideo", sent.get(1).getStringParameter("sAction"));
    // The boolean reads back as "true".
    assertEquals("true", sent.get(1).getStringParameter("bHasRewardedVideo"));
  }

  @Test
  public void onLoadMoreAppsShowsMoreAppsAfterInit()
  {
    // Auto caching is turned on here; the test checks only that more apps get displayed.
    Chartboost.setAutoCacheAds(true);
    MACHA.onLoadMoreApps();

    assertTrue(actions().contains("didDisplayMoreApps"));
  }
}
