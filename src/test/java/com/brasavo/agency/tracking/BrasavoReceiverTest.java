/*
 * Checks conversion tracking end to end. Before each test, a local TrackingServer is started, its
 * address goes into the brasavo.tracker system property, and the MotleyBlocks activity is built
 * under Robolectric. Each test calls the conversion methods and reads the raw query string of each
 * request the server receives. Requests arrive from another thread, so nextQuery blocks on the
 * server's queue instead of reading it at once. The server is stopped after every test, so the
 * next test gets a fresh port and an empty queue.
 */
package com.brasavo.agency.tracking;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.brasavo.server.TrackingServer;
import com.quanenia.motleyblocksplay.MotleyBlocks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BrasavoReceiverTest {
	private TrackingServer server;
	private MotleyBlocks activity;

	@Before
	public void launch() throws Exception {
		server = new TrackingServer();
		// Each test's server has its own port, so the property is overwritten before every
		// activity is built.
		System.setProperty("brasavo.tracker", server.address());
		activity = Robolectric.buildActivity(MotleyBlocks.class).setup().get();
	}

	@After
	public void stop() {
		server.stop();
	}

	/** The query of the next request that reaches the tracking server; requests go out on their own thread. */
	private String nextQuery() throws InterruptedException {
		String query = server.queries.poll(10, TimeUnit.SECONDS);
		assertNotNull("no request reached the tracking server", query);
		return query;
	}

	private void assertSends(String query, String... parts) {
		for (String part : parts) {
			// Padding both sides with & matches whole parameters only: "&ref=&" is found in
			// "&goal=1&ref=&", but not in "&ref=abc&". Likewise "goal=1" does not match inside
			// "goal=10".
			assertTrue(query + " lacks " + part, ("&" + query + "&").contains("&" + part + "&"));
		}
	}

	@Test
	public void conversionsSendTheirGoalAndValues() throws InterruptedException {
		MotleyBlocks.LaunchBrasavoConversion();
		// "ref=" expects an empty referrer, since no install-referrer broadcast has been sent yet.
		assertSends(nextQuery(), "ver=1.7", "appid=YOUR_BRASAVO_APP_ID", "goal=1", "ref=");
		MotleyBlocks.SendPurchaseValue(4.99f);
		assertSends(nextQuery(), "goal=5", "num1=4.99");
		MotleyBlocks.SendTimeSpent(120f);
		assertSends(nextQuery(), "goal=6", "num1=120.0");
		MotleyBlocks.SendVirality("invite", "post value", "like");
		// Expected values are in URL-encoded form: the space in "post value" is sent as "+".
		assertSends(nextQuery(), "goal=7", "alpha1=invite", "alpha2=post+value", "alpha3=like");
		BrasavoReceiver.brasavoTracking("2", activity, "app2");
		// The app id passed to brasavoTracking is expected in place of the default one.
		assertSends(nextQuery(), "goal=2", "appid=app2");
	}

	@Test
	public void firstLaunchIsSentUntilAnswered() throws InterruptedException {
		MotleyBlocks.FirstLaunchBrasavoConversion();
		assertSends(nextQuery(), "goal=9");
		// Waits up to ten seconds for the receiver's "FIRST_APP_LAUNCH Flagged" log line. Only
		// after that should a second first-launch call send nothing.
		long end = System.currentTimeMillis() + 10000;
		while (ShadowLog.getLogsForTag("BrasavoReceiver").stream().noneMatch(item -> item.msg.equals("FIRST_APP_LAUNCH Flagged"))) {
			assertTrue("first launch not flagged", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		MotleyBlocks.FirstLaunchBrasavoConversion();
		// A one-second poll that returns null is how the test shows that no second goal=9 request
		// went out.
		assertNull(server.queries.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void referrerResendsAFirstLaunchSentWithoutOne() throws InterruptedException {
		MotleyBlocks.FirstLaunchBrasavoConversion();
		assertSends(nextQuery(), "goal=9", "ref=");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ads"));
		// Idling the main looper delivers the broadcast. The first launch is then expected again,
		// with "utm_source=ads" encoded as "utm_source%3Dads".
		shadowOf(Looper.getMainLooper()).idle();
		assertSends(nextQuery(), "goal=9", "appid=YOUR_BRASAVO_APP_ID", "ref=utm_source%3Dads");
	}
}
