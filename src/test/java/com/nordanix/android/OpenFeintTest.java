/*
 * Exercises the OpenFeint bridge by sending network-2 events through
 * GluGServeCallback.socialNetworkEvent. It compares, in order, the messages sent to native code as
 * read back by FacebookTest.toNative. Setup resets the static state of GluOpenFeint and of the
 * OpenFeint library classes: user, declined login, friends, best scores and achievements. It then
 * sends the secret (22) and the configuration (7) and clears the log. Each test therefore begins
 * configured, logged out, and with no earlier messages.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.nordanix.android.magnet.ActivityWithIntentsUPA;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.User;
import com.openfeint.api.ui.Dashboard;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** OpenFeint as the game's native code drives it through GluGServeCallback.socialNetworkEvent. */
@RunWith(RobolectricTestRunner.class)
public class OpenFeintTest {
	/**
	 * The three native messages a successful login sends, in arrival order, each printed as
	 * (network, event, data, text, array).
	 */
	private static final List<String> LOGGED_IN = Arrays.asList("(2, 6, 0, 1, null)", "(2, 8, 0, null, [Local Player])", "(2, 4, 1, null, null)");

	@Before
	public void startGame() throws Exception {
		Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup();
		GluOpenFeint.instance = null;
		// isRunning is private and static, so reflection puts it back to false.
		Field running = GluOpenFeint.class.getDeclaredField("isRunning");
		running.setAccessible(true);
		running.set(null, false);
		OpenFeint.currentUser = null;
		OpenFeint.declineLogin = false;
		OpenFeint.friends.clear();
		OpenFeint.bestScores.clear();
		OpenFeint.achievements.clear();
		of(22, 0, "secret");
		// The configuration string is split on "##" into key, id and name, in that order.
		of(7, 0, "key##id##Game");
		// Clearing here leaves only the messages sent after setup for toNative to read.
		ShadowLog.clear();
	}

	/**
	 * Event data travels as an int and text as a char array; the fourth argument is always null
	 * here.
	 */
	private static int of(int event, int data, String text) {
		return GluGServeCallback.socialNetworkEvent(2, event, data, null, text == null ? null : text.toCharArray());
	}

	private static void login() {
		of(1, 0, null);
		assertEquals(LOGGED_IN, FacebookTest.toNative());
	}

	@Test
	public void configureStartsOpenFeint() {
		assertEquals("key", OpenFeint.settings.key);
		assertEquals("id", OpenFeint.settings.id);
		assertEquals("Game", OpenFeint.settings.name);
		assertEquals("secret", OpenFeint.settings.secret);
		assertSame(GluOpenFeint.instance, OpenFeint.delegate);
	}

	@Test
	public void loginReportsThePlayerThenAgainWhenLoggedIn() {
		// Event 23 reports login state: 0 before login, 1 after.
		assertEquals(0, of(23, 0, null));
		login();
		assertEquals(1, of(23, 0, null));
		// A second login request while logged in answers at once with the same three messages, so
		// the log holds exactly 3 entries.
		of(1, 0, null);
		assertEquals(3, ShadowLog.getLogsForTag("GameNative").size()); // at once, with no new login
		assertEquals(LOGGED_IN, FacebookTest.toNative());
	}

	@Test
	public void closingTheLoginDashboardFailsTheLogin() {
		// Closing the login dashboard produces a single message with data 5, and the player stays
		// logged out.
		OpenFeint.declineLogin = true;
		of(1, 0, null);
		assertEquals(Arrays.asList("(2, 4, 5, null, null)"), FacebookTest.toNative());
		assertEquals(0, of(23, 0, null));
	}

	@Test
	public void logoutReportsToTheGame() {
		login();
		of(2, 0, null);
		assertEquals(Arrays.asList("(2, 12, 0, null, null)"), FacebookTest.toNative());
		assertEquals(0, of(23, 0, null));
	}

	@Test
	public void friendsArriveSortedByNameAndNameByUid() {
		// Friends are given out of order and with mixed case.
		OpenFeint.friends.addAll(Arrays.asList(new User("3", "carol"), new User("1", "Bob"), new User("2", "alice")));
		login();
		of(6, 0, null);
		// Data is the friend count, 3. The array alternates uid and name, sorted by name ignoring
		// case: alice, Bob, carol.
		assertEquals(Arrays.asList("(2, 9, 3, null, [2, alice, 1, Bob, 3, carol])"), FacebookTest.toNative());
		of(20, 0, "1");
		// Event 20 looks up a name by uid; uid "9" is unknown and comes back as null text.
		of(20, 0, "9");
		assertEquals(Arrays.asList("(2, 10, 0, Bob, null)", "(2, 10, 0, null, null)"), FacebookTest.toNative());
	}

	@Test
	public void dashboardsOpen() {
		login();
		of(25, 0, null);
		assertEquals("achievements", Dashboard.page);
		of(26, 0, null);
		assertEquals("leaderboards", Dashboard.page);
		of(29, 0, null);
		assertEquals("dashboard", Dashboard.page);
	}

	@Test
	public void scoresTellANewHigh() {
		login();
		of(27, 500, "lb");
		of(27, 400, "lb");
		// Event 27 answers 1 for 500, a new best, and 0 for 400, which is below it.
		assertEquals(Arrays.asList("(2, 13, 1, null, null)", "(2, 13, 0, null, null)"), FacebookTest.toNative());
	}

	@Test
	public void achievementProgressTellsAnUnlock() {
		login();
		of(28, 50, "ach");
		of(28, 100, "ach");
		// Event 28 sends progress; reaching 100 reports the unlock with data 1.
		assertEquals(Arrays.asList("(2, 14, 0, null, null)", "(2, 14, 1, null, null)"), FacebookTest.toNative());
	}
}
