/*
 * Calls the public surface of MotleyBlocks once, in order, and prints what happens instead of
 * asserting it. ShadowLog is also streamed to System.out, so the printed output is the whole
 * record. Setup matches the tests: a local TrackingServer whose address goes into brasavo.tracker
 * before the activity is built. Calls the game makes off the UI thread go through
 * MotleyBlocksTest.fromGame. Each tracking call is followed by server.queries.take(), which waits
 * with no timeout, so a request that never arrives hangs the run instead of failing it.
 */
package com.quanenia.motleyblocksplay;

import static com.quanenia.motleyblocksplay.MotleyBlocksTest.fromGame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brasavo.agency.tracking.BrasavoReceiver;
import com.brasavo.server.TrackingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

/** The README's start: launches MotleyBlocks as Android does, then calls it as the game's scripts do. */
@RunWith(RobolectricTestRunner.class)
public class MotleyBlocksExample {
	@Test
	public void run() throws Exception {
		// With this, the Flurry stub's log lines and the receiver's log lines appear in the
		// printed output.
		ShadowLog.stream = System.out;
		TrackingServer server = new TrackingServer();
		System.setProperty("brasavo.tracker", server.address());

		final MotleyBlocks game = Robolectric.buildActivity(MotleyBlocks.class).setup().get();
		System.out.println("InstanceMB() is the activity: " + (MotleyBlocks.InstanceMB() == game));
		// The first started service is the C2DM registration that MotleyBlocksTest asserts on
		// launch.
		System.out.println("C2DM: " + shadowOf(game).getNextStartedService());
		game.stopMusicPlayer();
		System.out.println("isTablet(): " + MotleyBlocks.isTablet());

		game.SaveAdsFreeData("adsFree", "true");
		System.out.println("GetAdsFreeData(own): " + game.GetAdsFreeData(game.getPackageName(), "adsFree"));
		// For a package that is not installed the tests expect an empty string. The quotes keep
		// that empty value visible in the output.
		System.out.println("GetAdsFreeData(not installed): \"" + game.GetAdsFreeData("com.example.none", "adsFree") + "\"");

		fromGame(() -> game.AdBanners("main_menu"));
		System.out.println("banner shown: " + game.findViewById(R.id.layout).isShown());
		fromGame(() -> game.RemoveBanners());
		System.out.println("banner shown after RemoveBanners: " + game.findViewById(R.id.layout).isShown());
		fromGame(() -> game.AdFullScreen(game, "level_end"));
		// getLatestDialog is the interstitial that AdFullScreen opened. After HideFullScreen, the
		// same dialog is printed as no longer showing.
		System.out.println("interstitial showing: " + ShadowDialog.getLatestDialog().isShowing());
		fromGame(() -> game.HideFullScreen());
		System.out.println("interstitial showing after HideFullScreen: " + ShadowDialog.getLatestDialog().isShowing());

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("level", "3");
		MotleyBlocks.setUserIdFlurry("player1");
		MotleyBlocks.sendSimpleEventFlurry("game_start");
		MotleyBlocks.logEventFlurry("level_won", params);
		MotleyBlocks.endSessionFlurry();
		MotleyBlocks.startSessionFlurry();

		MotleyBlocks.FirstLaunchBrasavoConversion();
		server.queries.take();
		MotleyBlocks.LaunchBrasavoConversion();
		server.queries.take();
		MotleyBlocks.SendPurchaseValue(4.99f);
		server.queries.take();
		MotleyBlocks.SendTimeSpent(95.5f);
		server.queries.take();
		MotleyBlocks.SendVirality("invite", "post", "share");
		server.queries.take();
		BrasavoReceiver.brasavoTracking("2", game, "YOUR_BRASAVO_APP_ID");
		server.queries.take();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=example"));
		// Delivers the referrer broadcast. The take below waits for the first-launch request sent
		// again with that referrer.
		shadowOf(Looper.getMainLooper()).idle();
		server.queries.take();
		// Reached only if every take above returned, so a missing request leaves the server
		// running.
		server.stop();
	}
}
