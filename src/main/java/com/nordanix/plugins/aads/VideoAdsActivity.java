/*
 * Offers the user a rewarded video from AdColony or Flurry and falls back to an offer wall.
 * onCreate reads the enable flags and settings from the launching intent, registers listeners,
 * then calls prepareNextAd. prepareNextAd picks the first source with an ad, labels the watch
 * button and stores a Runnable in watchVideoAction for the button to run. When a video finishes or
 * a Flurry ad closes, prepareNextAd runs again, so the button is refreshed after each video; when
 * no source has an ad, the offer wall is shown and the activity finishes. Rewards from both
 * networks go through awardCurrency, which shows a toast and forwards to VideoAds.awardCurrency.
 */
package com.nordanix.plugins.aads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.nordanix.plugins.aads.utils.Dependencies;
import com.nordanix.plugins.aads.utils.LogUtils;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.jirbo.adcolony.AdColonyVideoListener;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VideoAdsActivity extends Activity {
	public static final String ARGUMENT_ADCOLONY_ENABLED = "adcolony_enabled";

	/**
	 * Read as a string array list; when it is absent, prepareNextAdColonyAd checks the default
	 * zone instead.
	 */
	public static final String ARGUMENT_ADCOLONY_ZONES = "adcolony_zones";

	public static final String ARGUMENT_FLURRY_ENABLED = "flurry_enabled";

	/**
	 * String
	 */
	public static final String ARGUMENT_FLURRY_AD_SPACE = "flurry_ad_space";

	/**
	 * Int
	 */
	public static final String ARGUMENT_FLURRY_REWARD_AMOUNT = "flurry_reward_amount";

	/**
	 * String.
	 * If specified, overrides the video_ads_reward_currency resource string
	 */
	public static final String ARGUMENT_FLURRY_REWARD_CURRENCY = "flurry_reward_currency";

	/**
	 * Whether or not AdColony enabled
	 */
	private boolean adColonyEnabled;

	/**
	 * List of AdColony zones IDs
	 */
	private List<String> adColonyZones;

	/**
	 * The award listener currently registered with AdColony,
	 * shared by all instances of this activity.
	 */
	private static AdColonyV4VCListener staticAdColonyListener;

	/**
	 * Listens award event from AdColony
	 */
	private AdColonyV4VCListener adColonyAwardListener;

	/**
	 * Listens for end of video from AdColony
	 */
	private AdColonyVideoListener adColonyVideoFinishedListener;

	/**
	 * Whether or not Flurry enabled
	 */
	private boolean flurryEnabled;

	/**
	 * Flurry ad space name
	 */
	private String flurryAdSpace;

	/**
	 * Must be zero or more; onCreate reads it with a default of -1, so a missing extra also
	 * finishes the activity.
	 */
	private int flurryRewardAmount;

	/**
	 * Taken from the intent, or from the video_ads_reward_currency resource string when the extra
	 * is absent; shown on the button and sent with the Flurry reward.
	 */
	private String flurryRewardCurrency;

	/**
	 * Container for Flurry ads
	 */
	private ViewGroup flurryViewGroup;

	/**
	 * UI
	 */
	private Button watchVideoButton;

	/**
	 * Set after any button press and cleared in onResume, so extra taps before the launched screen
	 * returns are ignored.
	 */
	private boolean handlingButtons;

	/**
	 * Logger for this class
	 */
	private Logger log;

	/**
	 * Null when no ad is prepared; each prepareNextAd call first resets it to null.
	 */
	private Runnable watchVideoAction;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Basic
		super.onCreate(savedInstanceState);
		log = Logger.getLogger(getClass().getName());
		// Resources are looked up by name at runtime, so the host package must define this layout
		// and the ids and strings used below under these exact names.
		setContentView(resourceID("activity_video_ads", "layout"));

		// Parse arguments
		final Intent intent = getIntent();

		// AdColony
		adColonyEnabled = intent.getBooleanExtra(ARGUMENT_ADCOLONY_ENABLED, false);
		if (adColonyEnabled) {
			final ArrayList<String> zones = intent.getStringArrayListExtra(ARGUMENT_ADCOLONY_ZONES);
			if (zones != null) {
				adColonyZones = new ArrayList<String>(zones);
			}
		}

		// Flurry
		flurryEnabled = intent.getBooleanExtra(ARGUMENT_FLURRY_ENABLED, false);
		if (flurryEnabled) {
			flurryAdSpace = intent.getStringExtra(ARGUMENT_FLURRY_AD_SPACE);
			// Returning right after finish() skips initUI and prepareNextAd, so no listener is
			// registered for this instance.
			if (flurryAdSpace == null) {
				log.severe("Flurry ad space is not set");
				finish();
				return;
			}

			flurryRewardAmount = intent.getIntExtra(ARGUMENT_FLURRY_REWARD_AMOUNT, -1);
			if (flurryRewardAmount < 0) {
				log.severe(String.format("Invalid reward amount %d", flurryRewardAmount));
				finish();
				return;
			}

			flurryRewardCurrency = intent.getStringExtra(ARGUMENT_FLURRY_REWARD_CURRENCY);
			if (flurryRewardCurrency == null) {
				flurryRewardCurrency = resourceString("video_ads_reward_currency");
			}

			// Flurry ads are fetched into and displayed in this container, which is created here
			// rather than taken from the layout.
			flurryViewGroup = new FrameLayout(this);
		}

		// Init
		initUI();
		// initUI must run before prepareNextAd, because preparing an ad writes the label of
		// watchVideoButton.
		if (adColonyEnabled) {
			initAdColony();
		}
		if (flurryEnabled) {
			initFlurry();
		}

		// Do it
		prepareNextAd();
	}

	@Override
	public void onDestroy() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("onDestroy()");
		}
		super.onDestroy();

		// AdColony
		if (adColonyEnabled) {
			// Clearing the static reference as well lets the next instance's initAdColony skip the
			// stale-listener warning.
			AdColony.removeV4VCListener(adColonyAwardListener);
			adColonyAwardListener = null;
			staticAdColonyListener = null;
		}

		// Flurry
		if (flurryEnabled) {
			// Drops the Flurry listener so its callbacks no longer reach this destroyed activity.
			FlurryAds.setAdListener(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// AdColony is paused and resumed with this activity's lifecycle.
		AdColony.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AdColony.resume(this);
		handlingButtons = false;
	}


	/**
	 * The resource format takes the currency first and the amount second. A negative amount is
	 * only logged; zero is still shown and sent.
	 */
	private void awardCurrency(String network, String currency, int amount) {
		// Format message
		String message = String.format(resourceString("video_ads_award_received"), currency, amount);
		log.info(String.format("You got %s %d", currency, amount));

		// Show and send award
		if (amount >= 0) {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			VideoAds.awardCurrency(network, currency, amount);
		}
	}

	/**
	 * Needs V4VC to be available and plays below the cap; for example, cap 5 with 5 plays gives
	 * false.
	 */
	private boolean canWatchVideoAd(AdColonyVideoAd ad) {
		int cap = ad.getV4VCPlayCap();
		int plays = ad.getV4VCPlays();
		boolean canPlay = ad.getV4VCAvailable() && (plays < cap);
		return canPlay;
	}

	private void disableFlurry() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("disableFlurry()");
		}
		// Only clears the flag, so prepareNextAd skips Flurry for the rest of this activity's
		// life.
		flurryEnabled = false;
	}

	private void initAdColony() {
		// Listen when video finishes
		adColonyVideoFinishedListener = new AdColonyVideoListener() {
			@Override
			public void onAdColonyVideoStarted() {
			}

			@Override
			public void onAdColonyVideoFinished() {
				// Chains to the next ad, so the button gets a new label or the offer wall opens.
				prepareNextAd();
			}
		};

		// Listen when award is completed
		if (staticAdColonyListener != null) {
			// A listener left by an instance that never reached onDestroy is removed, so that only
			// this instance's listener is registered and an award is not handled twice.
			log.warning("Haven't unsubscribed from AdColony");
			AdColony.removeV4VCListener(staticAdColonyListener);
			staticAdColonyListener = null;
		}

		final AdColonyV4VCListener listener = new AdColonyV4VCListener() {
			@Override
			public void onV4VCResult(boolean success, String currencyName, int amount) {
				// Failed results are dropped without any message to the user.
				if (success) {
					awardCurrency("adcolony", currencyName, amount);
				}
			}
		};
		AdColony.addV4VCListener(listener);
		adColonyAwardListener = listener;
		staticAdColonyListener = listener;
	}

	private void initFlurry() {

	}

	private void initUI() {
		// "Offer wall"
		final Button offerButton = (Button)findViewById(resourceID("button_tapjoy_offerwall", "id"));
		offerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handlingButtons) {
					log.finest("Ignore 'Offer wall' button");
					return;
				}

				showOfferWall();
				handlingButtons = true;
			}
		});
		// The label is parsed as HTML, so the resource string may contain markup.
		offerButton.setText(Html.fromHtml(resourceString("video_ads_tapjoy_offer_wall")));

		// "Watch video"
		watchVideoButton = (Button)findViewById(resourceID("button_video_ads", "id"));
		watchVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handlingButtons) {
					log.finest("Ignore 'Watch video' button");
					return;
				}

				// Null when the last prepareNextAd found no ad; the offer wall is used instead.
				if (watchVideoAction == null) {
					log.severe("No video to watch");
					showOfferWall();
					handlingButtons = true;
					return;
				}

				watchVideoAction.run();
				handlingButtons = true;
			}
		});
	}

	/**
	 * AdColony is tried before Flurry, and the || stops at the first source that prepares an ad.
	 */
	private void prepareNextAd() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("prepareNextAd()");
		}

		// Reset state
		watchVideoAction = null;

		// Find something to watch
		if ((adColonyEnabled && prepareNextAdColonyAd())
			|| (flurryEnabled && prepareNextFlurryAd())) {
			return;
		}

		// Nothing found - show offer wall
		if (log.isLoggable(Level.FINEST)) {
			log.finest("No more video ads - start offer wall");
		}
		// showOfferWall also finishes the activity, so this screen closes when nothing is left to
		// watch.
		showOfferWall();
	}

	private boolean prepareNextAdColonyAd() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("prepareNextAdColonyAd()");
		}

		// Find next zone to watch ad
		AdColonyVideoAd ad = null;
		// Null when the intent carried no zone list or AdColony is disabled.
		if (adColonyZones != null) {
			// Find next zone with video ad
			for (String zone : adColonyZones) {
				if (log.isLoggable(Level.FINEST)) {
					String message = String.format("Check AdColony zone %s", zone);
					log.finest(message);
				}
				// Zones are checked in list order, and the first one that passes canWatchVideoAd
				// is used.
				AdColonyVideoAd nextAd = new AdColonyVideoAd(zone);
				if (canWatchVideoAd(nextAd)) {
					ad = nextAd;
					if (log.isLoggable(Level.FINEST)) {
						String message = String.format("Use AdColony zone %s", zone);
						log.finest(message);
					}
					break;
				}
			}
		} else {
			// Use default zone if can
			if (log.isLoggable(Level.FINEST)) {
				log.finest("Check default AdColony zone");
			}
			AdColonyVideoAd nextAd = new AdColonyVideoAd();
			if (canWatchVideoAd(nextAd)) {
				ad = nextAd;
				if (log.isLoggable(Level.FINEST)) {
					log.finest("Use default AdColony zone");
				}
			}
		}

		// Update UI
		if (ad == null) {
			return false;
		}

		// Have ad - offer user to watch video
		final int adAmount = ad.getV4VCAmount();
		final String adCurrency = ad.getV4VCName();

		// Have ad - update UI
		String adWatchVideo = String.format(resourceString("video_ads_watch_video_ad_for_award"), adCurrency, adAmount);
		watchVideoButton.setText(Html.fromHtml(adWatchVideo));

		// Set when ad should be shown
		final AdColonyVideoAd finalAd = ad;
		watchVideoAction = new Runnable() {
			@Override
			public void run() {
				// Availability is checked again at tap time; the V4VC path is used while it is
				// still available, otherwise the plain show, and both report the end of the video
				// to the same listener.
				if (finalAd.getV4VCAvailable()) {
					finalAd.showV4VC(adColonyVideoFinishedListener);
				} else {
					finalAd.show(adColonyVideoFinishedListener);
				}
			}
		};

		// Done
		return true;
	}

	/**
	 * Always returns true, so while Flurry is enabled it is offered again after each video until a
	 * failure callback disables it.
	 */
	private boolean prepareNextFlurryAd() {
		if (log.isLoggable(Level.FINER)) {
			log.finer("prepareNextFlurryAd()");
		}

		// Set currency data, fetch and display when needed
		final String currency = flurryRewardCurrency;
		final int amount = flurryRewardAmount;

		// Have ad - update UI
		String adWatchVideo = String.format(resourceString("video_ads_watch_video_ad_for_award"), currency, amount);
		watchVideoButton.setText(Html.fromHtml(adWatchVideo));

		// Set when ad should be shown
		final FlurryAdHandler handler = new FlurryAdHandler();
		// Each call installs a new handler, replacing the previous one. The fetch starts at once,
		// but the ad is displayed only after the tap.
		FlurryAds.setAdListener(handler);
		FlurryAds.fetchAd(this, flurryAdSpace, flurryViewGroup, FlurryAdSize.FULLSCREEN);
		// The handler doubles as the button action; its run() marks the ad as requested.
		watchVideoAction = handler;

		// Done
		return true;
	}

	private int resourceID(String name, String type) {
		// getIdentifier returns 0 when no resource has this name and type.
		return getResources().getIdentifier(name, type, getPackageName());
	}

	private String resourceString(String name) {
		return getResources().getString(resourceID(name, "string"));
	}

	private void showOfferWall() {
		Dependencies.tapjoy().showOfferWall();
		// Finishing right after launching the offer wall means this screen does not stay behind
		// it.
		finish();
	}

	/**
	 * Handles what happened with Flurry ad or video.
	 * The ad is displayed once it is both fetched and requested by the user.
	 */
	private class FlurryAdHandler implements FlurryAdListener, Runnable {
		/**
		 * Null until spaceDidReceiveAd stores it.
		 */
		private String adSpace;

		private boolean fetched;

		private boolean toShow;

		/**
		 * Set by either failure callback; after that, tryLaunchVideo never displays the ad.
		 */
		private boolean failed;

		@Override
		public void onAdClicked(String adSpace) {
		}

		@Override
		public void onAdClosed(String adSpace) {
			prepareNextAd();
		}

		@Override
		public void onAdOpened(String adSpace) {
		}

		/**
		 * The global listener is cleared before preparing the next ad; if that preparation picks
		 * Flurry it installs a new handler, which clearing afterwards would remove.
		 */
		private void prepareNextAd() {
			// Unsubscribe before prepare and close
			FlurryAds.setAdListener(null);
			VideoAdsActivity.this.prepareNextAd();
		}

		@Override
		public void onApplicationExit(String adSpace) {
		}

		@Override
		public void onRenderFailed(String adSpace) {
			failed = true;

			String message = String.format("FlurryAdListener.onRenderFailed(space=%s)", LogUtils.repr(adSpace));
			log.severe(message);
			// Flurry is disabled before preparing again, so the outer prepareNextAd moves on to
			// the offer wall instead of fetching Flurry again.
			disableFlurry();
			prepareNextAd();
		}

		@Override
		public void onVideoCompleted(String adSpace) {
			// The reward uses the amount and currency taken from the intent, not values reported
			// by Flurry.
			awardCurrency("flurry", flurryRewardCurrency, flurryRewardAmount);
		}

		@Override
		public boolean shouldDisplayAd(String adSpace, FlurryAdType adType) {
			return false;
		}

		@Override
		public void spaceDidFailToReceiveAd(String adSpace) {
			failed = true;

			String message = String.format("FlurryAdListener.spaceDidFailToReceiveAd(space=%s)", LogUtils.repr(adSpace));
			log.severe(message);
			disableFlurry();
			prepareNextAd();
		}

		@Override
		public void spaceDidReceiveAd(String adSpace) {
			fetched = true;
			this.adSpace = adSpace;
			// Handles either order: if the tap came first, the ad is displayed now; otherwise
			// run() displays it when the user taps.
			tryLaunchVideo(adSpace);
		}

		/**
		 * Will do nothing if failed, or if fetched and toShow are not both true.
		 */
		private void tryLaunchVideo(String adSpace) {
			if (failed) {
				return;
			}
			if (!fetched || !toShow) {
				return;
			}

			FlurryAds.displayAd(VideoAdsActivity.this, adSpace, flurryViewGroup);
		}

		@Override
		public void run() {
			toShow = true;
			// On a tap before the fetch, adSpace is still null, but fetched is false, so
			// tryLaunchVideo returns without displaying.
			tryLaunchVideo(adSpace);
		}
	}
}
