// Stand-in for OpenFeint's OpenFeint class: sign-in for the local player, with no dashboard UI.
// The server's state (the local player, friends, best scores, achievement progress) is in plain
// static fields a caller may fill; answers go to the delegate on the main looper.
package com.openfeint.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenFeint {
	public static CurrentUser localPlayer = new CurrentUser("1", "Local Player");
	public static final List<User> friends = new ArrayList<User>();
	/** Best score per leaderboard id. */
	public static final Map<String, Long> bestScores = new HashMap<String, Long>();
	/** Progress (0 to 100) per achievement id. */
	public static final Map<String, Float> achievements = new HashMap<String, Float>();
	/** When true, the player closes the login dashboard without logging in. */
	public static boolean declineLogin = false;

	public static OpenFeintSettings settings = null;
	public static OpenFeintDelegate delegate = null;
	public static CurrentUser currentUser = null;

	public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings s, OpenFeintDelegate d) {
		settings = s;
		delegate = d;
	}

	public static boolean isUserLoggedIn() {
		return currentUser != null;
	}

	public static CurrentUser getCurrentUser() {
		return currentUser;
	}

	public static void setDelegate(OpenFeintDelegate d) {
		delegate = d;
	}

	public static void customLogin() {
		answer(new Runnable() {
			public void run() {
				delegate.onDashboardAppear();
				if (declineLogin) {
					delegate.onDashboardDisappear();
				} else {
					currentUser = localPlayer;
					delegate.userLoggedIn(currentUser);
					delegate.onDashboardDisappear();
				}
			}
		});
	}

	public static void logoutUser() {
		final User user = currentUser;
		currentUser = null;
		answer(new Runnable() {
			public void run() {
				delegate.userLoggedOut(user);
			}
		});
	}

	public static void answer(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
