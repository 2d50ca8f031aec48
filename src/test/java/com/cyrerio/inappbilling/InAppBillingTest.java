/*
 * Drives InAppBilling through SNB the way the game does and checks what it sends back. Every
 * request to the game's side lands in sent, and each test starts the host activity with a new
 * InAppBillingService registered for binding. The key handed in at onInitialize verifies no
 * signature, so paths that need a verified purchase must answer nothing.
 */
package com.cyrerio.inappbilling;

import static com.cyrerio.example.ExampleHost.handIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.cyrerio.example.ExampleHost;
import com.cyrerio.example.ExampleHost.HostActivity;
import com.cyrerio.inappbilling.util.Inventory;
import com.cyrerio.inappbilling.util.Purchase;
import com.cyrerio.snb.SNB;
import com.cyrerio.snb.SNBRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest
{
  /**
   * With "gold" replaced by "gems", this gives productId "gems" and token "t-gems", which is what
   * the check of "t-" plus the SKU relies on.
   */
  private static final String GOLD = "{\"orderId\":\"1\",\"productId\":\"gold\",\"purchaseTime\":1500000000000,"
      + "\"purchaseState\":0,\"purchaseToken\":\"t-gold\"}";

  /**
   * Requests to the game's side, in the order they were sent.
   */
  private final List<SNBRequest> sent = new ArrayList<SNBRequest>();

  private InAppBillingService store;

  private ActivityController<HostActivity> host;

  @Before
  public void startHost()
  {
    // SNB is a static instance that outlives a test, so each test sets its own receiver.
    SNB.getInstance().setReceiver(sent::add);
    store = new InAppBillingService(RuntimeEnvironment.getApplication());
    // Runs the host's onCreate, which starts InAppBilling and so binds to this store.
    host = ExampleHost.start(store);
  }

  // No public key that the game has is known here, so no purchase verifies.
  private void initialize() throws Exception
  {
    handIn("sAction", "onInitialize", "sInitKey", "the game's public key");
    // Drops whatever initialization sent, so answers() sees only the action under test.
    sent.clear();
  }

  private List<String> answers()
  {
    List<String> answers = new ArrayList<String>();
    for (SNBRequest request : sent)
    {
      // Fails the test if any answer leaves the billing namespace.
      assertEquals(InAppBilling.NAMESPACE, request.getNamespace());
      answers.add(request.getStringParameter("sAction"));
    }
    return answers;
  }

  @Test
  public void initializeIsAnsweredUntilOnDestroy() throws Exception
  {
    initialize();
    SNBRequest otherNamespace = new SNBRequest("com.cyrerio.macha");
    otherNamespace.addParameter("sAction", "onInitialize");
    // A request for another namespace must not reach billing.
    SNB.getInstance().receiveRequest(otherNamespace);
    // Gives the only answer expected, since the first initialization's answer was cleared.
    handIn("sAction", "onInitialize", "sInitKey", "the game's public key");
    host.destroy();
    // After onDestroy this request gets no answer, and the service connection is gone.
    handIn("sAction", "onQueryPurchases");

    assertEquals(Arrays.asList("onIsInitialized"), answers());
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
  }

  @Test
  public void aSetupThatCannotBindAnswersNothing() throws Exception
  {
    // Binding fails, so setup reports billing as unavailable, and the test checks that nothing is
    // sent for it.
    shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
        "com.android.vending.billing.InAppBillingService.BIND");
    handIn("sAction", "onInitialize", "sInitKey", "the game's public key");

    assertTrue(sent.isEmpty());
  }

  @Test
  public void queryPurchasesLeavesOutAPurchaseThatDoesNotVerify() throws Exception
  {
    // This signature does not verify, so queryPurchases leaves the purchase out and the answer's
    // nSize is "0".
    store.addOwnedPurchase(GOLD, "t-gold", "c2lnbmF0dXJl");
    initialize();
    handIn("sAction", "onQueryPurchases");

    assertEquals(Arrays.asList("onReceivePurchases"), answers());
    // Numbers come back as text through getStringParameter, so 0 reads as "0".
    assertEquals("0", sent.get(0).getStringParameter("nSize"));
  }

  @Test
  public void queryInventoryAnswersWithTheOwnedSkus() throws Exception
  {
    initialize();
    handIn("sAction", "onQueryInventory");

    assertEquals(Arrays.asList("onReceiveInventory"), answers());
    assertEquals("0", sent.get(0).getStringParameter("nSize"));
  }

  @Test
  public void purchasesAndInventoryAreSentIndexByIndex() throws Exception
  {
    // The inventory is built directly, with no verification, to check only the format that is
    // sent.
    Inventory inventory = new Inventory();
    inventory.addPurchase(new Purchase("inapp", GOLD, "sig-gold"));
    inventory.addPurchase(new Purchase("inapp", GOLD.replace("gold", "gems"), "sig-gems"));
    InAppBilling.getInstance().sendPurchases(inventory);
    InAppBilling.getInstance().sendInventory(inventory);

    SNBRequest purchases = sent.get(0);
    SNBRequest skus = sent.get(1);
    assertEquals("2", purchases.getStringParameter("nSize"));
    assertEquals("2", skus.getStringParameter("nSize"));
    for (int i = 0; i < 2; i++)
    {
      // HashMap order is not fixed, so each index's SKU is read first and the other fields are
      // checked against it.
      String sku = purchases.getStringParameter(i + "_Sku");
      assertEquals("t-" + sku, purchases.getStringParameter(i + "_Token"));
      assertEquals("sig-" + sku, purchases.getStringParameter(i + "_Signature"));
      assertEquals("inapp", purchases.getStringParameter(i + "_Type"));
      // The expected text is the float's string form, not the long's digits, so the time is sent
      // as a float.
      assertEquals(String.valueOf(1500000000000F), purchases.getStringParameter(i + "_PurchaseTime"));
      assertEquals(sku, skus.getStringParameter(i + "_Sku"));
      // No SKU details were added, and the expected price is then an empty string.
      assertEquals("", skus.getStringParameter(i + "_Price"));
    }
  }

  @Test
  public void aPurchaseStartsTheStoreScreenWhoseResultOnlyAVerifiedPurchaseAnswers() throws Exception
  {
    initialize();
    handIn("sAction", "onRequestProductPurchase", "sId", "gold");
    // InAppBilling starts the purchase screen with request code 10001.
    assertEquals(10001, shadowOf(host.get()).getLastIntentSenderRequest().requestCode);

    // A cancelled result becomes -1004 and is not answered.
    host.get().onActivityResult(10001, Activity.RESULT_CANCELED, null);
    // A successful screen result whose signature does not verify is not answered either.
    host.get().onActivityResult(10001, Activity.RESULT_OK, new Intent()
        .putExtra("INAPP_PURCHASE_DATA", GOLD).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
    // The request code stays set after the flow ends, so 10001 is still matched, while 10002 is
    // not.
    assertTrue(InAppBilling.getInstance().handleActivityResult(10001, Activity.RESULT_CANCELED, null));
    assertFalse(InAppBilling.getInstance().handleActivityResult(10002, Activity.RESULT_CANCELED, null));

    assertTrue(sent.isEmpty());
  }

  @Test
  public void consumingWhatDoesNotVerifyAnswersNothing() throws Exception
  {
    store.addOwnedPurchase(GOLD, "t-gold", "c2lnbmF0dXJl");
    initialize();
    // The owned purchase fails verification, so consuming it sends nothing to the game.
    handIn("sAction", "onConsumeProduct", "sId", "gold");

    assertTrue(sent.isEmpty());
  }
}
