// Stand-in for OpenFeint's OpenFeintDelegate: the callbacks the game overrides.
package com.openfeint.api;

import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.User;

public class OpenFeintDelegate {
	public void onDashboardAppear() {
	}

	public void onDashboardDisappear() {
	}

	public void userLoggedIn(CurrentUser user) {
	}

	public void userLoggedOut(User user) {
	}
}
