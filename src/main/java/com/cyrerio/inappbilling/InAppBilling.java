/*
 * Receives SNB requests in its namespace and dispatches each one by its "sAction" string to an
 * IabHelper operation. It reports results as new SNB requests in the same namespace, each with its
 * own "sAction" value. onCreate must run first: it stores the activity and registers the listener.
 * An "onInitialize" request then builds the helper that every later action uses. Lists are
 * flattened into indexed keys such as "0_Sku", with an "nSize" count. A purchase finishes
 * asynchronously in mPurchaseFinishedListener, after the host activity forwards its result through
 * handleActivityResult.
 */
package com.cyrerio.inappbilling;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.cyrerio.inappbilling.util.IabHelper;
import com.cyrerio.inappbilling.util.IabResult;
import com.cyrerio.inappbilling.util.Inventory;
import com.cyrerio.inappbilling.util.Purchase;
import com.cyrerio.inappbilling.util.SkuDetails;
import com.cyrerio.snb.SNB;
import com.cyrerio.snb.SNBListenerInterface;
import com.cyrerio.snb.SNBRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridges SNB requests in the "com.cyrerio.inappbilling" namespace to IabHelper and
 * answers each one with a request in the same namespace, keyed by "sAction".
 */
public class InAppBilling implements SNBListenerInterface
{
  public static final int IAB_VERSION = 3;

  public static final String LOG_TAG = "INAPPBILLING-JAVA";

  // Set this to true to enable logging
  public static final Boolean DEBUG = false;
  
  // SNB
	public static final String NAMESPACE = "com.cyrerio.inappbilling";
	
	// Just a cheap singleton
  private static InAppBilling instance=null;
  
  // Important to be able to start Activities for result
  protected Activity activity = null;
  
  // ------------------------------------------------------
  
  IInAppBillingService mService;
  
  // In-app billing helper
  IabHelper mHelper;

  // Are we connected or not?
  boolean isInitialized = false;

  // (arbitrary) request code for the purchase flow
  static final int RC_REQUEST = 10001;

  /**
   * The constructor is private, so getInstance is the only way to create an instance.
   */
  private InAppBilling()
  {
  }

  /**
   * Creates the instance on the first call and returns it on every later call. receiveSNBRequest
   * dispatches through it, so the activity and helper stored by onCreate and initialize are the
   * ones used.
   */
  public static InAppBilling getInstance() 
  {
    if (instance == null) 
    {
      instance = new InAppBilling();
    }
    return instance;
  }
  
  /**
   * Writes to the debug log only when DEBUG is true; logE below does the same for errors.
   */
  public void log(String msg)
  {
    if ( DEBUG )
      Log.d(LOG_TAG, "InAppBillingDemo: " + msg);
  }
  
  public void logE(String msg)
  {
    if ( DEBUG )
      Log.e(LOG_TAG, "InAppBillingDemo: " + msg);
  }
 
  /** Called when the activity is first created. */
  public void onCreate(Activity activity, Bundle savedInstanceState) 
  {
    log( "onCreate("+activity+")" );
    // The activity is stored before the listener is registered because initialize and
    // requestProductPurchase read it when requests arrive.
    this.activity = activity;
    
    SNB.getInstance().addListener(NAMESPACE, this);
  }

  public void onDestroy()
  {
    // mHelper is still null here if no "onInitialize" request was ever received, which is why the
    // dispose call is guarded.
    SNB.getInstance().removeListener(NAMESPACE);
    if ( mHelper != null )
      mHelper.dispose();
  }

  @Override
  public void receiveSNBRequest(SNBRequest request) 
  {
    try 
    {
      // An unknown action matches no branch and gets no reply. Any exception thrown while reading
      // parameters or running an action is only logged by the catch below, so the sender gets no
      // reply in that case either.
      String requestAction = request.getStringParameter("sAction");
      log("Received request: "+requestAction);
      
      if(requestAction.equals("onInitialize"))
      {
        String base64EncodedPublicKey = request.getStringParameter("sInitKey");
        InAppBilling.getInstance().initialize( base64EncodedPublicKey );
      }
      else if(requestAction.equals("onQueryPurchases"))
      {
        InAppBilling.getInstance().queryPurchases();
      }
      else if(requestAction.equals("onQueryInventory"))
      {
        InAppBilling.getInstance().queryInventory();
      }
      else if(requestAction.equals("onRequestProductPurchase"))
      {
        log("receiveSNBRequest");
        
        String sku = request.getStringParameter("sId");
        InAppBilling.getInstance().requestProductPurchase( sku );
      }
      else if(requestAction.equals("onConsumeProduct"))
      {
        String sku = request.getStringParameter("sId");
        InAppBilling.getInstance().consumeProduct( sku );
      }
    } 
    catch (Exception e) 
    {
      logE("receiveSNBRequest() " + e.getMessage());
    }
  }

