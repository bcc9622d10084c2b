/*
 * Drives embedded push through GluGServeCallback.pushEvent, whose byte-array answer is null or a
 * short value. The push service is played by broadcasting its intents and idling the main looper
 * so IntentReceiver handles them. Setup sets the static ENABLED flag back to true, sends event 7
 * to drop any pending push, and calls IntentReceiver.setEnabledDisabled. Tests check the stored
 * key and secret, the saved toggle file "ep", the pending alert and extra, and what native code is
 * told.
 */
package com.nordanix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.nordanix.android.magnet.ActivityWithIntentsUPA;
import com.nordanix.android.magnet.GluUtil;
import com.urbanairship.push.IntentReceiver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Push as the game drives it through GluGServeCallback.pushEvent; a broadcast plays the push service. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;

    @Before
    public void startGame() {
        Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup();
        app = RuntimeEnvironment.getApplication();
        GluEmbeddedPush.ENABLED = true; // a fresh process
        // Event 7 consumes any pending push left over from an earlier test.
        push(7, 0, null);
        IntentReceiver.setEnabledDisabled();
    }

    private static byte[] push(int event, int subType, String extra) {
        // The extra string is sent as platform-default bytes.
        return GluGServeCallback.pushEvent(event, subType, extra == null ? null : extra.getBytes());
    }

    private void serviceSends(String action, String extraName, String value, String extra) {
        // The value goes under the given extra name, and the optional extra string under
        // EXTRA_EXTRA.
        Intent intent = new Intent(action).putExtra(extraName, value).putExtra(IntentReceiver.EXTRA_EXTRA, extra);
        app.sendBroadcast(intent);
        // Idling runs the receiver before serviceSends returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void registerAndTheUserToggleIsSavedAndReadBack() throws Exception {
        assertNull(push(8, 0, "app-key"));
        assertNull(push(9, 0, "app-secret"));
        // Events 8 and 9 store the key and secret, and 10 registers; none of them answers.
        assertNull(push(10, 0, null));
        assertEquals("app-key", IntentReceiver.sm_key);
        assertEquals("app-secret", IntentReceiver.sm_secret);
        // Event 2 answers null while push is on and {1} while the user has it off.
        assertNull(push(2, 0, null));

        assertNull(push(3, 0, null)); // the user turns push off
        File ep = new File(GluUtil.getSecureSaveDirectory(), "ep");
        byte[] saved = Files.readAllBytes(ep.toPath());
        // Turning push off writes a 256-byte "ep" file whose first byte is the choice, 0 for off.
        assertEquals(256, saved.length);
        assertEquals(0, saved[0]);
        assertArrayEquals(new byte[] {1}, push(2, 0, null));

        GluEmbeddedPush.ENABLED = true; // the next start: registering loads the user's choice
        push(10, 0, null);
        // Registering again reloads the saved off choice, so event 2 still answers {1}.
        assertArrayEquals(new byte[] {1}, push(2, 0, null));

        // Subtype 1 turns push back on and writes 1 into the first byte.
        push(3, 1, null);
        assertEquals(1, Files.readAllBytes(ep.toPath())[0]);
        assertNull(push(2, 0, null));
    }

    @Test
    public void receivedPushBecomesThePendingAlertAndExtraAndTheGameIsTold() {
        assertNull(push(4, 0, null));
        // With nothing received, events 4 and 5 both answer null.
        assertNull(push(5, 0, null));
        ShadowLog.clear();
        serviceSends(IntentReceiver.ACTION_PUSH_RECEIVED, IntentReceiver.EXTRA_ALERT, "Double XP \u00e9v\u00e9nement", "xp=2");
        // A received push tells native code with the message (0, 0).
        assertTrue(ShadowLog.getLogsForTag("GameNative").stream().anyMatch(l -> l.msg.equals("javaToNativeSendMessage(0, 0)")));
        assertArrayEquals(new byte[] {1}, push(4, 0, null));
        // Event 4 flags a pending push with {1}. Event 5 gives the alert as UTF-8 ending in NUL,
        // so each é takes two bytes. Event 6 gives the extra the same way.
        assertArrayEquals("Double XP \u00e9v\u00e9nement\0".getBytes(StandardCharsets.UTF_8), push(5, 0, null));
        assertArrayEquals("xp=2\0".getBytes(), push(6, 0, null));
        assertNull(push(7, 0, null)); // the game consumes it
        assertNull(push(4, 0, null));
        assertNull(push(5, 0, null));

        serviceSends(IntentReceiver.ACTION_REGISTRATION_FINISHED, IntentReceiver.EXTRA_APID, "apid-7", null);
        // The registration-finished broadcast stores the APID given by the service.
        assertEquals("apid-7", GluEmbeddedPush.getUserAPID());

        serviceSends(IntentReceiver.ACTION_NOTIFICATION_OPENED, IntentReceiver.EXTRA_ALERT, "Double XP", null);
        // Opening the notification starts the game activity.
        assertEquals(ActivityWithIntentsUPA.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushIsDroppedWhileTheUserHasItOff() {
        push(3, 0, null);
        serviceSends(IntentReceiver.ACTION_PUSH_RECEIVED, IntentReceiver.EXTRA_ALERT, "Sale!", null);
        // While push is off, a received push leaves no pending alert.
        assertNull(push(5, 0, null));
    }
}
