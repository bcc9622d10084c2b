/*
 * Base for the plugin's Robolectric tests: before each test it clears AInAppPurchase's static iap
 * and sprefs fields, turns DEBUG off, starts an ActivityWithIntentsUPA and empties the log, and
 * after each test it calls AInAppPurchase.destroy. Messages to Unity are read from the shadow log
 * under the tag "Unity", each as "IAP.method(payload)". The field seen is a cursor into those
 * lines that expect and expectNoMore share, so expectations must be written in the order the
 * messages arrive.
 */
package com.nordanix.plugins.ainapppurchase;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.nordanix.android.magnet.ActivityWithIntentsUPA;

/** The started game, with the plugin as a fresh process has it; Unity's messages as they come. */
public abstract class IapRun {
    protected ActivityWithIntentsUPA game;
    /**
     * Index of the first Unity log line not yet consumed. It starts at 0 for each test object,
     * which matches the log emptied in startGame.
     */
    private int seen;

    @Before
    public void startGame() {
        // Static fields outlive a test, so they are nulled here to make each test start as a fresh
        // process would.
        ReflectionHelpers.setStaticField(AInAppPurchase.class, "iap", null);
        ReflectionHelpers.setStaticField(AInAppPurchase.class, "sprefs", null);
        AInAppPurchase.DEBUG = false;
        game = Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup().get();
        ShadowLog.clear();
    }

    @After
    public void destroy() {
        AInAppPurchase.destroy();
    }

    /** A settings file, as the game names at init. */
    protected static String settings(String text) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "iap.properties");
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f.getPath();
    }

    /** Waits for Unity to get method(payload) after what it got before; '*' in payload is any text. */
    protected void expect(String method, String payload) {
        String line = "IAP." + method + "(" + payload + ")";
        StringBuilder regex = new StringBuilder();
        // The limit -1 keeps a trailing empty part, so a final '*' still becomes a wildcard. Each
        // '*' becomes [^|]*, which cannot cross a '|'. For example, "success|TX*|gold" gives the
        // quoted text up to TX, then [^|]*, then the quoted rest.
        for (String part : line.split("\\*", -1)) {
            regex.append(regex.length() == 0 ? "" : "[^|]*").append(Pattern.quote(part));
        }
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
            // A match at i also consumes every unmatched line before it.
            for (int i = seen; i < logs.size(); i++) {
                if (logs.get(i).msg.matches(regex.toString())) {
                    seen = i + 1;
                    return;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        StringBuilder got = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            got.append('\n').append(item.msg);
        }
        fail("Unity did not get " + line + "; it got:" + got);
    }

    /** No more messages came to Unity. */
    protected void expectNoMore() {
        ShadowLooper.idleMainLooper();
        if (ShadowLog.getLogsForTag("Unity").size() > seen) {
            fail("unexpected " + ShadowLog.getLogsForTag("Unity").get(seen).msg);
        }
    }
}
