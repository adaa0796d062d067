/*
 * Bridges a Unity game to Android: static methods, reached through the instance field that
 * onCreate sets, show a share chooser, a progress indicator and alert dialogs, open app links, and
 * drive Google Play billing through IabHelper. Results go back to Unity with UnitySendMessage,
 * addressed by a game object and method name. Billing must start with InitInAppPurchases, which
 * stores the callback names, creates the helper and runs setup; a successful setup queries
 * inventory, whose listener sorts owned and refunded SKUs, and InventoryComplete sends them as one
 * JSON string. MakePurchase needs that helper, and onActivityResult hands the purchase result back
 * to it.
 */
package com.quarobex.puzzleretreat;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.quarobex.billing.IabHelper;
import com.quarobex.billing.IabResult;
import com.quarobex.billing.Inventory;
import com.quarobex.billing.Purchase;
import com.quarobex.billing.SkuDetails;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PuzzleRetreatAndroidActivity extends UnityPlayerActivity{

	/**
	 * Set in onCreate; every static entry point and all four dialog listeners reach the activity
	 * through it, so none of them may run before onCreate.
	 */
	static PuzzleRetreatAndroidActivity instance = null;
	/**
	 * Gates all debug logging here; SetDebug replaces both this switch and TAG.
	 */
	static boolean DEBUG = false;
	static String TAG = "Billing";
	static String FACEBOOK_API_KEY="YOUR_FACEBOOK_APP_ID";
	/**
	 * Shared by ShowActivityIndicator, HideActivityIndicator and onPause; null means no indicator
	 * is showing, which keeps at most one on screen.
	 */
	static MinimalProgressDialog progressDialog = null;
	/**
	 * Set in onStart from the application's FLAG_DEBUGGABLE bit.
	 */
	static boolean isDebuggable = false;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        instance = this;

    }

    /**
     * Wraps a plain-text ACTION_SEND intent in a chooser titled nativeTitle, so the user picks the
     * target app each time.
     */
    static void ShowShareList( String nativeTitle, String nativeSubject, String nativeMessage ) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, nativeSubject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, nativeMessage);
        instance.startActivity(Intent.createChooser(shareIntent, nativeTitle));
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // A nonzero AND with FLAG_DEBUGGABLE means the package was built debuggable; this is
        // recomputed on every start.
        isDebuggable = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
    }

    static boolean HasFlurryKeyBeenInitialised()
    {
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause() {

        // Dismiss and clear the indicator before pausing, so a later ShowActivityIndicator creates
        // a fresh one instead of keeping a reference to a dismissed dialog.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase flow from MakePurchase returns here with RC_REQUEST; the helper gets the
        // first chance, and the superclass gets results it does not claim, or every result while
        // billing was never initialised.
        if(DEBUG)Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if(DEBUG)Log.d(TAG, "Destroying helper.");
        // Release the helper before the activity goes away; clearing the field also makes later
        // onActivityResult calls skip it.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        super.onDestroy();
    }

    static void InitFlurryKey(String key)
    {
    }

   

    /**
     * Affects every Log.d call in this class, including those inside billing listeners already
     * registered.
     */
    static void SetDebug(boolean debug, String inTAG)
    {
        DEBUG = debug;
        TAG = inTAG;
    }

    // IABUtil 
    IabHelper mHelper;

    /**
     * Unity game object that receives billing callbacks; InitInAppBilling sets it together with
     * the two method names below.
     */
    public String objName;
    public String callbackFunctionName;
    /**
     * Receives the billing response code as a decimal string when setup or an inventory query
     * fails.
     */
    public String setupFailCallbackFunctionName;

    // (arbitrary) request code for the purchase flow
    final private static int RC_REQUEST = 0;

    /**
     * Static entry point that forwards to the instance; skus is the product list queried once
     * setup succeeds.
     */
    static void InitInAppPurchases(String[] skus,String IABKey, String objName, String callbackFunctionName, String setupFailCallbackFunctionName) {

        instance.InitInAppBilling(skus, IABKey, objName, callbackFunctionName, setupFailCallbackFunctionName);
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    QueryInventoryFinishedListener mGotInventoryListener = new QueryInventoryFinishedListener();

    /**
     * Uses instance.mHelper, so InitInAppPurchases must have run first. Success sends the
     * purchase's original JSON to instance.objName; failure sends a JSON object with responseCode
     * and productId, or an empty string if it cannot be built.
     */
    static void MakePurchase(final String nativeSku, final String nativeCallbackFunctionNameSuccess, final String nativeCallbackFunctionNameFailure) {

        try {
            instance.mHelper.launchPurchaseFlow(instance, nativeSku, RC_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                    public void onIabPurchaseFinished(IabResult result, Purchase info) {
                        if (result != null && result.isSuccess()) {

                        if (DEBUG) Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)", instance.objName, nativeCallbackFunctionNameSuccess, info.getOriginalJson()));
                        UnityPlayer.UnitySendMessage(instance.objName, nativeCallbackFunctionNameSuccess, info.getOriginalJson());

                        } else {

                            try {

                                // For example a response code of 1 for SKU "gems" gives
                                // {"responseCode":1,"productId":"gems"}.
                                JSONObject obj = new JSONObject();
                                obj.put("responseCode", result.getResponse());
                                obj.put("productId", nativeSku);

                                if (DEBUG) Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)", instance.objName, nativeCallbackFunctionNameFailure, obj.toString()));
                                UnityPlayer.UnitySendMessage(instance.objName, nativeCallbackFunctionNameFailure, obj.toString());

                            } catch (JSONException e) {
                                e.printStackTrace();

                                // Falls back to an empty payload so the failure callback still
                                // fires.
                                UnityPlayer.UnitySendMessage(instance.objName, nativeCallbackFunctionNameFailure, "");
                            }
                        }
                    }
                });
        }
        catch(IllegalStateException e){
            // If the helper refuses to start the flow by throwing IllegalStateException, the
            // failure callback still gets an empty payload.
            if(DEBUG)Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)", instance.objName, nativeCallbackFunctionNameFailure, ""));
            UnityPlayer.UnitySendMessage(instance.objName, nativeCallbackFunctionNameFailure, "");
        }
    }

    static void FlurryLogEventWithDictionary(String eventType, String[] keys, String[] values)
    {
    }


    static boolean IsBillingAvailable()
    {
        return false;
    }



    /**
     * Dialogs must be created on the UI thread; the null check means repeated calls keep the first
     * indicator and ignore the new yPos.
     */
    public static void ShowActivityIndicator(final int yPos) {

        instance.runOnUiThread (new Runnable () {
			public void run () {
				if (progressDialog == null)
					progressDialog = MinimalProgressDialog.showAtY(instance, yPos);

			}
		});

	}
	
	/**
	 * Does nothing when no indicator is showing; clearing the field lets the next show create a
	 * new one.
	 */
	public static void HideActivityIndicator () {
		instance.runOnUiThread (new Runnable () {
			public void run () {
				if (progressDialog != null) {
					progressDialog.dismiss ();
					progressDialog = null;
				}
			}
				
		});
		 
	}
	
	// Function to Show an OK Dialog
	public static void ShowDialogOK (String title, String message, String ok) {
		// Null callback names make the OK button only dismiss, since SuccessDialogClickListener
		// sends nothing when a name is null.
		ShowDialogOK (title, message, ok, null, null);
	}
	
	// Function to show an OK dialog and send a message back
	public static void ShowDialogOK (String title, String message, String ok, String callbackObj, String callbackFunc) {
		// No cancel or alt label is passed, so only the positive button is added.
		ShowDialog (title, message, ok, null, null, callbackObj, callbackFunc, null, null);
	}
	
	// Function to show an OK and Cancel version
	public static void ShowDialogOKCancel (String title, String message, String ok, String cancel, String callbackObj, String callbackFunc) {
		// No cancel method is passed, so the cancel button closes the dialog without sending a
		// callback; only OK reports back.
		ShowDialog (title, message, ok, cancel, null, callbackObj, callbackFunc, null, null);
	}
	
	// Function to show a dialog with OK, cancel and alternative buttons, each with its own callback
	public static void ShowDialogComplex (String title, String message, String ok, String cancel, String alt,
			String callbackObj, String okCallbackFunc, String cancelCallbackFunc, String altCallbackFunc) {
		// All three buttons report to the same callback object, each to its own method.
		ShowDialog (title, message, ok, cancel, alt, callbackObj, okCallbackFunc, cancelCallbackFunc, altCallbackFunc);
	}
	
	// Function to show a dialog, base function to through vars
	public static void ShowDialog (final String title, final String message, final String ok, final String cancel,
			final String alt, final String callbackObj, final String successFunc, final String cancelFunc,
			final String altFunc) {
		
		// Run on the UI thread
		instance.runOnUiThread (new Runnable () {
			public void run () {
				// Dialog Builder
				Builder alertDialogBuilder = new AlertDialog.Builder (instance);
				
				// Set title, message
				alertDialogBuilder.setTitle (title);
				// setCancelable(false) stops the back key and outside touches from cancelling on
				// their own, so cancelling happens only through CancelKeyListener, and only when a
				// cancel label exists.
				alertDialogBuilder.setMessage (message)
					.setCancelable (false);
				
				
				// Set sub function incase one was declared
                alertDialogBuilder.setOnCancelListener(new CancelDialogListener(callbackObj, cancelFunc));
				// cancel function
			    alertDialogBuilder.setOnKeyListener(new CancelKeyListener(cancel));
				
				// Add the okay button
				if (ok != null) {
					// Buttons are added only for non-null labels; ShowDialogOK, for example,
					// yields a single positive button.
					alertDialogBuilder.setPositiveButton (ok, new SuccessDialogClickListener(callbackObj, successFunc));
				}
				
				// Cancel -- Do add cancel since we already added the sub callback by keylistener
				if (cancel != null) {
                    // A tap here goes to the click listener, not the cancel listener, so the
                    // cancel callback is sent from here; the back-key route reaches it through
                    // CancelDialogListener instead.
                    alertDialogBuilder.setNegativeButton (cancel, new CancelDialogClickListener(callbackObj,
                        cancelFunc));
                }
				
				if (alt != null) {
					// The neutral button appears only in ShowDialogComplex-style calls that pass
					// an alt label.
					alertDialogBuilder.setNeutralButton (alt, new AltDialogClickListener(callbackObj, altFunc));
				}
				
				// Create the dialog
				AlertDialog dialog = alertDialogBuilder.create ();
				
				// Show the dialog
				dialog.show();
			}
		});

	}
	
	//Google Billing
	private void InitInAppBilling(final String[] skus, String IABKey, final String inObjName, final String inCallbackFunctionName, final String inSetupFailCallbackFunctionName)
    {
        // The IABKey is handed to the helper, which is created before setup and any query or
        // purchase can use it.
        if(DEBUG)Log.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(instance, IABKey);

        // enable debug logging (for a production application, you should set this to false).
        if(DEBUG)
        {
            mHelper.enableDebugLogging(true, TAG);
            Log.d(TAG, "Starting setup.");
        }

        // Assigned before DownloadProductList because its asynchronous setup and inventory
        // listeners read these fields.
        this.objName = inObjName;
        this.callbackFunctionName = inCallbackFunctionName;
        this.setupFailCallbackFunctionName = inSetupFailCallbackFunctionName;

        // IABUtil helps us manage all the billing stuff.
        // Load the item list and prices
        DownloadProductList(skus);
    }

	/**
	 * Does nothing if billing was never initialised. A thread with no Looper hands the query to
	 * the UI thread; a thread with one calls the helper directly. downloadDetails goes in as the
	 * first argument, which DownloadProductList sets to true.
	 */
	public static void RedownloadProductList(final String[] skus, final boolean downloadDetails) {

		if (instance.mHelper != null) {
			if(Looper.myLooper() == null) {
				instance.runOnUiThread(new Runnable() {
					public void run() {
						instance.mHelper.queryInventoryAsync(downloadDetails, Arrays.asList(skus),
								instance.mGotInventoryListener);
					}
				});
			} else {
				instance.mHelper.queryInventoryAsync(downloadDetails, Arrays.asList(skus),
						instance.mGotInventoryListener);
			}
		}
	}
		
	/**
	 * Setup is asynchronous and the inventory query is issued only from its success branch, so no
	 * query runs before setup reports success; on failure the setup-fail method gets the response
	 * code, e.g. "3".
	 */
	public void DownloadProductList(final String[] skus)
    {
        // Download list of products
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if(DEBUG)Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.w(TAG, "Problem setting up in-app billing: " + result);
                    QuickSendMessage(objName, setupFailCallbackFunctionName, Integer.toString(result.getResponse()));
                    return;
                }

                if(DEBUG)Log.d(TAG, "Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(true, Arrays.asList(skus), mGotInventoryListener);
            }
        });

    }

    /**
     * Builds {"skuDetails":[...],"purchased":[...],"cancelled":[...]} and sends it to
     * callbackFunctionName. Each detail string is parsed back into an object so it nests as JSON
     * rather than quoted text. The keys are put only after all three loops, so a parse failure
     * sends "{}".
     */
    void InventoryComplete(List<String> jsonSkuDetails, List<String> stillInPossessionSkuList, List<String> refundedCancelledList)
    {
        JSONObject obj = new JSONObject();

        try {

            JSONArray skuArray = new JSONArray();
            JSONArray purchasedArray = new JSONArray();
            JSONArray cancelledArray = new JSONArray();

            for(String s : jsonSkuDetails)
                skuArray.put(new JSONObject(s));

            for(String s : stillInPossessionSkuList)
                purchasedArray.put(s);

            for(String s : refundedCancelledList)
                cancelledArray.put(s);

            obj.put("skuDetails", skuArray);
            obj.put("purchased", purchasedArray);
            obj.put("cancelled", cancelledArray);

        } catch (JSONException e) {
            Log.e(TAG, "JSONException processing SkuDetails:" + e.getMessage());
            e.printStackTrace();
        }

        QuickSendMessage(objName, callbackFunctionName, obj.toString());
    }

    /**
     * Calls Unity at once on the current thread; the dialog listeners and billing callbacks use
     * this path.
     */
    void QuickSendMessage(String objName, String nativeCallbackFunctionName, String result)
    {
        if(DEBUG)Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)", objName, nativeCallbackFunctionName, result));
        UnityPlayer.UnitySendMessage(objName, nativeCallbackFunctionName, result);
    }

    /**
     * Packs the three strings into a Bundle and posts them to sendMessageHandler, so the Unity
     * call runs later on that handler's thread rather than inside the caller.
     */
    void QueueSendMessage(String objName, String nativeCallbackFunctionName, String result)
    {
        Bundle bundle = new Bundle();
        bundle.putString("obj",objName);
        bundle.putString("func",nativeCallbackFunctionName);
        bundle.putString("param",result);

        Message msg = Message.obtain();
        msg.setData(bundle);
        sendMessageHandler.sendMessage(msg);
    }

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the activity.
     * Reads the same "obj", "func" and "param" keys that QueueSendMessage writes, and returns true
     * to mark the message handled.
     */
    Handler sendMessageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String objName = msg.getData().getString("obj");
            String methodName = msg.getData().getString("func");
            String param = msg.getData().getString("param");
            if(DEBUG)Log.d(TAG, String.format("Calling SendMessage:(%s,%s,%s)", objName, methodName, param));
            UnityPlayer.UnitySendMessage(objName, methodName, param);
            return true;
        }
    });

	/**
	 * Opens appIntentUrl only when the package is installed and, if required, running. A missing
	 * package (getPackageInfo throws), a required process that is not running, or a failed start
	 * all fall through to webIntentUrl in the browser.
	 */
	public static void OpenAppLink( String appPackageName, String appIntentUrl, String webIntentUrl, boolean requiresCurrentProcessRunning )
	{

		try
		{
			//Check if the app is installed
			instance.getPackageManager().getPackageInfo( appPackageName, 0);

			// Is our app scheme running on this device, if the activity must be running then don't open it.
			if ( requiresCurrentProcessRunning && !IsActivityRunning(appPackageName) )
				throw new Exception ("Process " + appPackageName + " needs to be running for intent " + appIntentUrl );

			// The app is installed and the app scheme is being handled open it from the URI
			Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(appIntentUrl));
			instance.startActivity(intent);
		}
		catch ( Exception e )
		{
			// Open the Web Browser
			try
			{
				// If nothing handles the web URL either, the failure is only logged.
				instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webIntentUrl)));
			}
			catch (ActivityNotFoundException noBrowser)
			{
				Log.e(TAG, "Unable to open app link!");
			}

		}
	}

	/**
	 * Only the first process whose name matches decides the result. It counts as running only when
	 * its importance is IMPORTANCE_BACKGROUND (400) or lower.
	 */
	public static boolean IsActivityRunning ( String processName ) {

		boolean isActivityFound = false;

		ActivityManager activityManager = (ActivityManager) instance.getSystemService(ACTIVITY_SERVICE);

		List <ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

		for(int i = 0; i < procInfos.size(); i++)
		{
			if(procInfos.get(i).processName.equals(processName))
			{
				// For example, a process at IMPORTANCE_FOREGROUND (100) counts as running, while
				// one at IMPORTANCE_EMPTY (500) does not.
				isActivityFound = procInfos.get(i).importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;

				break;
			}
		}

		return isActivityFound;
	}

	/**
	 * The result depends only on whether NameNotFoundException is thrown; GET_ACTIVITIES only adds
	 * activity data to the lookup.
	 */
	public static boolean DoesAppPackageNameExist( String appPackageName ) {

        PackageManager pm = instance.getPackageManager();

        boolean isAppInstalled = false;
        try
        {
            pm.getPackageInfo( appPackageName, PackageManager.GET_ACTIVITIES );
            isAppInstalled = true;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
        }

        return isAppInstalled;
    }

    /**
     * Locale.toString joins language and country with an underscore, e.g. "en_US", or gives just
     * "fr" when no country is set.
     */
    public static String GetCurrentLanguageCode()
    {
        Locale current = Locale.getDefault();
        return current.toString();
    }

    /**
     * An inner class, so it reads objName and the callback names of the enclosing activity. Every
     * SKU with details goes into the details list; an owned one with purchase state 0 goes to
     * purchased, any other state (e.g. 1) to cancelled; an unowned SKU appears only in the details
     * list.
     */
    class QueryInventoryFinishedListener implements IabHelper.QueryInventoryFinishedListener
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if(DEBUG)Log.d(TAG, "Query inventory finished.");
            if (result.isFailure())
            {
                Log.w(TAG, "Failed to query inventory: " + result);
                // A query failure reuses the setup-fail method, again with the response code as a
                // string.
                QuickSendMessage(objName, setupFailCallbackFunctionName, Integer.toString(result.getResponse()));
            }
            else
            {
                if(DEBUG)Log.d(TAG, "Query inventory was successful.");

                List<String> jsonProductDescriptions = new ArrayList<String>();
                List<String> stillPossessionPurchased = new ArrayList<String>();
                List<String> refundedCancelledPurchased = new ArrayList<String>();

                for(SkuDetails sku : inventory.getAllSkuDetails())
                {
                    jsonProductDescriptions.add(sku.getJson());

                    if( inventory.hasPurchase( sku.getSku() ) )
                    {
                        // purchase state 0 means still purchased
                        if( inventory.getPurchase( sku.getSku() ).getPurchaseState() == 0 )
                            stillPossessionPurchased.add( sku.getSku() );
                        else
                        {
                            if (DEBUG) Log.d(TAG, "Has Refunded Or Cancelled [" + sku.getSku() + "]");
                            refundedCancelledPurchased.add( sku.getSku() );
                        }
                    }
                }

                InventoryComplete(jsonProductDescriptions, stillPossessionPurchased, refundedCancelledPurchased);
            }
        }
    }
        
}