  // -------------------------------------------------------------------------
  
  // Creates the billing helper with the given public key and starts its setup
  void initialize(String base64EncodedPublicKey) 
  {
    // A repeated "onInitialize" disposes the earlier helper before replacing it.
    if ( mHelper != null )
      mHelper.dispose();
    mHelper = new IabHelper(activity, base64EncodedPublicKey);
    mHelper.enableDebugLogging(true);

    log("Starting setup.");
    // Setup completes asynchronously. Only a successful result sends "onIsInitialized". A failure
    // is only logged, and isInitialized stays false.
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) 
        {
          log( "Setup finished." );

          if (!result.isSuccess())
          {
            // Oh noes, there was a problem.
            logE( "Problem setting up in-app billing: "+result );
            return;
          }
          
          try 
          {
            SNBRequest newRequest = new SNBRequest(NAMESPACE);
            newRequest.addParameter( "sAction", "onIsInitialized" );
            SNB.getInstance().sendRequest(newRequest);
          } 
          catch (Exception e) 
          {
            logE("onIabSetupFinished() " + e.getMessage());
          }
          
          // This is reached even when sending the reply threw, because the catch above falls
          // through to it.
          isInitialized = true;
        }
    });
  }
  
  // Queries the in-app purchases we own and forwards them over SNB
  void queryPurchases() 
  {
    try 
    {
      Inventory inventory=new Inventory();
      // Fills a fresh Inventory with the "inapp" purchases and forwards them. If mHelper has not
      // been created yet, the exception is only logged.
      mHelper.queryPurchases(inventory, "inapp");
      
      InAppBilling.getInstance().sendPurchases(inventory);
    } 
    catch (Exception e) 
    {
      logE("queryPurchases() " + e.getMessage());
    }
  }

  // Queries the inventory and forwards it over SNB
  void queryInventory() 
  {
    try 
    {
      // sendInventory falls back to empty strings when getSkuDetails has nothing for a sku.
      Inventory inventory=mHelper.queryInventory(false, new ArrayList<String>());
      InAppBilling.getInstance().sendInventory(inventory);
    } 
    catch (Exception e) 
    {
      logE("queryInventory() " + e.getMessage());
    }
  }

  /**
   * Sends only owned skus. For example, two owned skus send nSize=2 plus the keys 0_Sku, 0_Type,
   * 0_Price, 0_Title, 0_Description and the same five keys prefixed "1_".
   */
  void sendInventory(Inventory inventory)
  {
    try 
    {
      SNBRequest newRequest = new SNBRequest(NAMESPACE);
      newRequest.addParameter( "sAction", "onReceiveInventory" );
      List<String> skus = inventory.getAllOwnedSkus();
      newRequest.addParameter( "nSize",   skus.size() );
      for(int i = 0; i < skus.size(); i++ )
      {
        String sku = skus.get(i);
        SkuDetails details = inventory.getSkuDetails(sku);

        newRequest.addParameter( i+"_"+"Sku",         sku );
        newRequest.addParameter( i+"_"+"Type",        details!=null?details.getType():"" );
        newRequest.addParameter( i+"_"+"Price",       details!=null?details.getPrice():"" );
        newRequest.addParameter( i+"_"+"Title",       details!=null?details.getTitle():"" );
        newRequest.addParameter( i+"_"+"Description", details!=null?details.getDescription():"" );
      }
      SNB.getInstance().sendRequest(newRequest);
    } 
    catch (Exception e) 
    {
      logE("sendInventory() " + e.getMessage());
    }
  }

  void sendPurchases(Inventory inventory)
  {
    try 
    {
      SNBRequest newRequest = new SNBRequest(NAMESPACE);
      newRequest.addParameter( "sAction", "onReceivePurchases" );
      // Each purchase sends eight indexed keys under the same "i_" scheme. A null entry gets empty
      // strings and -1 for its state and time.
      List<Purchase> purchases = inventory.getAllPurchases();
      newRequest.addParameter( "nSize",       purchases.size() );
      for(int i = 0; i < purchases.size(); i++ )
      {
        Purchase purchase = purchases.get(i);
        newRequest.addParameter( i+"_"+"Sku",               purchase!=null?purchase.getSku():"" );
        newRequest.addParameter( i+"_"+"Type",              purchase!=null?purchase.getItemType():"" );
        newRequest.addParameter( i+"_"+"OrderId",           purchase!=null?purchase.getOrderId():"" );
        newRequest.addParameter( i+"_"+"PurchaseState",     purchase!=null?purchase.getPurchaseState():-1 );
        newRequest.addParameter( i+"_"+"PurchaseTime",      purchase!=null?purchase.getPurchaseTime():-1.0F );
        newRequest.addParameter( i+"_"+"Signature",         purchase!=null?purchase.getSignature():"" );
        newRequest.addParameter( i+"_"+"Token",             purchase!=null?purchase.getToken():"" );
        newRequest.addParameter( i+"_"+"DeveloperPayload",  purchase!=null?purchase.getDeveloperPayload():"" );
      }
      SNB.getInstance().sendRequest(newRequest);
    } 
    catch (Exception e) 
    {
      logE("sendPurchases() " + e.getMessage());
    }
  }

  // Called when a user tries to purchase a product
  void requestProductPurchase(String sku)
  {
    // No reply is sent here. The outcome reaches mPurchaseFinishedListener after the activity
    // result is passed to handleActivityResult with RC_REQUEST.
    mHelper.launchPurchaseFlow(InAppBilling.getInstance().activity, sku, RC_REQUEST, mPurchaseFinishedListener);
  }

  // Called when a user tries to consume a product
  void consumeProduct(String sku) 
  {
    try 
    {
      // Queries the inventory again to get the Purchase object for this sku, because consume needs
      // it rather than the sku string.
      Inventory inventory=mHelper.queryInventory(false, new ArrayList<String>());
      Purchase purchase = inventory.getPurchase(sku);
      mHelper.consume(purchase);
      
      // "onReceiveProductConsumed" is sent only after consume returns. Any exception before this
      // point skips the reply.
      SNBRequest consumeSNB = new SNBRequest(NAMESPACE);
      consumeSNB.addParameter( "sAction", "onReceiveProductConsumed" );
      consumeSNB.addParameter( "sId", sku );
      SNB.getInstance().sendRequest(consumeSNB);
    } 
    catch (Exception e) 
    {
      logE("consumeProduct() " + e.getMessage());
    }
  }
  
  // Callback for when a purchase is finished
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
  {
	  // A failed purchase is only logged and sends no SNB reply. On success only the sku is sent
	  // as "sId"; the developer payload is just logged.
	  public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	  {
	    log("Purchase finished: " + result + ", purchase: " + purchase);

	    if (result.isFailure()) 
	    {
	      // Handle error
	      logE("Error purchasing: " + result);
	      return;
	    }      
	    else
	    {
	      log("Purchase successful.");

	      try 
	      {
	        String sku  = purchase.getSku();
	        String developerPayload  = purchase.getDeveloperPayload();
	        log( "payload="+(developerPayload==null?"":developerPayload) );
	        
	        SNBRequest newRequest = new SNBRequest(NAMESPACE);
	        newRequest.addParameter( "sAction", "onReceiveProductPurchase" );
	        newRequest.addParameter( "sId", sku );
	        SNB.getInstance().sendRequest(newRequest);
	      } 
	      catch (Exception e) 
	      {
	        logE("OnIabPurchaseFinishedListener() " + e.getMessage());
	      }
	    }
	  }
  };
  
  public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
  {
    // The host activity must forward its activity results here, or launched purchase flows never
    // reach mPurchaseFinishedListener. Returns the helper's answer.
    return mHelper.handleActivityResult(requestCode, resultCode, data);
  }
 
}
