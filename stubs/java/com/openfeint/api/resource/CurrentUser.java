// Stand-in for OpenFeint's CurrentUser: the logged-in player.
package com.openfeint.api.resource;

public class CurrentUser extends User {
	public CurrentUser(String id, String name) {
		super(id, name);
	}
}
