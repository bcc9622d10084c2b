package com.nordanix.plugins.aads;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nordanix.plugins.aads.utils.Dependencies;
import com.nordanix.plugins.aads.utils.ExceptionUtils;
import com.nordanix.plugins.aads.utils.LogUtils;
import com.nordanix.plugins.aads.utils.UnityPlayerUnity;
import com.jirbo.adcolony.AdColony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static bridge to the Unity side; init must run first, and every other entry point except destroy
 * throws IllegalStateException before init or after destroy.
 */
public class VideoAds {

	/**
	 * Whether or not init has been called
	 */
	private static boolean initialized = false;

	/**
	 * The name of the default game object
	 */
	private static String gameObject;

	/**
	 * The name of the default callback
	 */
	private static String callback;

	/**
	 * AdColony zone IDs
	 */
	private static String adColonyZones[];

	/**
	 * Whether or not AdColony initialized
	 */
	private static boolean adColonyInitialized;

	/**
	 * Flurry ad space name
	 */
	private static String flurryAdSpace;

	/**
	 * How much currency to award
	 */
	private static int flurryRewardAmount;

	/**
	 * Whether or not Flurry is initialized
	 */
	private static boolean flurryInitialized;

	/**
	 * Class logger
	 */
	private static Logger log = Logger.getLogger(VideoAds.class.getName());

	/**
	 *
	 * @param from from where the currency come. Possible values:<br/>
	 *             <ul>
	 *                 <li>adcolony</li>
	 *                 <li>flurry</li>
	 *             </ul>
	 * @param currency name of the currency
	 * @param amount amount of currency
	 */
	static void awardCurrency(String from, String currency, int amount) {
		if (log.isLoggable(Level.INFO)) {
			String message =
					String.format(Locale.ENGLISH, "awardCurrency(from=%s, currency=%s, amount=%d)", LogUtils.repr(from), LogUtils.repr(currency), amount);
			log.info(message);
		}
		assertInitialized();

		ExceptionUtils.argumentNotNull(from, "from");
		if (amount < 0) throw new IllegalArgumentException("amount < 0");

		// Example: from "adcolony", currency "Gold", amount 10 gives "adcolony|Gold|10"; a null
		// currency gives "flurry||5".
		String msg = String.format(Locale.ENGLISH, "%s|%s|%d", from, (currency == null ? "" : currency), amount);
		if (log.isLoggable(Level.FINEST)) {
			String message = String.format("UnityPlayer.UnitySendMessage(gameObject=%s, callback=%s, message=%s)", gameObject, callback, msg);
			log.finest(message);
		}
		Dependencies.unity().sendMessage(gameObject, callback, msg);
	}

