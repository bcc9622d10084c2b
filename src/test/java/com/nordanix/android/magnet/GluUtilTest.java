/*
 * Checks GluUtil's helpers one area at a time on a started game. The areas are save directories
 * and checksummed saves, binary records and NUL-ended native strings, JSON to MixedHash and back,
 * text and number formatting, an HTTP download from a local server, and loopback sockets. The rest
 * cover input and screen helpers, canvas gradients, text wrapping, random and fixed-point math,
 * Debug output and a status-bar notification. Device's static screen and platform fields are
 * changed only inside try/finally and are restored afterwards.
 */
package com.nordanix.android.magnet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;

/** GluUtil's purposes, one at a time, on the started game (its context comes from the Application). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the canvas records what is drawn
public class GluUtilTest {
    @Before
    public void startGame() {
        // GluUtil is used only after the game activity is up.
        Robolectric.buildActivity(ActivityWithIntentsUPA.class).setup();
    }

    @Test
    public void saveDirectoriesFilesAndChecksummedSaves() throws Exception {
        String save = GluUtil.getLocalSaveDirectory();
        // Both directories end in a slash, so a file name can be appended directly.
        assertTrue(save.endsWith("/app_save/"));
        assertTrue(GluUtil.getSecureSaveDirectory().endsWith("/app_etc/"));
        File text = GluUtil.saveTextFileToNative(new Vector<>(Arrays.asList("one", "two")), "lines.txt");
        assertEquals(new File(save, "lines.txt"), text);
        // Each Vector element is written as one line and read back as one element.
        assertEquals(Arrays.asList("one", "two"), GluUtil.getFileContentsAsVector(text));
        File copy = new File(save, "copy");
        assertTrue(GluUtil.copyFile(text, copy));
        // The offset 4 skips "one\n" in the source. "two\n" is appended to the copy "one\ntwo\n",
        // giving three lines.
        assertTrue(GluUtil.concatenateFile(copy, text, 4));
        assertEquals("one\ntwo\ntwo\n", new String(GluUtil.getFileContentsAsByteArray(copy)));
        File tail = new File(save, "tail");
        // Copying from offset 4 drops the first line, "one\n".
        assertTrue(GluUtil.copyFile(copy, tail, 4));
        assertEquals("two\ntwo\n", new String(GluUtil.getFileContentsAsByteArray(tail)));

        // the game writes etc/tmp, then has it moved into place behind a checksum
        GluUtil.writeByteArrayToFile("progress 42".getBytes(), GluUtil.getTmpSecureFile());
        File saved = GluUtil.getNativeFilePointer("game.sav");
        // saveSecureFile moves etc/tmp into place and deletes the tmp file.
        assertTrue(GluUtil.saveSecureFile(saved));
        assertFalse(GluUtil.getTmpSecureFile().exists());
        // The saved text starts at offset 4; the first four bytes hold the checksum.
        assertEquals("progress 42", new String(GluUtil.getFileContentsAsByteArray(saved, 4)));
        assertTrue(GluUtil.verifySecureFile(saved));
        assertTrue(GluUtil.verifySecureNonNativeFile(saved));
        // A second save fails because there is no tmp file left to move.
        assertFalse(GluUtil.saveSecureFile(saved)); // no tmp file left to move

        try (RandomAccessFile edit = new RandomAccessFile(saved, "rw")) {
            // Offset 13 is 4 bytes of header plus index 9 of "progress 42", which is the '4'.
            // Writing '3' makes the text "progress 32", and both checks then fail.
            edit.seek(13);
            edit.write('3');
        }
        assertFalse(GluUtil.verifySecureFile(saved));
        assertFalse(GluUtil.verifySecureNonNativeFile(saved));
    }

    @Test
    public void binaryRecordsAndNativeStrings() throws Exception {
        File f = GluUtil.getNativeFilePointer("rec");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Fields are written in this order and must be read back in the same order.
            GluUtil.writeBoolean(out, true);
            GluUtil.writeInt(out, -2);
            GluUtil.writeLong(out, 0x0102030405060708L);
            GluUtil.writeString(out, "h\u00e9llo");
            GluUtil.writeByteArray(out, new byte[] {9, 8});
        }
        try (FileInputStream in = new FileInputStream(f)) {
            assertTrue(GluUtil.readBoolean(in));
            assertEquals(-2, GluUtil.readInt(in));
            assertEquals(0x0102030405060708L, GluUtil.readLong(in));
            assertEquals("h\u00e9llo", GluUtil.readString(in));
            byte[] two = new byte[2];
            GluUtil.readByteArray(in, two);
            assertArrayEquals(new byte[] {9, 8}, two);
        }

        char[] ca = GluUtil.stringToNativeCharArray("abc");
        // The native array adds a terminating NUL: 4 chars for "abc", and a length of 3 up to the
        // NUL.
        assertEquals(4, ca.length);
        assertEquals(3, GluUtil.nativeCharArrayLen(ca));
        assertEquals("ab", new String(GluUtil.stringToTruncatedNativeCharArray("abc", 2), 0, 2));
        assertEquals("abc", GluUtil.nativeBAToString(GluUtil.stringToNativeByteArray("abc")));
        byte[] utf8 = GluUtil.utf16ToUtf8("\u00e9\u20ac!", true);
        // Passing true appends a NUL. é becomes C3 A9 and € becomes E2 82 AC.
        assertArrayEquals(new byte[] {(byte) 0xc3, (byte) 0xa9, (byte) 0xe2, (byte) 0x82, (byte) 0xac, '!', 0}, utf8);
        // The NUL is cut off before decoding back.
        assertEquals("\u00e9\u20ac!", GluUtil.utf8ToUtf16(Arrays.copyOf(utf8, 6)));
        // Read big-endian: FF FF FF FE is -2.
        assertEquals(-2, GluUtil.deserializeInt(new byte[] {-1, -1, -1, -2}, 0));
    }

    @Test
    public void jsonToMixedHashAndBack() throws Exception {
        // A nested object becomes a MixedHash, and an array of objects becomes a Vector of
        // MixedHash.
        MixedHash h = GluUtil.parseJSONAsMixedHash(
                "{ \"name\": \"Bro\", \"lvl\": 12, \"vip\": true, \"pos\": { \"x\": 3 }, \"guns\": [ { \"id\": 1 }, { \"id\": 2 } ] }");
        assertEquals("Bro", h.getString("name"));
        assertEquals(12, h.getInt("lvl"));
        assertTrue(h.getBoolean("vip"));
        assertEquals(3, h.getMixedHash("pos").getInt("x"));
        assertEquals(2, h.getMixedHashVector("guns").elementAt(1).getInt("id"));

        JSONObject back = new JSONObject(GluUtil.parseMixedHashAsJSON(h)); // booleans are not written
        assertEquals("Bro", back.getString("name"));
        assertEquals(2, back.getJSONArray("guns").getJSONObject(1).getInt("id"));
        assertFalse(back.has("vip"));

        MixedHash lastSkipped = new MixedHash();
        lastSkipped.putBoolean("b", true);
        lastSkipped.putInt("a", 1);
        lastSkipped.putBoolean("c", false);
        // With booleans both first and last, the output still parses and keeps a.
        assertEquals(1, new JSONObject(GluUtil.parseMixedHashAsJSON(lastSkipped)).getInt("a"));

        assertEquals("2", GluUtil.parseURLParamsAsHashtable("a=1,b=2").get("b"));
        // Pairs split on commas, and a value splits only at its first '='; "q=x=y" gives q =
        // "x=y".
        assertEquals("x=y", GluUtil.parseURLParamsAsBundle("q=x=y").getString("q"));
    }

    @Test
    public void textHexAndNumberFormatting() throws Exception {
        // Cut to 10 characters: "Galaxy Tab".
        assertEquals("Galaxy Tab", GluUtil.safeStringTruncate("Galaxy Tab 10.1", 10));
        assertEquals("short", GluUtil.safeStringTruncate("short", 10));
        assertEquals("0x80", GluUtil.getFourByteHexNice(new byte[] {0, 0, 0, (byte) 0x80}, 0));
        // The four bytes are read big-endian with leading zeros dropped. getIntHexNice, by
        // contrast, pads to 8 digits.
        assertEquals("0x1ff80ff", GluUtil.getFourByteHexNice(new byte[] {1, (byte) 0xff, (byte) 0x80, (byte) 0xff}, 0));
        assertEquals("0x0000abcd", GluUtil.getIntHexNice(0xabcd));
        assertEquals("1,234,567", GluUtil.getBytesStringNice(1234567));
        // 2 << 20 bytes is 2 MB. 5 << 30 is 5120 MB. 3 << 30 bytes divided by 1024 is 3,145,728
        // KB.
        assertEquals("2MB", GluUtil.getMegabyteString(2 << 20));
        assertEquals("5120MB", GluUtil.getMegabyteString(5L << 30));
        assertEquals("3,145,728KB", GluUtil.getKilobyteString(3L << 30));
        // Only the last path segment counts, so the dots in the directories give no extension.
        assertNull(GluUtil.getFileExtension("/data/com.example.game/save/slot1"));
        assertEquals("png", GluUtil.getFileExtension("/data/com.example.game/pic.png"));
        int[] at = {0};
        byte[] size = "640 480".getBytes();
        // at[0] is a cursor that each call moves past the number and the following space.
        assertEquals(640, GluUtil.getNextIntFromByteArray(size, at));
        assertEquals(480, GluUtil.getNextIntFromByteArray(size, at));
        assertEquals("007", GluUtil.intToStringWithLeadingZeroes(7, 3));
        assertEquals("255", GluUtil.hexStringToLongString("FF"));
        // 1205 cents prints as "$12.05".
        assertEquals("$12.05", GluUtil.cashIntToPrintableValue(1205));
        // 50 percent of 1.98 is 0.99; only the first six characters are compared.
        assertEquals("0.9900", GluUtil.getStringCurrencyFromPercent("1.98", 50).substring(0, 6));
        // Runs of whitespace become one space, and trailing whitespace is dropped.
        assertEquals("a b c", new String(GluUtil.minimizeWhitespace("a \t b\n\nc ".toCharArray())));
        assertEquals(Arrays.asList("x", "y", "z"), GluUtil.simpleTokenizer("x;y;z", ";"));
        // A literal replace of each "a" in "aa" with "ab".
        assertEquals("abab", GluUtil.replaceAllNotRegex("aa", "a", "ab"));
        assertEquals(42, GluUtil.safeStringToInt("42"));
        // Text that is not a number gives 0.
        assertEquals(0, GluUtil.safeStringToInt("forty"));
    }

    @Test
    public void downloadsAKnownLengthBodyThatArrivesInParts() throws Exception {
        // Port 0 lets the system pick a free port on loopback.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread http = new Thread(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                // Reads the request until the blank line ends its headers, then replies.
                for (int last = 0, c; (c = in.read()) != -1 && !(last == '\n' && c == '\r'); last = c) {
                }
                OutputStream out = s.getOutputStream();
                // content-length is 10 but only five bytes go out first. After 300 ms the other
                // five follow, so the download must keep reading until all 10 have arrived.
                out.write("HTTP/1.0 200 OK\r\ncontent-length: 10\r\n\r\n01234".getBytes());
                out.flush();
                Thread.sleep(300);
                out.write("56789".getBytes());
                out.flush();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        http.start();
        byte[] body = GluUtil.getByteArrayContentsFromURL("http://127.0.0.1:" + server.getLocalPort() + "/data");
        http.join();
        server.close();
        assertEquals("0123456789", new String(body));
    }

    @Test
    public void socketsOnLoopback() throws Exception {
        ServerSocket server = GluUtil.createServerSocket(0, 5000);
        Socket client = GluUtil.createSocket("127.0.0.1", server.getLocalPort());
        Socket accepted = server.accept();
        client.getOutputStream().write("ping".getBytes());
        byte[] got = new byte[4];
        assertEquals(4, accepted.getInputStream().read(got));
        assertEquals("ping", new String(got));
        accepted.close();
        client.close();
        server.close();
    }

    @Test
    public void screenInputAndDeviceHelpers() {
        assertEquals(KeyEvent.KEYCODE_7, GluUtil.unicodeCharToKeyCode('7'));
        // Digits and capital letters map to their KeyEvent codes.
        assertEquals(KeyEvent.KEYCODE_Q, GluUtil.unicodeCharToKeyCode('Q'));
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The layout field is set through reflection.
        GluUtil.reflectedWindowManagerLayoutParamsSystemUiVisibilityFieldSet(lp, GluUtil.VIEW_STATUS_BAR_HIDE_NAVIGATION);
        assertEquals(GluUtil.VIEW_STATUS_BAR_HIDE_NAVIGATION, lp.systemUiVisibility);
        assertTrue(GluUtil.isNetworkAvailable());
        assertEquals("GONE", GluUtil.viewVisibilityToString(android.view.View.GONE));

        // The original Device values are saved so the finally block can restore them.
        int w = Device.sm_screenWidth, h = Device.sm_screenHeight, api = Device.m_platformVersionI;
        Device.sm_screenWidth = 800; // the device facts as Device holds them
        Device.sm_screenHeight = 480;
        Device.m_platformVersionI = Build.VERSION.SDK_INT;
        try {
            // A fake touch at (37, 5) gives back 37 as its X.
            assertEquals(37, GluUtil.reflectedMotionEventGetX(GluUtil.createFakeMotionEvent(MotionEvent.ACTION_DOWN, 37, 5), 0));
            assertTrue(GluUtil.isWVGA());
            assertFalse(GluUtil.isPortraitMode());
            // At 800x480 the screen counts as WVGA and landscape, and 20 scales to 30.
            assertEquals(30, GluUtil.scaleRelativeToG1(20));
        } finally {
            Device.sm_screenWidth = w;
            Device.sm_screenHeight = h;
            Device.m_platformVersionI = api;
        }
    }

    @Test
    public void drawsGradientsAndWrapsText() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // Ten lines are drawn for rows 0 to 10, moving from red toward blue a tenth at a time.
        GluUtil.drawGradientRect(canvas, new int[] {0xffff0000, 0xff0000ff}, true, 0, 0, 19, 10);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(10, drawn.getLinePaintHistoryCount());
        assertEquals(0xffff0000, drawn.getDrawnLine(0).paint.getColor());
        // The last line is nine tenths of the way: red 255 - 229.5 rounds to 0x19, and blue 229.5
        // to 0xe5.
        assertEquals(0xff1900e5, drawn.getDrawnLine(9).paint.getColor()); // nearly blue

        Paint p = new Paint();
        p.setTextSize(20);
        Vector<String> lines = GluUtil.wrapText("aa bb cc dd", 5, p, 40);
        // At text size 20 each line of width 40 fits two words.
        assertEquals(Arrays.asList("aa bb", "cc dd"), lines);
        Vector<String> shrunk = GluUtil.wrapText("aa bb cc dd", 5, p, 30);
        assertEquals(Arrays.asList("aa bb", "cc dd"), shrunk);
        // At width 30 the paint's text size is lowered to 14 so that the same two lines fit.
        assertEquals(14f, p.getTextSize(), 0f);
    }

    @Test
    public void randomAndFixedPoint() {
        // Sets up the randomizer before getRandomInt is used.
        GluUtil.createRandomizer();
        for (int i = 0; i < 50; i++) {
            int r = GluUtil.getRandomInt(3, 5);
            // The two-argument range includes both ends; the one-argument bound is exclusive.
            assertTrue(r >= 3 && r <= 5);
            assertTrue(GluUtil.getRandomInt(2) < 2);
        }
        assertEquals(1.5f, GluUtil.fixedToFloat(GluUtil.floatToFixed(1.5f)), 0f);
        assertEquals(7, GluUtil.fixedToInt(GluUtil.intToFixed(7)));
        assertEquals(7, GluUtil.lowFixedToInt(GluUtil.intToLowFixed(7)));
        // An xy value packs x in the high 16 bits and y in the low 16.
        assertEquals(3, GluUtil.xyToX((3 << 16) | 9));
        assertEquals(9, GluUtil.xyToY((3 << 16) | 9));
    }

    @Test
    public void debugPrinting() {
        // Turns on debug output so Debug prints to the log.
        Debug.setDebug(true);
        GluUtil.writeByteArrayToFile(new byte[3], GluUtil.getNativeFilePointer("slot1.sav"));
        ShadowLog.clear();
        Debug.printHexDump("dump", new byte[] {0x41, 0x42, 0x0a});
        Debug.printPathFiles();
        String log = ShadowLog.getLogs().toString();
        // The dump prints bytes as uppercase hex separated by spaces, and the path listing
        // includes the saved file.
        assertTrue(log, log.contains("41 42 0A"));
        assertTrue(log, log.contains("slot1.sav"));
    }

    @Test
    public void statusBarNotificationOpensTheGame() {
        // Posts under id 7 with the text as ticker; the content intent opens the game activity.
        GluUtil.sendNotification("Your energy is full", 7);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        assertNotNull(n);
        assertEquals("Your energy is full", n.tickerText.toString());
        assertEquals(ActivityWithIntentsUPA.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
