package com.cyrerio.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.chartboost.sdk.CBLocation;
import com.chartboost.sdk.Chartboost;
import com.cyrerio.inappbilling.InAppBilling;
import com.cyrerio.macha.android.MACHA;
import com.cyrerio.snb.SNB;
import com.cyrerio.snb.SNBRequest;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The example host: plays the game that loads the two plug-ins, goes once through their jobs and
 * prints what reaches the game. Run it with: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
  /** The game's main activity: it starts both plug-ins and hands them its results. */
  public static class HostActivity extends Activity
  {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      MACHA.getInstance().init(this);
      InAppBilling.getInstance().onCreate(this, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      super.onActivityResult(requestCode, resultCode, data);
      // Every result is forwarded; the plug-in returns false for a code not its own, as the run
      // prints.
      InAppBilling.getInstance().handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
      // Before super.onDestroy; after it, billing requests reach nothing, as the run shows.
      InAppBilling.getInstance().onDestroy();
      super.onDestroy();
    }
  }

  /** Lets billing's bindService reach the store stand-in, then starts the host activity. */
  public static ActivityController<HostActivity> start(InAppBillingService store)
  {
    // Robolectric hands this store to connections that bind, under this component name, when the
    // main looper runs.
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName("com.android.vending", "InAppBillingService"), store);
    // setup() runs create, start, postCreate, resume and visible.
    return Robolectric.buildActivity(HostActivity.class).setup();
  }

  /** Hands a billing request, made of name and value pairs, in from the game's side. */
  public static void handIn(String... parameters) throws JSONException
  {
    SNBRequest request = new SNBRequest(InAppBilling.NAMESPACE);
    // Taken in pairs; an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < parameters.length; i += 2)
      request.addParameter(parameters[i], parameters[i + 1]);
    SNB.getInstance().receiveRequest(request);
    // Runs posted work, such as the service connection, so answers reach the receiver before
    // handIn returns.
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void run() throws Exception
  {
    // Sends Log output to standard output.
    ShadowLog.stream = System.out;
    SNB.getInstance().setReceiver(request -> System.out.println("game <- " + request));

    ActivityController<HostActivity> host = start(new InAppBillingService(RuntimeEnvironment.getApplication()));
    MACHA.onInitialize("id", "signature");
    MACHA.onLoadInterstitial();
    MACHA.onLoadInterstitial();
    MACHA.onLoadJustInterstitial();
    MACHA.onLoadRewardedVideo();
    MACHA.onHasRewardedVideo();
    MACHA.onLoadMoreApps();
    // A person clicks the video and watches it through.
    Chartboost.getDelegate().didClickRewardedVideo(CBLocation.LOCATION_DEFAULT);
    Chartboost.getDelegate().didCompleteRewardedVideo(CBLocation.LOCATION_DEFAULT, 10);

    // The game has no public key here, so no purchase verifies.
    handIn("sAction", "onInitialize", "sInitKey", "the game's public key");
    handIn("sAction", "onQueryPurchases");
    handIn("sAction", "onQueryInventory");
    handIn("sAction", "onRequestProductPurchase", "sId", "gold");
    // 10001 is the plug-in's request code, as InAppBillingTest checks.
    System.out.println("purchase screen started for request code "
        + shadowOf(host.get()).getLastIntentSenderRequest().requestCode + "; cancelled and not owned: no answer");
    // The test store never pays, so the purchase can only be cancelled here.
    host.get().onActivityResult(10001, Activity.RESULT_CANCELED, null);
    handIn("sAction", "onConsumeProduct", "sId", "gold");
    // True for the plug-in's code 10001, false for any other.
    System.out.println("handleActivityResult: 10001 " + InAppBilling.getInstance().handleActivityResult(10001, 0, null)
        + ", 1 " + InAppBilling.getInstance().handleActivityResult(1, 0, null));
    // destroy runs onDestroy, which disposes of billing.
    host.destroy();
    System.out.println("onDestroy: requests reach nothing");
    handIn("sAction", "onQueryPurchases");
  }
}
