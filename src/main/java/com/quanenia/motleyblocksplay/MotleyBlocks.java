/*
 * An activity built on the Unity player that gives the game ad, analytics, preference and device
 * helpers. onCreate starts a Flurry session, registers for push messages, stores itself in the
 * static instance that InstanceMB returns, and pauses other music. Banner and interstitial methods
 * post their view work to the UI thread. The banner layout is inflated once and after that only
 * shown or hidden, while forceCloseAd lets HideFullScreen cancel an interstitial that AdFullScreen
 * has queued but not yet built. The static helpers pass UnityPlayer.currentActivity to Flurry and
 * the conversion tracker, so an activity must exist when they are called.
 */
package com.quanenia.motleyblocksplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import com.brasavo.adsdk.AdManager;
import com.brasavo.adsdk.BrasavoAdPlaceholder;
import com.brasavo.adsdk.BrasavoInterstitial;
import com.brasavo.agency.tracking.BrasavoReceiver;
import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;

public class MotleyBlocks extends UnityPlayerActivity {

	/**
	 * Set in onCreate and null before that; InstanceMB returns it unchanged.
	 */
	public static MotleyBlocks instance;
	private AdManager am = null;
	private BrasavoAdPlaceholder aph = null;
	private LinearLayout ll = null;
	private FlurryAgent fa = null;
	/**
	 * Written on the calling thread and read inside the posted runnable, so a HideFullScreen call
	 * that lands before that runnable runs stops the interstitial from being created.
	 */
	private boolean forceCloseAd = false;
	
