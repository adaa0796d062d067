/*
 * Holds the billing SDK setup and the Unity callback names for the plugin. GetInstance returns one
 * lazily created instance. SetupSMSIap must run before Order, because it fills the static
 * Purchase, Context and listener that Order uses. SDK exceptions during setup and ordering are
 * printed and swallowed, so callers see no error.
 */
package cn.drarilio;

import android.content.Context;
import android.util.Log;

import mm.purchasesdk.Purchase;

public class MMSmsIapManager 
{
	public static MMSmsIapManager mInstance = null;
	public static String APPKEY;
	public static String APPID;
	public static Context CONTEXT;
	public static Purchase purchase;
	public String initGameObj;
	private static IAPHandler iapHandler;
	private static IAPListener iapListener;
	public String initSuccessMethod;
	public String purchaseGameObj;
	public String purchaseSuccessMethod;
	public String purchaseFailMethod;

	public static MMSmsIapManager GetInstance()
	{
		if(mInstance == null)
		{
			mInstance = new MMSmsIapManager();
			
		}
		return mInstance;
	}
	
	

	
	public void SetupSMSIap(String appId, String appKey,Context context)	
	{
		 APPID=appId;
		 APPKEY=appKey;
		 CONTEXT=context;
		 Log.d("this","init smspurchase in android");
		 purchase = Purchase.getInstance();
		 
        try {
            purchase.setAppInfo(APPID, APPKEY);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // The handler is created here, so its messages are delivered on the thread that calls
        // SetupSMSIap, which must have a Looper. A later call replaces both the handler and the
        // listener.
        iapHandler = new IAPHandler(this);
        iapListener = new IAPListener(this,iapHandler);
        try {
			purchase.init(CONTEXT,iapListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void Order(String paycode, String desc)
	{
		try 
		{
			// The outcome arrives later through the listener's onBillingFinish rather than as a
			// return value.
			purchase.order(CONTEXT, paycode, iapListener);
		} 
		catch (Exception e)
	    {
			e.printStackTrace();
		}
	}
  public void SetInitCallback(String gameobj,String successMethod)	
	{
		initGameObj=gameobj;
		initSuccessMethod=successMethod;
	}
  
  /**
   * These names must be set before a billing result is handled, since the handler reads them at
   * delivery.
   */
  public void SetPurchaseCallback(String gameobj,String successMethod,String failMethod)
  {
	  purchaseGameObj=gameobj;
	  purchaseSuccessMethod=successMethod;
	  purchaseFailMethod=failMethod;
  }
}