	public static void destroy() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("destroy()");
		}

		if (!initialized) {
			log.warning("Not initialized - ignore");
			return;
		}
		// Only the flag is cleared; game object, zones and network state stay until the next init
		// resets them.
		initialized = false;
	}

	public static void init(String gameObject, String callback) {
		log = Logger.getLogger(VideoAds.class.getName());
		if (log.isLoggable(Level.FINER)) {
			String message = String.format("init(gameObject=%s, callback=%s)", LogUtils.repr(gameObject), LogUtils.repr(callback));
			log.finer(message);
		}

		// A repeated init keeps the first game object and callback.
		if (initialized) {
			log.warning("Already initialized - ignore");
			return;
		}
		ExceptionUtils.argumentNotNull(gameObject, "gameObject");
		ExceptionUtils.argumentNotNull(callback, "callback");

		// Init
		VideoAds.gameObject = gameObject;
		VideoAds.callback = callback;
		Dependencies.setUnity(new UnityPlayerUnity());

		// Reset state
		adColonyZones = null;
		adColonyInitialized = false;
		flurryInitialized = false;

		// Done
		initialized = true;
	}

	public static void initAdColony(String appID, String appVersion, String zones[]) {
		if (log.isLoggable(Level.FINER)) {
			String message = String.format("initAdColony(appID=%s, appVersion=%s, zones=%s)",
					LogUtils.repr(appID), LogUtils.repr(appVersion), LogUtils.repr(zones));
			log.finer(message);
		}
		assertInitialized();
		if (adColonyInitialized) {
			log.severe("AdColony already initialized");
			throw new IllegalStateException("AdColony already initialized");
		}

		ExceptionUtils.argumentNotNull(appID, "appID");
		ExceptionUtils.argumentNotNull(appVersion, "appVersion");
		ExceptionUtils.argumentNotNull(zones, "zones");

		// Init
		adColonyZones = zones;

		// AdColony is configured on a separate thread with its own Looper;
		// wait here until configuration is over
		final Object initLock = new Object();
		// Example: appID "A" with zones ["z1","z2"] gives ["A","z1","z2"].
		final String args[] = new String[zones.length + 1];
		args[0] = appID;
		System.arraycopy(zones, 0, args, 1, zones.length);
		final Thread thread = new Thread("AdColony looper") {
			@Override
			public void run() {
				try {
					// The looper is prepared before configure and kept running afterwards so
					// AdColony has a thread to post to.
					Looper.prepare();
					AdColony.configure(Dependencies.unity().currentActivity(), appVersion, args);
					// AdColony starts paused; VideoAdsActivity resumes it in onResume and pauses
					// it in onPause.
					AdColony.pause();
					adColonyInitialized = true;
				} finally {
					synchronized (initLock) {
						initLock.notify();
					}
				}
				Looper.loop();
			}
		};
		try {
			// Start while holding the lock so the notification can't come before wait()
			synchronized (initLock) {
				thread.start();
				initLock.wait();
			}
		} catch (InterruptedException e) {
			log.severe(e.toString());
		}
	}


	/**
	 * Initialize Flurry
	 *
	 * @param adSpace Your Ad Space name
	 */
	public static void initFlurry(String adSpace, int rewardAmount) {
		if (log.isLoggable(Level.FINER)) {
			String message = String.format("initFlurry(adSpace=%s)", LogUtils.repr(adSpace));
			log.finer(message);
		}
		assertInitialized();
		if (flurryInitialized) {
			log.severe("Flurry already initialized");
			throw new IllegalStateException("Flurry already initialized");
		}

		// Check params
		ExceptionUtils.argumentNotNull(adSpace, "adSpace");
		// A reward of zero is accepted.
		if (rewardAmount < 0) throw new IllegalArgumentException("rewardAmount < 0");

		// Init state
		flurryAdSpace = adSpace;
		flurryRewardAmount = rewardAmount;


		// Done
		flurryInitialized = true;
	}

	/**
	 * Launching with no network initialized is allowed; the activity then falls straight through
	 * to the offer wall.
	 */
	public static void launch() throws IllegalStateException {
		if (log.isLoggable(Level.FINER)) {
			log.finer("launch()");
		}
		assertInitialized();

		Context context = Dependencies.unity().currentActivity();
		Intent intent = new Intent(context, VideoAdsActivity.class);
		intent.putExtra(VideoAdsActivity.ARGUMENT_ADCOLONY_ENABLED, adColonyInitialized);
		// Zones are sent only when configuration succeeded; without them the activity uses the
		// default AdColony zone.
		if (adColonyInitialized && adColonyZones != null) {
			intent.putStringArrayListExtra(
				VideoAdsActivity.ARGUMENT_ADCOLONY_ZONES, new ArrayList<String>(Arrays.asList(adColonyZones)));
		}
		intent.putExtra(VideoAdsActivity.ARGUMENT_FLURRY_ENABLED, flurryInitialized);
		if (flurryInitialized) {
			intent.putExtra(VideoAdsActivity.ARGUMENT_FLURRY_AD_SPACE, flurryAdSpace);
			intent.putExtra(VideoAdsActivity.ARGUMENT_FLURRY_REWARD_AMOUNT, flurryRewardAmount);
		}

		context.startActivity(intent);
	}

	/**
	 * Throws IllegalStateException if {@link #init(String, String)} wasn't done or {@link #destroy()} already called
	 *
	 * @throws IllegalStateException if not initialized
	 */
	private static void assertInitialized() throws IllegalStateException {
		if (!initialized) {
			String message = String.format("%s is not initialized", VideoAds.class.getSimpleName());
			log.severe(message);
			throw new IllegalStateException(message);
		}
	}
}
