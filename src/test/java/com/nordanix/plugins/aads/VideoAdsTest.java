/*
 * Drives VideoAds as the game would: init with a Unity object and method, optional AdColony and
 * Flurry setup, then launch, which starts VideoAdsActivity from the game. The test builds that
 * screen from the started intent. Ads come from the static AdColony.ads zones and FlurryAds.fill
 * counts. Rewards are read back from "Unity" log lines, and offer-wall openings are counted
 * through the Tapjoy hook in Dependencies. Each test resets these statics and calls destroy before
 * init, because all of them outlive a single test.
 */
package com.nordanix.plugins.aads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.flurry.android.FlurryAds;
import com.jirbo.adcolony.AdColony;
import com.nordanix.android.magnet.ActivityWithIntentsUPA;
import com.nordanix.plugins.aads.utils.Dependencies;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Video ads as the Unity scripts drive them on the started game: the game hands in its offer wall.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {
    private Activity game;
    /**
     * JUnit creates a new test instance for each test, so this count starts at zero every time.
     */
    private int offerWalls;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup().get();
        Dependencies.setTapjoy(() -> offerWalls++);
        AdColony.ads.clear();
        FlurryAds.fill.clear();
        // destroy comes before init so VideoAds starts unconfigured. The refusals test shows that
        // a second AdColony or Flurry init throws while VideoAds is still set up.
        VideoAds.destroy();
        VideoAds.init("Ads", "OnReward");
    }

    @Test
    public void watchesAdColonyThenFlurryThenOpensTheOfferWall() {
        // Three zone ids are passed, but only z1 and z2 exist. The first button offers z2's Coins
        // +10, not z1's Gems.
        AdColony.ads.put("z1", new AdColony.Zone("Gems", 1, 3, 3));
        AdColony.ads.put("z2", new AdColony.Zone("Coins", 10, 0, 1));
        VideoAds.initAdColony("app", "version:1.0,store:google", new String[] {"z0", "z1", "z2"});
        VideoAds.initFlurry("space", 5);
        // Flurry gets reward 5 and a fill of exactly one, so after one Flurry video no ad is left.
        FlurryAds.fill.put("space", 1);
        ActivityController<VideoAdsActivity> screen = launch();

        assertEquals("Offer wall", button(screen, "button_tapjoy_offerwall"));
        assertEquals("Watch a video for Coins +10", button(screen, "button_video_ads"));
        click(screen, "button_video_ads");
        assertEquals("You received Coins +10", ShadowToast.getTextOfLatestToast());
        // The reward reaches the game as object.method(provider|currency|amount), built from the
        // names given to init in startGame.
        assertEquals(List.of("Ads.OnReward(adcolony|Coins|10)"), rewards());

        // The next ad is Flurry's; a press counts again only once the screen has resumed.
        assertEquals("Watch a video for Gold +5", button(screen, "button_video_ads"));
        // A press right after the AdColony reward sends nothing. Only after the screen pauses
        // (which also pauses AdColony) and resumes does a press grant the Flurry reward.
        click(screen, "button_video_ads");
        assertEquals(1, rewards().size());
        screen.pause();
        assertTrue(AdColony.paused);
        screen.resume();
        assertFalse(AdColony.paused);
        click(screen, "button_video_ads");
        assertEquals("You received Gold +5", ShadowToast.getTextOfLatestToast());
        assertEquals("Ads.OnReward(flurry|Gold|5)", rewards().get(1));

        // Flurry has no more ads: the offer wall opens and the screen closes.
        assertEquals(2, rewards().size());
        // With Flurry's single fill used, nothing is left to show. The offer wall opens once and
        // the screen finishes itself.
        assertEquals(1, offerWalls);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withNoAdTheOfferWallOpensAndTheScreenCloses() {
        // Zone z1 exists but AdColony is never initialized, and Flurry has a space but no fill.
        // The screen therefore finds no ad as it starts, opens the offer wall and closes.
        AdColony.ads.put("z1", new AdColony.Zone("Coins", 10, 0, 1));
        VideoAds.initFlurry("space", 5);
        ActivityController<VideoAdsActivity> screen = launch();
        assertEquals(1, offerWalls);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void theOfferWallButtonOpensTheOfferWall() {
        AdColony.ads.put("z1", new AdColony.Zone("Coins", 10, 0, 1));
        VideoAds.initAdColony("app", "version:1.0", new String[] {"z1"});
        ActivityController<VideoAdsActivity> screen = launch();
        assertEquals(0, offerWalls);
        click(screen, "button_tapjoy_offerwall");
        assertEquals(1, offerWalls);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void flurryExtrasMissingCloseTheScreen() {
        // The first intent enables Flurry without an ad space; the second adds a space but still
        // lacks the other Flurry extras that launch would put in. Both screens finish at once and,
        // unlike the no-ad case, never open the offer wall.
        Intent intent = new Intent(game, VideoAdsActivity.class).putExtra(VideoAdsActivity.ARGUMENT_FLURRY_ENABLED, true);
        assertTrue(Robolectric.buildActivity(VideoAdsActivity.class, intent).setup().get().isFinishing());
        intent.putExtra(VideoAdsActivity.ARGUMENT_FLURRY_AD_SPACE, "space");
        assertTrue(Robolectric.buildActivity(VideoAdsActivity.class, intent).setup().get().isFinishing());
        assertEquals(0, offerWalls);
    }

    @Test
    public void refusals() {
        // An empty zone list is accepted and a Flurry amount of zero is allowed. A second AdColony
        // init, a negative amount and a second Flurry init all throw. After destroy, launch,
        // Flurry init and awardCurrency throw as well, so init must be called again.
        VideoAds.initAdColony("app", "version:1.0", new String[0]);
        assertThrows(IllegalStateException.class, () -> VideoAds.initAdColony("app", "version:1.0", new String[0]));
        assertThrows(IllegalArgumentException.class, () -> VideoAds.initFlurry("space", -1));
        VideoAds.initFlurry("space", 0);
        assertThrows(IllegalStateException.class, () -> VideoAds.initFlurry("space", 1));

        VideoAds.destroy();
        assertThrows(IllegalStateException.class, VideoAds::launch);
        assertThrows(IllegalStateException.class, () -> VideoAds.initFlurry("space", 1));
        assertThrows(IllegalStateException.class, () -> VideoAds.awardCurrency("flurry", "Gold", 1));
    }

    /**
     * VideoAds.launch starts the screen from the game. The intent is taken from the game's started
     * activities, and setup runs create, start and resume on the screen built from it.
     */
    private ActivityController<VideoAdsActivity> launch() {
        VideoAds.launch();
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(VideoAdsActivity.class, intent).setup();
    }

    private static Button view(ActivityController<VideoAdsActivity> screen, String id) {
        Activity activity = screen.get();
        // The id is looked up by resource name in the screen's package. An unknown name gives 0,
        // findViewById returns null, and the caller then fails when it touches the button.
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }

    private static String button(ActivityController<VideoAdsActivity> screen, String id) {
        return view(screen, id).getText().toString();
    }

    private static void click(ActivityController<VideoAdsActivity> screen, String id) {
        view(screen, id).performClick();
        // Click handlers can post work to the main thread. Idling the main looper runs that work
        // before the test reads toasts or log lines.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> rewards() {
        List<String> sent = new ArrayList<>();
        // Only "Unity" log lines starting with "Ads.OnReward(" count, in the order they were
        // logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            if (item.msg.startsWith("Ads.OnReward(")) {
                sent.add(item.msg);
            }
        }
        return sent;
    }
}
