// Stand-in for OpenFeint's User: a player; the local player's friends are OpenFeint.friends.
package com.openfeint.api.resource;

import com.openfeint.api.OpenFeint;

import java.util.ArrayList;
import java.util.List;

public class User {
	public String name;
	private final String id;

	public User(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String userID() {
		return id;
	}

	/**
	 * This gives OpenFeint.friends whichever user it is called on, not that user's own friends.
	 */
	public void getFriends(final GetFriendsCB cb) {
		final List<User> friends = new ArrayList<User>(OpenFeint.friends);
		OpenFeint.answer(new Runnable() {
			public void run() {
				cb.onSuccess(friends);
			}
		});
	}

	public abstract static class GetFriendsCB {
		public abstract void onSuccess(List<User> friends);
	}
}