	private Activity context;
	private BrasavoInterstitial brasavoInterstitial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Activity objActivity = UnityPlayer.currentActivity;
		FlurryAgent.onStartSession(objActivity, "YOUR_FLURRY_API_KEY");
		FlurryAgent.initializeAds(objActivity);
		instance = this;
		// register with Google C2DM for push messages
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		// The broadcast PendingIntent identifies this app to the registration service.
		registrationIntent.putExtra("app",
				PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
		startService(registrationIntent);
		
		// Sends the pause command broadcast only when music is already playing.
		stopMusicPlayer();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void AdBanners(final String adSpace) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The layout is inflated and attached on the first call only; later calls reuse it
				// and its placeholder, and each call builds a new AdManager for the given ad
				// space.
				if (ll == null) {
					ll = (LinearLayout) getLayoutInflater().inflate(R.layout.main, null);
					aph = ll.findViewById(R.id.placeholder);
					addContentView(ll, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				}
				am = new AdManager(MotleyBlocks.this, adSpace);
				am.showBanner(aph);
				ll.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Sets the banner to GONE instead of removing it, so the next AdBanners call only has to make
	 * it visible again.
	 */
	public void RemoveBanners() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (ll != null) {
					ll.setVisibility(View.GONE);
				}
			}
		});
	}
	
	public void HideFullScreen(){
		forceCloseAd = true;
		runOnUiThread(new Runnable() {
			public void run() {
				if (brasavoInterstitial != null) {
					brasavoInterstitial.close();
				}
			}
		});
	}
	
	/**
	 * Posts to the UI thread of ctxt and keeps ctxt in context for the interstitial. Resetting
	 * forceCloseAd here means only a HideFullScreen that comes after this call cancels the show.
	 */
	public void AdFullScreen(Activity ctxt, final String adSpace) {
		context = ctxt;
		forceCloseAd = false;
		ctxt.runOnUiThread(new Runnable() {
			public void run() {
				if (!forceCloseAd) {
					brasavoInterstitial = new BrasavoInterstitial(context, adSpace);
					brasavoInterstitial.show();
				}
			}
		});
	}

    public void SaveAdsFreeData(String i_Key, String i_Data)
    {
        
    	// GetAdsFreeData reads this same "AdsFree" file; commit writes it synchronously.
    	SharedPreferences sharedpreferences = this.getSharedPreferences("AdsFree", Activity.MODE_PRIVATE);

    	SharedPreferences.Editor editor = sharedpreferences.edit();

    	editor.putString(i_Key, i_Data);

    	editor.commit();
    }

    /**
     * Reads the "AdsFree" preferences of the installed package named by bundle. Returns "" when
     * the key is absent, and also when the package is not found, which is logged.
     */
    public String GetAdsFreeData(String bundle, String i_Key)
    {
    	String l_strRet = "";
    	try 
    	{
            SharedPreferences prefs = createPackageContext(bundle, Context.CONTEXT_IGNORE_SECURITY).getSharedPreferences("AdsFree", Context.MODE_PRIVATE);
            l_strRet = prefs.getString(i_Key, "");
        } 
    	catch (PackageManager.NameNotFoundException e) 
        {
            Log.e("AdsFree", e.toString());
        }
		return l_strRet;
    } 

	 public void stopMusicPlayer() {
		 AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		 if(mAudioManager.isMusicActive()) {
			 Intent i = new Intent("com.android.music.musicservicecommand"); 
			 i.putExtra("command", "pause"); 
			 sendBroadcast(i); 
		 }
	 }
	  
	 public static MotleyBlocks InstanceMB(){
			return instance;
	    }
	 
	 public static boolean isTablet() {
		    Display display = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();
		    DisplayMetrics metrics = new DisplayMetrics();
		    display.getMetrics(metrics);
		    // Dividing pixels by densityDpi gives inches. For example, 1200x1920 at 320 dpi is
		    // 3.75 by 6.0 inches, a diagonal of about 7.08, so it counts as a tablet.
		    float widthInches = (float) metrics.widthPixels / metrics.densityDpi;
		    float heightInches = (float) metrics.heightPixels / metrics.densityDpi;
		    double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
		    if (diagonalInches >= 6.0) {
		        return true;
		    } else {
		        return false;
		    }
		}
	 
	//Flurry
	public static void setUserIdFlurry(String _id){
		FlurryAgent.setUserId(_id);
	}
	public static void sendSimpleEventFlurry(String event){
		FlurryAgent.logEvent(event);
	}
	/**
	 * Each map entry is sent as a parameter of the event.
	 */
	public static void logEventFlurry(String event, HashMap hashMap){
		FlurryAgent.logEvent(event, hashMap);
	}
	
	public static void endSessionFlurry(){
		FlurryAgent.onEndSession(UnityPlayer.currentActivity);
	}
	
	public static void startSessionFlurry(){
		// Uses the same key as the session started in onCreate.
		FlurryAgent.onStartSession(UnityPlayer.currentActivity, "YOUR_FLURRY_API_KEY");
	}
	
	//Brasavo conversion tracking
	public static void FirstLaunchBrasavoConversion(){
		Log.d("ACTTTTTTTTTTT", "FIRST LAUNCH ACT");	
		BrasavoReceiver.brasavoTracking(BrasavoReceiver.Goal.FIRST_LAUNCH, UnityPlayer.currentActivity, "YOUR_BRASAVO_APP_ID");
	}
	
	public static void LaunchBrasavoConversion(){
		Log.d("ACTTTTTTTTTTT", "LAUNCH ACT");	
		BrasavoReceiver.brasavoTracking(BrasavoReceiver.Goal.LAUNCH, UnityPlayer.currentActivity, "YOUR_BRASAVO_APP_ID");
	}
	
	/**
	 * Sends the value as custom goal 0; SendTimeSpent and SendVirality use goals 1 and 2.
	 */
	public static void SendPurchaseValue(float pv){
		Log.d("ACTTTTTTTTTTT", "sendpurchasevalue");	
		BrasavoReceiver.brasavoTracking(BrasavoReceiver.Goal.CUSTOM0, UnityPlayer.currentActivity, "YOUR_BRASAVO_APP_ID", pv);
	}
	
	public static void SendTimeSpent(float ts){
		Log.d("ACTTTTTTTTTTT", "sendtimespent");	
		BrasavoReceiver.brasavoTracking(BrasavoReceiver.Goal.CUSTOM1, UnityPlayer.currentActivity, "YOUR_BRASAVO_APP_ID", ts);
	}
	public static void SendVirality(String invite, String postValue, String interaction){
		Log.d("ACTTTTTTTTTTT", "sendvirality");	
		BrasavoReceiver.brasavoTracking(BrasavoReceiver.Goal.CUSTOM2, UnityPlayer.currentActivity, "YOUR_BRASAVO_APP_ID", invite,postValue,interaction);
	}

}
