/*
 * Drives the game's local notifications through GluGServeCallback.notificationEvent using numeric
 * event codes. Each test checks the event's return value, the notifications that Robolectric's
 * NotificationManager shadow records, and the "onm" and "onm_on" files in the secure save
 * directory. Code 10 enables notifications and asks Android to start OfflineNotificationManager.
 * Robolectric only records that start, so enable builds the service from the recorded Intent.
 * Delivery never waits on a clock: tests call processNotificationQueue with an explicit time built
 * from now and HOUR.
 */
package com.nordanix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.magnet.ActivityWithIntentsUPA;
import com.nordanix.android.magnet.GluUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/**
 * Local notifications as the game drives them through GluGServeCallback.notificationEvent, the
 * service that delivers them, and the broadcasts that start and stop it. Android's start of the
 * service is played by building the service from the started Intent.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationsTest {
    /**
     * One hour in milliseconds; every display and expiry time below is now plus a multiple of it.
     */
    private static final long HOUR = 3600_000L;
    private Application app;
    /**
     * Base time for a test's schedule. Which items a processNotificationQueue call delivers
     * depends only on their offsets from this value.
     */
    private long now;

    @Before
    public void startGame() {
        // The static enabled cache outlives a test, so it is put back to -1 before the game starts
        // again.
        OfflineNotificationManager.m_onmEnabled = -1;
        // Every test runs against a started game activity, so events arrive as they would in the
        // running game.
        Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup();
        app = RuntimeEnvironment.getApplication();
        now = ShadowSystem.currentTimeMillis(); // the clock the game's code reads here
    }

    @After
    public void stopService() {
        // Stops any service a test left running, so the next test's enable starts from no service.
        OfflineNotificationManager.unloadONMService();
    }

    /**
     * Strings cross as char arrays and null stays null, so a test can leave out message or
     * payload. p1 is an absolute time for code 1 and a delay for code 5.
     */
    private static int event(int event, long p1, long p2, String message, String payload) {
        return GluGServeCallback.notificationEvent(event, p1, p2,
                message == null ? null : message.toCharArray(), payload == null ? null : payload.toCharArray());
    }

    /** Enables notifications, as the game does, and lets Android create the service it starts. */
    private OfflineNotificationManager enable() {
        // Code 10 answers 0 and, as a side effect, records a start of the service; the next line
        // checks which component was started.
        assertEquals(0, event(10, 0, 0, null, null));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OfflineNotificationManager.class.getName(), started.getComponent().getClassName());
        // Creating the service from the very Intent that was started runs its onCreate as the
        // platform's start would.
        return Robolectric.buildService(OfflineNotificationManager.class, started).create().get();
    }

    /**
     * The queue lives in "onm" and the enabled flag in "onm_on" under GluUtil's secure save
     * directory.
     */
    private File etc(String name) {
        return new File(GluUtil.getSecureSaveDirectory(), name);
    }

    /**
     * Returns null when no notification with that id has been posted.
     */
    private Notification posted(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * The flag file holds one int written by DataOutputStream: 1 after enabling, 0 after
     * disabling.
     */
    private static int flagIn(File f) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            return in.readInt();
        }
    }

    @Test
    public void enabledServiceDeliversDueItemsToTheStatusBar() throws Exception {
        // Without a service, adding an item is refused with 0.
        assertEquals(0, event(1, now + HOUR, 0, "Energy full", null)); // no service yet
        OfflineNotificationManager onm = enable();
        assertEquals(1, flagIn(etc("onm_on")));
        // Code 12 answers 1 only while the service runs; after code 11 the same call answers 0.
        assertEquals(1, event(12, 0, 0, null, null));
        assertEquals(1, event(1, now + HOUR, 0, "Energy full", null));
        // Code 5 takes a delay: 2 * HOUR from now makes this item due at now + 2h.
        assertEquals(1, event(5, 2 * HOUR, 0, "Come back", "reward=gold"));

        // At now + HOUR + 1 only the first item is due. Its notification id is its display time
        // cast to int, which is why posted looks it up as (int) (now + HOUR).
        onm.processNotificationQueue(now + HOUR + 1);
        Notification first = posted((int) (now + HOUR));
        assertEquals("Energy full", first.tickerText.toString());
        assertEquals(ActivityWithIntentsUPA.class.getName(),
                shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        // After a delivery, code 6 answers 1. Code 8 answers 0 and clears that state, so the
        // following code 6 answers 0.
        assertEquals(1, event(6, 0, 0, null, null));
        assertEquals(0, event(8, 0, 0, null, null));
        assertEquals(0, event(6, 0, 0, null, null));

        // At now + 3h the delayed item is delivered. Its ticker shows the payload "reward=gold",
        // not the message, so the test searches all notifications instead of using an id.
        onm.processNotificationQueue(now + 3 * HOUR);
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> n.tickerText.toString().equals("reward=gold")));
        assertEquals(1, event(6, 0, 0, null, null));
    }

    @Test
    public void removeRemoveAllAndInstant() {
        enable();
        assertEquals(1, event(1, now + HOUR, 0, "A", null));
        assertEquals(0, event(1, now + HOUR, 0, "A", "other payload")); // duplicate: payload not compared
        // Same display time and message, but a different expiry, so the item is accepted as new.
        assertEquals(1, event(1, now + HOUR, now + 2 * HOUR, "A", null)); // another expiry is another item
        // Code 2 removes the item whose display time, expiry and message all match: 1 the first
        // time, 0 once nothing matches.
        assertEquals(1, event(2, now + HOUR, 0, "A", null));
        assertEquals(0, event(2, now + HOUR, 0, "A", null));
        // An item due at now with no message is refused.
        assertEquals(0, event(1, now, 0, null, null));
        // Code 3 empties the queue. It answers 1 while the later-expiring "A" is still queued and
        // 0 once the queue is empty.
        assertEquals(1, event(3, 0, 0, null, null));
        assertEquals(0, event(3, 0, 0, null, null));

        // Code 4 posts at once under id 123 without queueing.
        assertEquals(1, event(4, 0, 0, "Now!", null));
        assertEquals("Now!", posted(123).tickerText.toString());
        assertEquals(0, event(4, 0, 0, null, null));
    }

    @Test
    public void runningGameIsToldInsteadOfTheStatusBarAndQuitKeepsTheService() throws Exception {
        OfflineNotificationManager onm = enable();
        // Code 13 with p1 = 1 marks the game as running. Due items then go to native code instead
        // of the status bar.
        event(13, 1, 0, null, null);
        event(1, now + HOUR, 0, "Boss ready", null);
        ShadowLog.clear();
        onm.processNotificationQueue(now + HOUR);
        // Native delivery shows up as a GameNative log line.
        assertTrue(ShadowLog.getLogsForTag("GameNative").stream().anyMatch(l -> l.msg.equals("javaToNativeSendMessage(1, 0)")));
        assertNull(posted((int) (now + HOUR)));
        assertEquals(1, event(6, 0, 0, null, null));

        // Deleting the flag first shows that the quit call writes it anew.
        etc("onm_on").delete();
        event(13, 0, 0, null, null); // game quit: the enabled flag is written again, the service stays
        assertEquals(1, flagIn(etc("onm_on")));
        assertTrue(OfflineNotificationManager.instance == onm);
    }

    @Test
    public void expiredItemsAreDroppedAndOnlyDueItemsLeaveTheQueue() throws Exception {
        OfflineNotificationManager onm = enable();
        event(1, now + 3 * HOUR, 0, "later", null);
        // This item is due at now + HOUR but expires one millisecond later, so the run at now + 2h
        // drops it unposted.
        event(1, now + HOUR, now + HOUR + 1, "expires", null);
        event(1, now + HOUR, 0, "sooner", null);
        onm.processNotificationQueue(now + 2 * HOUR);
        assertEquals("sooner", posted((int) (now + HOUR)).tickerText.toString());
        // Only "sooner" was posted. "expires" was dropped and "later" is not yet due.
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());

        // the file keeps what is left: displayAt, expiresAt, message and payload as UTF-16LE, NUL-ended
        try (DataInputStream in = new DataInputStream(new FileInputStream(etc("onm")))) {
            // "later" was added with expiry 0 and is stored as Long.MAX_VALUE, so 0 means no
            // expiry.
            assertEquals(now + 3 * HOUR, in.readLong());
            assertEquals(Long.MAX_VALUE, in.readLong());
            byte[] rest = in.readAllBytes();
            // The payload was null and was saved as a copy of the message. This is also why a
            // null-payload item shows its message as ticker text.
            assertEquals("later\0later\0", new String(rest, "UTF-16LE"));
        }
        onm.processNotificationQueue(now + 4 * HOUR);
        // Once nothing is left, the queue file stays but is emptied to zero length.
        assertEquals(0, etc("onm").length());
    }

    @Test
    public void queueAndFlagPersistAcrossServiceStarts() throws Exception {
        enable();
        event(1, now + HOUR, 0, "Saved", "pay");
        // Unloading keeps "onm", and the next enable reads it back.
        OfflineNotificationManager.unloadONMService();

        OfflineNotificationManager again = enable();
        // The reloaded item makes the same add a duplicate.
        assertEquals(0, event(1, now + HOUR, 0, "Saved", null)); // reloaded: a duplicate
        again.processNotificationQueue(now + HOUR);
        // The reloaded item keeps its payload, which becomes the ticker text.
        assertEquals("pay", posted((int) (now + HOUR)).tickerText.toString());

        // Code 11 disables: it answers 0, clears the instance, writes 0 to the flag and makes
        // getONMEnabled false.
        assertEquals(0, event(11, 0, 0, null, null));
        assertNull(OfflineNotificationManager.instance);
        assertEquals(0, flagIn(etc("onm_on")));
        assertFalse(OfflineNotificationManager.getONMEnabled());
        assertEquals(0, event(12, 0, 0, null, null)); // no service: not answered
    }

    @Test
    public void bootRestartsTheServiceOnlyWhenEnabledAndShutdownStopsIt() throws Exception {
        // Writes the flag the game would have left after enabling.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(etc("onm_on")))) {
            out.writeInt(1);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver runs only once the main looper is idled; it then starts the service because
        // the flag reads 1.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // The boot start is only recorded, so the service is built from its Intent as in enable.
        OfflineNotificationManager onm = Robolectric.buildService(OfflineNotificationManager.class, started).create().get();
        assertEquals(1, event(12, 0, 0, null, null));

        // A shutdown broadcast makes the service stop itself and clears the static instance.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        ShadowLooper.idleMainLooper();
        assertNull(OfflineNotificationManager.instance);
        assertTrue(shadowOf(onm).isStoppedBySelf());

        etc("onm_on").delete();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // With no flag file, boot starts nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void toggledByUserFollowsTheStoredFlag() throws Exception {
        OfflineNotificationManager onm = enable();
        OfflineNotificationManager.m_onmEnabled = -1; // as after the user changed it outside the game
        // Stores 0 as the user's new choice.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(etc("onm_on")))) {
            out.writeInt(0);
        }
        // processReceive is called directly with the toggle action instead of going through a
        // broadcast.
        GluOfflineNotify.processReceive(app, new Intent(OfflineNotificationManager.INTENT_ACTION_ONM_TOGGLED));
        assertNull(OfflineNotificationManager.instance);
        assertTrue(shadowOf(onm).isStoppedBySelf());
        // The service stops itself and the stored 0 is left as written.
        assertEquals(0, flagIn(etc("onm_on")));
    }
}
