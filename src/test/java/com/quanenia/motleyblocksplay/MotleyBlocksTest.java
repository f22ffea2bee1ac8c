/*
 * Checks what MotleyBlocks does apart from conversion tracking: C2DM registration and the Flurry
 * start on launch, pausing music, the ads-free store, tablet detection, analytics calls, and
 * banner and interstitial ads. Flurry calls are checked through the stub FlurryAgent's log lines,
 * which are read back from ShadowLog and compared as a list in call order. Ad calls go through
 * fromGame, which runs them on a separate thread and then drains the main looper, so UI work they
 * post is done before the assertions. The activity is rebuilt before every test, and InstanceMB is
 * expected to return it.
 */
package com.quanenia.motleyblocksplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavo.adsdk.BrasavoAdPlaceholder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MotleyBlocksTest {
	private MotleyBlocks activity;

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MotleyBlocks.class).setup().get();
	}

	/**
	 * Returns messages only, in log order. Comparisons therefore rely on the stub's exact text,
	 * such as "logEvent win {level=3}".
	 */
	private List<String> flurryCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** Runs a call as the game does, from its own thread, then lets the UI thread do its part. */
	static void fromGame(Runnable call) throws InterruptedException {
		Thread game = new Thread(call);
		game.start();
		// join must come before idle. Otherwise the looper could be drained before the call has
		// posted its UI work, and the assertions would see the old state.
		game.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchRegistersWithC2dmAndStartsFlurry() {
		assertEquals(activity, MotleyBlocks.InstanceMB());
		Intent registration = shadowOf(activity).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", registration.getAction());
		assertTrue(registration.getParcelableExtra("app") instanceof PendingIntent);
		assertEquals("YOUR_C2DM_SENDER_ID", registration.getStringExtra("sender"));
		// Exactly these two Flurry calls are expected during launch, with the session start and
		// its API key first.
		assertEquals(Arrays.asList("onStartSession " + activity + " YOUR_FLURRY_API_KEY",
				"initializeAds " + activity), flurryCalls());
	}

	@Test
	public void musicIsPausedOnlyWhilePlaying() {
		// Launch alone, with no music playing, must send no pause broadcast.
		assertTrue(shadowOf(activity).getBroadcastIntents().isEmpty());
		shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		activity.stopMusicPlayer();
		List<Intent> sent = shadowOf(activity).getBroadcastIntents();
		assertEquals(1, sent.size());
		assertEquals("com.android.music.musicservicecommand", sent.get(0).getAction());
		assertEquals("pause", sent.get(0).getStringExtra("command"));
	}

	@Test
	public void adsFreeDataIsReadBackAndEmptyForAMissingPackage() {
		activity.SaveAdsFreeData("noAds", "yes");
		assertEquals("yes", activity.GetAdsFreeData(activity.getPackageName(), "noAds"));
		// A package that cannot be found gives "" rather than a value from another package.
		assertEquals("", activity.GetAdsFreeData("com.example.notinstalled", "noAds"));
	}

	@Test
	public void phoneScreenIsNoTablet() {
		// Robolectric's default qualifiers describe a phone-sized screen.
		assertFalse(MotleyBlocks.isTablet());
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-mdpi")
	public void tenInchScreenIsATablet() {
		assertTrue(MotleyBlocks.isTablet());
	}

	@Test
	public void analyticsReachFlurry() {
		// Clears the Flurry calls made during launch, so only the calls below are compared.
		ShadowLog.clear();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("level", "3");
		MotleyBlocks.setUserIdFlurry("player1");
		MotleyBlocks.sendSimpleEventFlurry("start");
		MotleyBlocks.logEventFlurry("win", params);
		MotleyBlocks.endSessionFlurry();
		MotleyBlocks.startSessionFlurry();
		assertEquals(Arrays.asList("setUserId player1", "logEvent start", "logEvent win {level=3}",
				"onEndSession " + activity, "onStartSession " + activity + " YOUR_FLURRY_API_KEY"), flurryCalls());
	}

	@Test
	public void bannerShowsInItsPlaceholderUntilRemoved() throws InterruptedException {
		fromGame(() -> activity.AdBanners("menu_banner"));
		BrasavoAdPlaceholder placeholder = activity.findViewById(R.id.placeholder);
		assertTrue(placeholder.isShown());
		assertEquals("Ad: menu_banner", ((TextView) placeholder.getChildAt(0)).getText().toString());
		fromGame(() -> activity.RemoveBanners());
		// The same placeholder view is hidden by RemoveBanners. The next AdBanners shows it again,
		// holding the new ad space's banner.
		assertFalse(placeholder.isShown());
		fromGame(() -> activity.AdBanners("level_banner"));
		assertTrue(placeholder.isShown());
		assertEquals("Ad: level_banner", ((TextView) placeholder.getChildAt(0)).getText().toString());
	}

	@Test
	public void interstitialShowsUntilHiddenAndOneOnItsWayDoesNot() throws InterruptedException {
		fromGame(() -> activity.AdFullScreen(activity, "level_end"));
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		ViewGroup content = ad.findViewById(android.R.id.content);
		assertEquals("Ad: level_end", ((TextView) content.getChildAt(0)).getText().toString());
		fromGame(() -> activity.HideFullScreen());
		assertFalse(ad.isShowing());
		// Showing and hiding happen in one game-thread call, before the UI thread runs. No new
		// dialog should appear, so the latest dialog is still the first one.
		fromGame(() -> {
			activity.AdFullScreen(activity, "pause_menu");
			activity.HideFullScreen();
		});
		assertEquals(ad, ShadowDialog.getLatestDialog());
	}
}
