// Stand-in for the old Facebook Android SDK's AsyncFacebookRunner: answers Graph requests for
// "/me" and "me/friends" from Facebook's static state, through the listener, on the main looper.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner {
	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	/**
	 * This stub answers from static state on the main looper. The SDK's runner sends the request
	 * over the network and calls the listener on its own background thread.
	 */
	public void request(final String graphPath, final RequestListener listener) {
		final String outcome = Facebook.takeOutcome();
		Facebook.answer(new Runnable() {
			public void run() {
				String response = answer(graphPath);
				if ("error".equals(outcome))
					listener.onIOException(new IOException("network unreachable"), null);
				else if (outcome != null || !facebook.isSessionValid())
					listener.onFacebookError(new FacebookError("OAuthException"), null);
				else if (response == null)
					listener.onFileNotFoundException(new FileNotFoundException(graphPath), null);
				else
					listener.onComplete(response, null);
			}
		});
	}

	private static String answer(String graphPath) {
		try {
			if (graphPath.equals("/me"))
				return new JSONObject().put("id", Facebook.localUid).put("name", Facebook.localName).toString();
			if (!graphPath.equals("me/friends"))
				return null;
			JSONArray data = new JSONArray();
			for (Map.Entry<String, String> friend : Facebook.friends.entrySet())
				data.put(new JSONObject().put("id", friend.getKey()).put("name", friend.getValue()));
			return new JSONObject().put("data", data).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	public static interface RequestListener {
		void onComplete(String response, Object state);
		void onIOException(IOException e, Object state);
		void onFileNotFoundException(FileNotFoundException e, Object state);
		void onMalformedURLException(MalformedURLException e, Object state);
		void onFacebookError(FacebookError e, Object state);
	}
}
