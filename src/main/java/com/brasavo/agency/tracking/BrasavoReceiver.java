/*
 * Records an install referrer delivered by broadcast and sends goal-tracking requests as HTTP GETs
 * built from the app id, device identifiers, the stored referrer and extra values. onReceive saves
 * the referrer in a private preferences file. If a first-launch goal was already sent without a
 * referrer, it resends that goal with force set. The public brasavoTracking overloads start a
 * thread that runs _brasavoTracking, which stores the app id, decides whether a first-launch
 * request is still needed and records success on a 200 reply. Both paths touch the preferences
 * under the static dataLocker lock.
 */
package com.brasavo.agency.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BrasavoReceiver extends BroadcastReceiver {

  private static final String PACKAGE = "com.brasavo";
  private static final String FIRST_APP_LAUNCH = "FirstAppLaunch";
  private static final String REFERRER = "brasavoReferrer";
  private static final String APPID = "brasavoAppId";
  private static final String SENT_FIRSTLAUNCH_WO_REFERRER = "woReferrer";
  private static final String TAG = "BrasavoReceiver";
  private static final String VER = "1.7";
  /**
   * Guards each read-modify-write of the preferences file so the receiver and the tracking threads
   * do not interleave.
   */
  private static final Object dataLocker = new Object();

  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      Bundle extras = intent.getExtras();
      if (extras != null) {
        // Touching the extras forces the bundle to unpack, so unreadable contents throw here, are
        // caught below, and the broadcast is ignored.
        extras.containsKey(null);
      }
    } catch (Exception e) {
      Log.d(TAG, e.getMessage());
      return;
    }
    try {
      String appId;
      synchronized (dataLocker) {
        SharedPreferences prefs = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        String referrer = intent.getStringExtra("referrer");

        // Only a non-empty referrer is stored; otherwise the preferences stay unchanged.
        if (null == referrer || referrer.equals("")) {
          Log.d(TAG, "null referrer");
          return;
        }

        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putString(REFERRER, referrer);
        Log.d(TAG, "Referrer received: " + referrer);
        editPrefs.commit();
        // The app id exists only after some tracking call has run, because _brasavoTracking is
        // what stores it.
        appId = prefs.getString(APPID, null);

        if (null == appId || appId.equals("") || appId.equals("null")) {
          return;
        }
        String sentFirstAppLaunchWithoutReferrer = prefs.getString(
            SENT_FIRSTLAUNCH_WO_REFERRER, null);
        // A resend happens only when an unforced first launch stored the "true" marker for a
        // missing referrer; in every other case the referrer is just kept for later requests.
        if (!(null == sentFirstAppLaunchWithoutReferrer
            || sentFirstAppLaunchWithoutReferrer.equals("") || sentFirstAppLaunchWithoutReferrer
            .equals("null"))) {
          // if FIRST_LAUNCH was already sent, we should resend it with the new referrer
          Log.d(TAG, "Resending FIRST_APP_LUANCH for " + appId + " due to referrer received");
        } else {
          return;
        }
      }
      // Runs outside the lock because it only starts a thread; force true skips the already-sent
      // check, and the empty array adds no alpha or num parameters.
      brasavoTracking(Goal.FIRST_LAUNCH, context, appId, true, new Object[0]);
    } catch (Exception e) {
      Log.d(TAG + " exception", e.toString());
    } catch (Throwable e) {
      Log.d(TAG + " throwable", e.toString());
    }
  }


  /**
   * Makes a tracking call to the tracking server for your application.
   * 
   * @param goalID The 1-based number of the goal, as a string
   * @param context The application context
   * @param appID The AppID to pass to the pixel
   */
  @Deprecated
  public static void brasavoTracking(String goalID, Context context, String appID) {
    // Goal numbers are 1-based, so "3" maps to index 2, PURCHASE; a non-numeric string throws
    // NumberFormatException and an out-of-range number throws ArrayIndexOutOfBoundsException.
    int id = Integer.parseInt(goalID);
    brasavoTracking(Goal.values()[id - 1], context, appID);
  }

  private static void _brasavoTracking(Goal goalID, Context context, String appID, boolean force,
      Object... params) {
    boolean doReq = true;
    SharedPreferences prefs;
    SharedPreferences.Editor editPrefs;
    String referrer;
    synchronized (dataLocker) {
      prefs = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
      editPrefs = prefs.edit();
      // Storing the app id here is what later lets onReceive resend a first launch.
      editPrefs.putString(APPID, appID);
      editPrefs.commit();
      referrer = prefs.getString(REFERRER, "");

      try {
        // If encoding fails, the raw referrer is kept.
        referrer = URLEncoder.encode(referrer, "UTF-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }

      /*
       * Special case for FIRST APP LAUNCH
       * If this isn't the first time they have opened the app
       * then no request is sent
       */
      if (goalID.equals(Goal.FIRST_LAUNCH) && !force) {
        editPrefs = prefs.edit();
        // Store that a FIRST_APP_LAUNCH has been sent without a valid referrer
        boolean hasNoReferrer = (null == referrer || referrer.equals("") || referrer.equals("null"));
        if (hasNoReferrer) {
          editPrefs.putString(SENT_FIRSTLAUNCH_WO_REFERRER, Boolean.TRUE.toString());
        } else {
          editPrefs.putString(SENT_FIRSTLAUNCH_WO_REFERRER, null);
        }
        editPrefs.commit();

        String tracking = prefs.getString(FIRST_APP_LAUNCH, null);
        // A stored flag means an earlier first-launch request succeeded, so unforced calls send
        // nothing.
        if (tracking != null)
          doReq = false;
      }
    }
    if (doReq) {
      String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      String deviceID = "";

      try {
        TelephonyManager telephonyManager =
            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any failure here, such as a missing permission or no telephony service, leaves deviceID
        // empty.
        deviceID = telephonyManager.getDeviceId();
      } catch (Exception err) {}

      HttpClient client = new DefaultHttpClient();
      String url = System.getProperty("brasavo.tracker", "https://conversion.tracker.example")
          + "/conversiontrack-server/ctrequest?ver=%s&appid=%s&uid=%s&plat=and&goal=%s&did=%s&ref=%s";
      // The goal is sent as its number, so FIRST_LAUNCH appears as goal=9.
      url = String.format(url, VER, appID, androidID, goalID.value(), deviceID, referrer);

      HttpResponse response = null;

      int numParamCount = 1;
      int alphaParamCount = 1;
      try {
        // Strings and numbers are counted separately, so params ("a", 5, "b") add alpha1=a,
        // num1=5, alpha2=b; other types such as Long are dropped.
        for (Object param : params) {
          if (param instanceof String) {
            url += "&alpha" + alphaParamCount++ + "=" + URLEncoder.encode(param.toString(), "UTF-8");
          } else if (param instanceof Integer || param instanceof Float || param instanceof Double) {
            url += "&num" + Integer.toString(numParamCount++) + "="
                + URLEncoder.encode(param.toString(), "UTF-8");
          }
        }
      } catch (UnsupportedEncodingException e1) {
        e1.printStackTrace();
      }
      HttpGet request = new HttpGet(url);
      try {
        // A failed request leaves response null, so the first-launch flag below stays unset and a
        // later call retries.
        response = client.execute(request);
      } catch (ClientProtocolException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }

      /*
       * Special case for FIRST APP LAUNCH If this is the first time they have
       * opened the app, then remember that they did open the app so we don't
       * send another tracking request the next time they open the app
       */
      if (goalID.equals(Goal.FIRST_LAUNCH)) {
        // Only an HTTP 200 reply marks the first launch as done.
        if (null != response && null != response.getStatusLine()
            && response.getStatusLine().getStatusCode() == 200) {
          editPrefs = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE).edit();
          editPrefs.putString(FIRST_APP_LAUNCH, Boolean.TRUE.toString());
          editPrefs.commit();
          Log.d(TAG, "FIRST_APP_LAUNCH Flagged");
        }
      }
      // A new client is built for each call, and its connections are released here.
      client.getConnectionManager().shutdown();
    }
  }

  /**
   * Makes a tracking call to the tracking server for your application
   * on a background thread.
   * 
   * @param goalID The goal to pass to the pixel
   * @param context The application context
   * @param appID The AppID to pass to the pixel
   * @param params Extra String, Integer, Float or Double values to send along
   */
  public static void brasavoTracking(final Goal goalID, final Context context, final String appID,
      final Object... params) {
    // With force false, a first launch is sent only if no earlier one succeeded.
    brasavoTracking(goalID, context, appID, false, params);
  }
  
  private static void brasavoTracking(final Goal goalID, final Context context, final String appID,
      final boolean force, final Object... params) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        _brasavoTracking(goalID, context, appID, force, params);
      }
    }).start();
    
  }

  /**
   * Each goal carries the number sent as the goal parameter; the deprecated string overload relies
   * on these numbers being declaration order plus one.
   */
  public enum Goal {
    LAUNCH(1), REGISTER(2), PURCHASE(3), LOGIN(4), CUSTOM0(5), CUSTOM1(6), CUSTOM2(7), CUSTOM3(8), FIRST_LAUNCH(
        9);

    private int value;

    public int value() {
      return this.value;
    }

    private Goal(int value) {
      this.value = value;
    }
  }
}
