/*
 * Drives the social-network bridge the way native code does: it calls
 * GluGServeCallback.socialNetworkEvent with network 1 and a command code, then checks what came
 * back to native. Replies are read from log lines under the tag "GameNative", so each check first
 * runs the main looper and then clears the log. The tests set the Facebook class's static friends,
 * posts, localName and nextOutcome fields to decide each reply, and startGame resets them before
 * every test.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.nordanix.android.magnet.ActivityWithIntentsUPA;
import com.nordanix.android.magnet.GluUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** Facebook as the game's native code drives it through GluGServeCallback.socialNetworkEvent. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * The last of the three replies that a successful login or user-info call produces.
	 */
	private static final String LOGGED_IN = "(1, 4, 1, null, null)";

	@Before
	public void startGame() {
		Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup();
		GluFBConnect.instance = null;
		Facebook.friends.clear();
		Facebook.posts.clear();
		Facebook.nextOutcome = null;
		fb(7, "app-1");
		ShadowLog.clear();
	}

	/**
	 * Passes text as a char array, as the native side does, with null kept as null; the int
	 * returned is the call's direct answer, which the tests read for command 23.
	 */
	private static int fb(int code, String text) {
		return GluGServeCallback.socialNetworkEvent(1, code, 0, null, text == null ? null : text.toCharArray());
	}

	/** What reached the native side, once the main looper has run. */
	static List<String> toNative() {
		ShadowLooper.idleMainLooper();
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameNative"))
			calls.add(item.msg.replace("javaToNativeSocialNetwork", ""));
		ShadowLog.clear();
		return calls;
	}

	private static List<String> waitForNative() throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, idling the looper each time, then
		// returns whatever arrived, which may be empty and fail the assertion.
		for (int i = 0; i < 100 && ShadowLog.getLogsForTag("GameNative").isEmpty(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return toNative();
	}

	private static void login() {
		fb(1, null);
		assertEquals(Arrays.asList("(1, 6, 0, 100, null)", "(1, 8, 0, null, [Local Player])", LOGGED_IN), toNative());
	}

	@Test
	public void loginReportsThePlayerAndOpensTheSession() {
		// Command 23 answers directly, with 0 before login and 1 after, and the tests use it to
		// check whether a session is open.
		assertEquals(0, fb(23, null));
		login();
		assertEquals(1, fb(23, null));
	}

	@Test
	public void failedLoginsReportWhy() {
		// Each failure kind gives its own third value (cancel 2, error 5, facebookError 3), and
		// none of them opens a session.
		Facebook.nextOutcome = "cancel";
		fb(1, null);
		assertEquals(Arrays.asList("(1, 4, 2, null, null)"), toNative());
		Facebook.nextOutcome = "error";
		fb(1, null);
		assertEquals(Arrays.asList("(1, 4, 5, null, null)"), toNative());
		Facebook.nextOutcome = "facebookError";
		fb(1, null);
		assertEquals(Arrays.asList("(1, 4, 3, null, null)"), toNative());
		assertEquals(0, fb(23, null));
	}

	@Test
	public void userInfoReportsThePlayerAgain() {
		login();
		Facebook.localName = "Renamed";
		fb(3, null);
		assertEquals(Arrays.asList("(1, 6, 0, 100, null)", "(1, 8, 0, null, [Renamed])", LOGGED_IN), toNative());
		Facebook.localName = "Local Player";
		// A user-info error reports 3 where a login error with the same outcome reports 5; the
		// login that follows shows the failure left no lasting state.
		Facebook.nextOutcome = "error";
		fb(3, null);
		assertEquals(Arrays.asList("(1, 4, 3, null, null)"), toNative());
		login();
	}

	@Test
	public void logoutClosesTheSession() throws Exception {
		login();
		fb(2, null);
		// After the logout reply, command 23 drops back to 0.
		assertEquals(Arrays.asList("(1, 12, 1, null, null)"), waitForNative());
		assertEquals(0, fb(23, null));
	}

	@Test
	public void friendsArriveSortedByNameAndNameByUid() {
		Facebook.friends.put("3", "carol");
		Facebook.friends.put("1", "Bob");
		Facebook.friends.put("2", "alice");
		login();
		fb(6, null);
		// Friends are sorted by name ignoring case (alice, Bob, carol), each uid is followed by
		// its name, and the third value matches the friend count here and in the next test.
		assertEquals(Arrays.asList("(1, 9, 3, null, [2, alice, 1, Bob, 3, carol])"), toNative());
		fb(20, "1");
		fb(20, "9");
		// Command 20 looks up a name by uid in the last friends list; an unknown uid gives the
		// same event with a null string.
		assertEquals(Arrays.asList("(1, 10, 0, Bob, null)", "(1, 10, 0, null, null)"), toNative());
	}

	@Test
	public void onlyOneFriendsRequestRunsAtATime() {
		Facebook.friends.put("1", "Bob");
		login();
		fb(6, null);
		// The second request, sent while the first is still pending, gets no reply of its own.
		fb(6, null);
		assertEquals(Arrays.asList("(1, 9, 1, null, [1, Bob])"), toNative());
		Facebook.nextOutcome = "error";
		fb(6, null);
		// A failed request reports 0 with no list and does not block the next request.
		assertEquals(Arrays.asList("(1, 9, 0, null, null)"), toNative());
		fb(6, null);
		assertEquals(Arrays.asList("(1, 9, 1, null, [1, Bob])"), toNative());
	}

	@Test
	public void plainFeedAndInviteArePosted() {
		login();
		fb(4, "Hello");
		// "~" splits the invite text from the uid, so "Join me~42" posts message "Join me" to uid
		// "42".
		fb(5, "Join me~42");
		toNative();
		assertEquals("Hello", Facebook.posts.get(0).getString("message"));
		assertEquals("Join me", Facebook.posts.get(1).getString("message"));
		assertEquals("42", Facebook.posts.get(1).getString("uid"));
	}

	@Test
	public void queuedFeedIsPostedFromTheQueuedFields() {
		login();
		fb(24, "Caption");
		fb(14, "Beat this");
		fb(15, "42");
		fb(16, "http://game/link");
		fb(18, "http://game/pic.png");
		// Commands 24, 14, 15, 16 and 18 only queue fields; command 13 posts them all at once as a
		// stream.publish with the caption, description, target, link and picture checked below.
		fb(13, null);
		assertEquals(Arrays.asList("(1, 5, 1, null, null)"), toNative());
		Bundle post = Facebook.posts.get(0);
		assertEquals("stream.publish", post.getString("action"));
		assertEquals("42", post.getString("target_id"));
		assertEquals("http://game/link", post.getString("link"));
		assertEquals("http://game/pic.png", post.getString("picture"));
		assertEquals("Caption", post.getString("caption"));
		assertEquals("Beat this", post.getString("description"));
		Facebook.nextOutcome = "cancel";
		fb(13, null);
		assertEquals(Arrays.asList("(1, 5, 2, null, null)"), toNative());
	}

	@Test
	public void queuedFriendPostLinksTheGame() throws Exception {
		login();
		fb(14, "Come play");
		fb(15, "42");
		// With an empty link, both the action link and the first media item point at the store
		// page URL built below.
		fb(16, "");
		fb(17, "Play");
		fb(19, null);
		assertEquals(Arrays.asList("(1, 5, 1, null, null)"), toNative());
		Bundle post = Facebook.posts.get(0);
		assertEquals("Come play", post.getString("message"));
		assertEquals("42", post.getString("target_id"));
		String market = "https://market.android.com/details?id=com.nordanix.gunbros2";
		JSONObject link = new JSONObject(post.getString("action_links"));
		assertEquals("Play", link.getString("text"));
		assertEquals(market, link.getString("href"));
		JSONObject media = new JSONObject(post.getString("attachment")).getJSONArray("media").getJSONObject(0);
		assertEquals(market, media.getString("href"));
		Facebook.nextOutcome = "error";
		fb(14, "Again");
		fb(15, "42");
		fb(19, null);
		// A failing friend post reports 3 in the third place, where a cancelled feed post reported
		// 2.
		assertEquals(Arrays.asList("(1, 5, 3, null, null)"), toNative());
	}

	@Test
	public void friendPicturesAreFetchedOnlyWhenOlderThanTwentyDays() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		final List<String> asked = new ArrayList<String>();
		// Port 0 picks a free port, and http.proxyHost sends the plain-HTTP picture request to
		// this server, which records the URL and always answers with the 2x2 PNG.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		proxy.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + proxy.getAddress().getPort());
		try {
			String dir = GluUtil.getFacebookSaveDirectory();
			ShadowSystemClock.advanceBy(Duration.ofDays(30));
			long day = 24 * 60 * 60 * 1000L, now = ShadowSystem.currentTimeMillis();
			File fresh = new File(dir + "7.png"), stale = new File(dir + "8.png");
			fresh.createNewFile();
			// Ages of 19 and 21 days fall on either side of the twenty-day limit, so only 8.png
			// should be fetched.
			fresh.setLastModified(now - 19 * day);
			stale.createNewFile();
			stale.setLastModified(now - 21 * day);
			fb(21, "large");
			fb(8, "7");
			// Both replies are identical, so which file was refreshed is read from the server's
			// record and from the timestamps below.
			assertEquals(Arrays.asList("(1, 11, 0, null, null)"), waitForNative());
			fb(8, "8");
			assertEquals(Arrays.asList("(1, 11, 0, null, null)"), waitForNative());
			assertEquals(Arrays.asList("http://graph.facebook.com/8/picture?type=large"), asked);
			assertEquals(now - 19 * day, fresh.lastModified(), 1000);
			assertTrue(stale.lastModified() > now - day);
			// The size set by command 21 appears only in the URL; the picture is saved under the
			// plain uid name, not uid_size.
			assertFalse(new File(dir + "8_large.png").exists());
		} finally {
			// Proxy properties apply to the whole JVM, so they are cleared even when an assertion
			// fails.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
			proxy.stop(0);
		}
	}
}
