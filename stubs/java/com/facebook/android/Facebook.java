// Stand-in for the old Facebook Android SDK's Facebook class: sign-in and dialogs with no web UI.
// The server's state (the local player, friends, posts) is in plain static fields a caller may fill;
// sign-in succeeds for the local player unless a caller sets the next outcome.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Facebook {
	public static final int FORCE_DIALOG_AUTH = -1;

	public static String localUid = "100";
	public static String localName = "Local Player";
	/** The local player's friends, uid to name. */
	public static final Map<String, String> friends = new LinkedHashMap<String, String>();
	/** Every dialog the player went through: its parameters, with the action under "action". */
	public static final List<Bundle> posts = new ArrayList<Bundle>();
	/** How the next authorize, dialog or request ends: null goes through, else "cancel", "error"
	 * (a request: the network fails) or "facebookError". */
	public static String nextOutcome = null;

	private final String appId;
	String accessToken = null;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		final String outcome = takeOutcome();
		answer(new Runnable() {
			public void run() {
				if (!fails(outcome, listener)) {
					accessToken = appId + "|" + localUid;
					Bundle values = new Bundle();
					values.putString("access_token", accessToken);
					listener.onComplete(values);
				}
			}
		});
	}

	/** With FORCE_DIALOG_AUTH no activity is started, so there is no result to finish. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, Bundle params, final DialogListener listener) {
		final String outcome = takeOutcome();
		final Bundle post = new Bundle(params);
		post.putString("action", action);
		answer(new Runnable() {
			public void run() {
				if (!fails(outcome, listener)) {
					posts.add(post);
					Bundle values = new Bundle();
					values.putString("post_id", localUid + "_" + posts.size());
					listener.onComplete(values);
				}
			}
		});
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public String logout(Context context) {
		accessToken = null;
		return "true";
	}

	static String takeOutcome() {
		String outcome = nextOutcome;
		nextOutcome = null;
		return outcome;
	}

	/** Answers on the main looper, as the dialogs do. */
	static void answer(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static boolean fails(String outcome, DialogListener listener) {
		if ("cancel".equals(outcome))
			listener.onCancel();
		else if ("error".equals(outcome))
			listener.onError(new DialogError("dialog failed"));
		else if ("facebookError".equals(outcome))
			listener.onFacebookError(new FacebookError("refused"));
		return outcome != null;
	}

	public static interface DialogListener {
		void onComplete(Bundle values);
		void onFacebookError(FacebookError e);
		void onError(DialogError e);
		void onCancel();
	}
}
