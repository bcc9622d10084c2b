// Stand-in for OpenFeint's Leaderboard: names a leaderboard by its id.
package com.openfeint.api.resource;

public class Leaderboard {
	public final String resourceId;

	public Leaderboard(String resourceId) {
		this.resourceId = resourceId;
	}
}
