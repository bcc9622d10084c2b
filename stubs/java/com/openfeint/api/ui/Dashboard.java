// Stand-in for OpenFeint's Dashboard: no UI; it records which page is open.
package com.openfeint.api.ui;

public class Dashboard {
	/** The page last opened: "dashboard", "achievements" or "leaderboards". */
	public static String page = null;

	public static void open() {
		page = "dashboard";
	}

	public static void openAchievements() {
		page = "achievements";
	}

	public static void openLeaderboards() {
		page = "leaderboards";
	}
}
