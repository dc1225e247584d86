/*
 * Bridges Unity script calls to the CroProCore singleton, reporting share results back to a Unity
 * GameObject. Event, config and share calls take UnityPlayer.currentActivity as their Context and
 * do nothing while it is null, whereas purchase reporting needs no Context. A share call with
 * callbacks enabled stores the response message in a static field and then sends the numeric code
 * to Unity, so the script can call croproPluginGetMessage afterwards to read the matching text.
 */
package jp.co.lorneto.cropro;

import android.content.Context;

import com.unity3d.player.UnityPlayer;

import jp.co.lorneto.cropro.entity.CommonResponse;

public class CroProPlugin {
	
	/**
	 * These constants are the decimal string forms of the CommonResponse codes, the same form the
	 * share callback passes to Unity, so scripts can compare against them directly.
	 */
	public final static String SUCCESS = String.valueOf(CommonResponse.ERROR_CODE_SUCCESS);
	public final static String INVAILID_SERVER = String.valueOf(CommonResponse.ERROR_CODE_INTERNAL_SERVER_ERROR);
	public final static String INVAILID_PARAM = String.valueOf(CommonResponse.ERROR_CODE_PARAM);
	public final static String INVAILID_SIGNATURE = String.valueOf(CommonResponse.ERROR_CODE_SIGNATURE);
	public final static String INVAILID_METHOD = String.valueOf(CommonResponse.ERROR_CODE_METHOD);
	public final static String INVAILID_REQUESTNAME = String.valueOf(CommonResponse.ERROR_CODE_REQUEST_NAME);
	public final static String INVAILID_CPN = String.valueOf(CommonResponse.ERROR_CODE_CPN);
	public final static String INVAILID_NOTFOUND_CPN = String.valueOf(CommonResponse.ERROR_CODE_NO_CAMPAIGN);
	public final static String INVAILID_NETWORK = String.valueOf(CommonResponse.ERROR_CODE_NETWORK);
	public final static String INVAILID_ADVERTISION_ID = String.valueOf(CommonResponse.ERROR_CODE_ADVERTISION_ID);
	
    public void croproPluginSendEvent()
    {
        Context context = UnityPlayer.currentActivity;
        if (context != null)
        {
        	CroProCore.getInstance().sendEvent(context);
        }
    }
    
    public void croproPluginSendConfig(String pid)
    {
        Context context = UnityPlayer.currentActivity;
        if (context != null)
        {
        	CroProCore.getInstance().sendConfig(context, pid);
        }
    }
    
    public void croproPluginSendPurchase(double price, String currency)
    {
    	CroProCore.getInstance().sendPurchase(price, currency);
    }
    
    public void croproPluginSendShares(final String pid, final String cpn, final boolean visibleDialog, boolean enableCallback, final String callbackHandlerName)
    {
        Context context = UnityPlayer.currentActivity;
        if (context != null)
        {
        	// With callbacks disabled, a null callback is passed and nothing is reported to Unity.
        	if(enableCallback)
        	{
        		CroProCore.getInstance().sendShares(context, pid, cpn, visibleDialog, new CroProManager.CroProCallback() {

					@Override
					public void onResult(int responseCode, String responseMessage) {
						// Stored before notifying Unity so that a script reacting to
						// onCroProCallBack already sees this response's message.
						mResultMessage = responseMessage;
						UnityPlayer.UnitySendMessage(callbackHandlerName, "onCroProCallBack", String.valueOf(responseCode));
					}
					
				});
        	}
        	else
        	{
        		CroProCore.getInstance().sendShares(context, pid, cpn, visibleDialog, null);
        	}
        }
    }
    
    public String croproPluginGetMessage()
    {
    	// Returns null until a share callback has fired, and otherwise the message from the most
    	// recent one.
    	return mResultMessage;
    }
    
    /**
     * Static, so every plugin instance shares one last message.
     */
    private static String mResultMessage;
}
