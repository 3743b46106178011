/*
 * Relays in-app purchase results to Unity as JSON strings. init stores a weak reference to the
 * activity, and the name of the receiving Unity object is kept in a static field. The public
 * callbacks post to the UI thread, where the native* methods build JSON and call UnitySendMessage.
 * PayChannel 1, 3 and 4 mark the paths labelled Google, Amazon and Samsung.
 */
package com.obsatix.base;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment 
{
	/**
	 * When true, debugLog writes through Log.w under Debug_Tag.
	 */
	public static final boolean Debug=true;
	public static final String Debug_Tag = "HGIapGoogle"; //日志文件头，用来分辨内购信息
	/**
	 * Read by every callback that posts to the UI thread, so init must run before any of them.
	 */
	public static WeakReference<Activity> m_activity;
	/**
	 * The target of every UnitySendMessage except nativeTest. doInit and
	 * SetCallbackUnityDisplayName both write this one static, so the last call wins.
	 */
	private static String unityDisplayObjectName = "GameRoot"; //unity显示物体名字
	/**
	 * The names of the Unity-side methods that receive the query, success and failure JSON.
	 */
	private static String unityOnQueryedIapListMethodName = "OnQueryedIapList";
	private static String unityCallPaySuccessMethodName = "CallPaySuccess";
	private static String unityCallPayFailedMethodName = "CallPayFailed";
	
    public static void init(Activity act)
    {
    	m_activity = new WeakReference<Activity>(act);
    }
    
    public void doInit(String unityName)
    {
    	unityDisplayObjectName = unityName;
    }

	public boolean isInitSucess() {
		return false;
	}
	
	//==========================iap需要Unity处理的回调========================
	
	//查询价格返回列表
    public static void OnQueryedIapList(final List<PurchasePriceInfo> list)
    {
		Activity activity = m_activity.get();
		// JSON conversion and the send to Unity run on the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nativeOnQueryedIapList(list);
			}
		});
    }
    
    //内购出错失败
    public static void callPayFailed(final int failedType, final String failedMsg)
    {
		Activity activity = m_activity.get();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nativeCallPayFailed(failedType, failedMsg);
			}
		});
    }
    
    //内购成功
    public static void callPaySuccess(final String OrderId, final String PurchaseTime, final String ProductId, final String DevelopPayload, final String SignData, final String Signature,
    		final boolean isSubs, final boolean autoRenewing)
    {
		Activity activity = m_activity.get();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nativeCallPaySuccess(OrderId, PurchaseTime, ProductId, DevelopPayload, SignData, Signature, isSubs, autoRenewing);
			}
		});
    }
	
	public static void SetCallbackUnityDisplayName(String name)
	{
		unityDisplayObjectName = name;
	}
	
	//===================测试unity回调时使用
    public static void nativeTest(String gameObjName,String methodName,String message) {
    	// Sends to the object and method the caller passes in, bypassing the stored object name.
    	debugLog("NativeTest");
    	UnityPlayer.UnitySendMessage(gameObjName, methodName, message);	
    }
	
	public static void LogTrackToUnity(final String context)
	{
		debugLog("LogTrackToUnity "+context);
		Activity activity = m_activity.get(); 
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses the fixed method name "LogTrackToUnity" on the stored object.
				UnityPlayer.UnitySendMessage(unityDisplayObjectName, "LogTrackToUnity", context);
			}
		});
	}
	
    //查询价格返回列表
    public static void nativeOnQueryedIapList(List<PurchasePriceInfo> list) {
    	// One try wraps the whole loop. A JSONException stops the loop, and the array keeps only
    	// the entries completed before it, because each object is appended only after all its puts
    	// succeed.
    	JSONArray jsonArray = new JSONArray();
    	try
    	{
    		for (PurchasePriceInfo e : list) {
    			JSONObject json = new JSONObject();   			
    			json.put("ProductId", e.ProductId);
    			json.put("DisplayPrice", e.DisplayPrice);
    			json.put("CurrencyCode", e.CurrencyCode);
   			
    			// The "subs" object is present only for subscriptions.
    			if(e.IsSubscription) {
    				// The five subscription fields go under a nested "subs" key of the product's
    				// object.
    				JSONObject subsJson = new JSONObject();
    				subsJson.put("FreeTrialPeriod", e.FreeTrialPeriod);
    				subsJson.put("SubscriptionPeriod", e.SubscriptionPeriod);
    				subsJson.put("IntroductoryPrice", e.IntroductoryPrice);
    				subsJson.put("IntroductoryPricePeriod", e.IntroductoryPricePeriod);
    				subsJson.put("IntroductoryPriceCycles", e.IntroductoryPriceCycles);	
    				json.put("subs", subsJson);	
    			}
    			jsonArray.put(json);
    		}
    	}catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
    	// Sent even after an exception, so Unity may receive a partial array.
    	String jsonStr = jsonArray.toString();
    
    	debugLog("nativeOnQueryedIapList" + " json = "+jsonStr);
    	debugLog("nativeOnQueryedIapList" + " objName = "+unityDisplayObjectName);
    	debugLog("nativeOnQueryedIapList" + " methodName = "+unityOnQueryedIapListMethodName);
    	UnityPlayer.UnitySendMessage(unityDisplayObjectName, unityOnQueryedIapListMethodName, jsonStr);
    }
    
    //内购成功 谷歌渠道
    public static void nativeCallPaySuccess(String OrderId, String PurchaseTime, String ProductId, String DevelopPayload, String SignData, String Signature,boolean isSubs,boolean autoRenewing) {
    	JSONObject json = new JSONObject();
    	try
    	{
    		// The success path labelled Google adds PayWay 0. autoRenewing is written only when
    		// isSubs is true.
    		json.put("PayChannel", 1);
    		json.put("PayWay", 0);
    		json.put("OrderId", OrderId);
    		json.put("PurchaseTime", PurchaseTime);
    		json.put("ProductId", ProductId);
    		json.put("DevelopPayload", DevelopPayload);
    		json.put("SignData", SignData);
    		json.put("Signature", Signature);
    		json.put("isSubs",isSubs);
    		if(isSubs)
    			json.put("autoRenewing",autoRenewing);
    	}catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
    	debugLog("nativeCallPaySuccess" + " json = "+json.toString());
    	UnityPlayer.UnitySendMessage(unityDisplayObjectName, unityCallPaySuccessMethodName, json.toString());
    }
    
    //内购出错失败
    public static void nativeCallPayFailed(int failedType, String failedMsg) {
    	JSONObject json = new JSONObject();
    	try
    	{
    		json.put("PayChannel", 1);
    		json.put("failedType", failedType);
    		json.put("failedMsg", failedMsg);
    	}catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
    	debugLog("nativeCallPayFailed" + " json = "+json.toString());
    	UnityPlayer.UnitySendMessage(unityDisplayObjectName, unityCallPayFailedMethodName, json.toString());
    }
    
    public static void debugLog(String debugInfo) {
    	if (Debug) {
    		Log.w(Debug_Tag, debugInfo);
    	}
    }
    
    public void queryPurchaseOrder(String strProductId) {
    	
    }
    
    public void consumeCallback(String strJsonInfo,int iResult){
    	
    }
    
    public void Purchase(String ProductId, String DevelopPayload) {
    	
	}
    
    public void DoQueryPurchaseOrder(){
    	
    }
    
  //内购成功 amazon渠道
    public static void nativeCallPaySuccessAmazon(String OrderId, String PurchaseTime, String ProductId, String ProductType, String AmazonUserId) {
    	// Goes to the same Unity method as the other success paths, so PayChannel 3 is what marks
    	// this one.
    	JSONObject json = new JSONObject();
    	try
    	{
    		json.put("PayChannel", 3);
    		json.put("OrderId", OrderId);
    		json.put("PurchaseTime", PurchaseTime);
    		json.put("ProductId", ProductId);
    		json.put("ProductType", ProductType);
    		json.put("AmazonUserId", AmazonUserId);
    	}catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
    	debugLog("nativeCallPaySuccessAmazon" + " json = "+json.toString());
    	UnityPlayer.UnitySendMessage(unityDisplayObjectName, unityCallPaySuccessMethodName, json.toString());
    }
    
  //内购成功 samsung渠道
    public static void nativeCallPaySuccessSamsung(String PurchaseID, String OrderId, String ProductId) {
    	JSONObject json = new JSONObject();
    	try
    	{
    		// The PurchaseID argument is written under the key "PurchaseId".
    		json.put("PayChannel", 4);
    		json.put("OrderId", OrderId);
    		json.put("ProductId", ProductId);
    		json.put("PurchaseId", PurchaseID);
    	}catch(JSONException e)
    	{
    		e.printStackTrace();
    	}
    	debugLog("nativeCallPaySuccessSamsung" + " json = "+json.toString());
    	UnityPlayer.UnitySendMessage(unityDisplayObjectName, unityCallPaySuccessMethodName, json.toString());
    }
}
