/*
 * Relays SDK results, posted as Messages by the listener, to Unity on the thread that owns this
 * handler. Each handled code picks a GameObject and method name from the manager and sends a fixed
 * text string.
 */
package cn.drarilio;

import android.os.Handler;
import android.os.Message;

import com.unity3d.player.UnityPlayer;

public class IAPHandler extends Handler 
{
	public static final int INIT_FINISH=10000;
	public static final int INIT_FAIL=2000;
	public static final int BILL_FINISH=10001;
	public static final int BILL_FAIL=20001;
	public static final int QUERY_FINISH=10002;
	public static final int UNSUB_FINISH=10003;
	/**
	 * Supplies the Unity object and method names, which are read when each message is handled, so
	 * setter calls made before delivery take effect.
	 */
	private MMSmsIapManager iapManager;
	
	
	public IAPHandler(MMSmsIapManager manager)
	{
		this.iapManager=manager;
	}
	@Override
	public void handleMessage(Message msg) 
	{
		super.handleMessage(msg);
	    switch (msg.what)
	    {
	    
	      case INIT_FINISH:
	    	 
		      UnityPlayer.UnitySendMessage(iapManager.initGameObj,iapManager.initSuccessMethod,"init success");
		      break;
	    	
	      case BILL_FINISH:
	    	 
	    	  UnityPlayer.UnitySendMessage(iapManager.purchaseGameObj,iapManager.purchaseSuccessMethod,"purchase success");
	    	  
	        return;
	      case BILL_FAIL:	       
	    	  UnityPlayer.UnitySendMessage(iapManager.purchaseGameObj,iapManager.purchaseFailMethod,"purchase fail");
	      }
	}
}
