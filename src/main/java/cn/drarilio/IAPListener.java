/*
 * Receives billing SDK callbacks and turns them into Messages for an IAPHandler, which handles
 * them on its own thread. A billing result is classed as success or failure and posted as
 * BILL_FINISH or BILL_FAIL. Initialization posts INIT_FINISH whatever its status. The download,
 * apply, query and unsubscribe callbacks do nothing.
 */
package cn.drarilio;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class IAPListener implements  OnPurchaseListener 
{
	private final String TAG = "IAPListener";
	private IAPHandler iapHandler;
	
	
	public IAPListener(MMSmsIapManager manager,IAPHandler handler)
	{
		iapHandler =handler;
	}	

	@Override
	public void onAfterApply()
	{

	}

	@Override
	public void onAfterDownload() 
	{
		
	}

	@Override
	public void onBeforeApply()
	{
		
	}

	@Override
	public void onBeforeDownload() 
	{
        
	}

	@Override
	public void onBillingFinish(int statusCode, HashMap orderInfo) 
	{
		Log.d(TAG, "billing finish, status code = " + statusCode); 
		
		String message = "onBillingFinish:";
		// Obtained before the status is known but sent only on the success path; the failure path
		// obtains its own message.
		Message finishMessage = this.iapHandler.obtainMessage(IAPHandler.BILL_FINISH);
		String paycode=null;
		String orderID=null;
		String tradeid=null; 	
		// Each order field is appended to the log text only when present and not blank, e.g.
		// Paycode "P9" and TradeID "T3" give "onBillingFinish:,Paycode:P9,tradeID:T3".
		if(orderInfo != null)
		{
			String leftDay=(String)orderInfo.get("LeftDay");
			if(leftDay != null && leftDay.trim().length() != 0)
			{
				message += (",\u5269\u4f59\u65f6\u95f4 \uff1a " + leftDay);	
			}
			
			orderID=(String)orderInfo.get("OrderId");
			if(orderID != null && orderID.trim().length() != 0)
			{ 
		    
				message += (",OrderID \uff1a " + orderID);
			}
				
			paycode=(String)orderInfo.get("Paycode");
			if(paycode != null && paycode.trim().length() != 0)
			{
				message += (",Paycode:" + paycode);
			}
			
			tradeid=(String)orderInfo.get("TradeID");
			if(tradeid != null && tradeid.trim().length() != 0)
			{
				message += (",tradeID:" + tradeid);
			}		
		}
					
		Log.d(TAG, message);
	    // 返回了订单号时，也按计费成功处理
	    boolean orderIdReturned = false;
	    // Unlike the logging checks above, a whitespace-only OrderId counts as returned here,
	    // because isEmpty does not trim.
	    if (orderID != null && !orderID.isEmpty()){
	    	orderIdReturned = true;
	    }
	    
		// Any of these three status codes, or a returned OrderId with any status, counts as
		// success; paycode and tradeID, possibly null, go to the handler in a Bundle.
		if(statusCode == 102 || statusCode == 104 || statusCode == 1001 || orderIdReturned){
			 Bundle data=new Bundle();
			 data.putString("paycode", paycode);
			 data.putString("tradeID", tradeid);
			 finishMessage.obj=data;
			 finishMessage.sendToTarget();		
		}
		else 
		{
			// The SDK's reason text for the status is appended, and the whole string becomes the
			// failure message's obj.
			message += Purchase.getReason(statusCode);
			
	    	 Message failMessage= this.iapHandler.obtainMessage(IAPHandler.BILL_FAIL);
			 failMessage.obj=message;
			 failMessage.sendToTarget();	
		}
	
	}

	@Override
	public void onInitFinish(int statusCode) 
	{
		Log.d(TAG, "Init finish, status code = " + statusCode);
		String message = "onInitFinish:";
		Message initMessage = this.iapHandler.obtainMessage(IAPHandler.INIT_FINISH);
		// The status is not checked, so a failed initialization also reaches the handler as
		// INIT_FINISH.
		message +=Purchase.getReason(statusCode);
        initMessage.obj=message;
        initMessage.sendToTarget();
	}

	@Override
	public void onQueryFinish(int statusCode, HashMap result) {
		
	}

	@Override
	public void onUnsubscribeFinish(int statusCode)
	{
		
	}

}
