package com.nordanix.android.magnet;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;


public class GluUtil {
	public static final int						ANCHOR_TOP			= 1<<0;
	public static final int						ANCHOR_LEFT			= 1<<1;
	public static final int						ANCHOR_BOTTOM		= 1<<2;
	public static final int						ANCHOR_RIGHT		= 1<<3;
	public static final int						ANDROID_ANCHOR_TOP_LEFT    = 0;
	public static final int						ANDROID_ANCHOR_CENTER_LEFT    = 4;
	public static final int						ANDROID_ANCHOR_BOTTOM_LEFT    = 0x08;
	public static final int						ANDROID_ANCHOR_TOP_CENTER    = 0x01;
	public static final int						ANDROID_ANCHOR_CENTER_CENTER    = 0x05;
	public static final int						ANDROID_ANCHOR_BOTTOM_CENTER    = 0x09;
	public static final int						ANDROID_ANCHOR_TOP_RIGHT    = 0x02;
	public static final int						ANDROID_ANCHOR_CENTER_RIGHT    = 0x06;
	public static final int						ANDROID_ANCHOR_BOTTOM_RIGHT    = 0x0a;
	public static final int						ANDROID_ANCHOR_TOP		= 0;
	public static final int						ANDROID_ANCHOR_LEFT		= 0;
	public static final int						ANDROID_ANCHOR_BOTTOM		= 1<<3;
	public static final int						ANDROID_ANCHOR_RIGHT		= 1<<1;
	public static final int						ANDROID_ANCHOR_VCENTER		= 1<<2;
	public static final int						ANDROID_ANCHOR_HCENTER		= 1<<0;

	public static final int						ANDROID_OS_1_0		= 1;
	public static final int						ANDROID_OS_1_1		= 2;
	public static final int						ANDROID_OS_1_5		= 3;
	public static final int						ANDROID_OS_1_6		= 4;
	public static final int						ANDROID_OS_2_0		= 5;
	public static final int						ANDROID_OS_2_0_1	= 6;
	public static final int						ANDROID_OS_2_1		= 7;
	public static final int						ANDROID_OS_2_2		= 8;
	public static final int						ANDROID_OS_2_3		= 9;
	public static final int						ANDROID_OS_2_3_3	= 10;
	public static final int						ANDROID_OS_3_0		= 11;
	public static final int						ANDROID_OS_3_1		= 12;
	public static final int						ANDROID_OS_3_2		= 13;
	public static final int						ANDROID_OS_4_0		= 14;

	public static final int						BLEND_SHIFT	= 7;
	public static final float					RAD_90DEG	= (float) (Math.PI/2d);
	public static final int						SOCKET_BUFFER_SIZE	= 1024*8;
		
	public static final int						INPUTDEVICE_SOURCE_UNKNOWN	= 0;
	public static final int						INPUTDEVICE_SOURCE_KEYBOARD	= 0x00000101;
	public static final int						INPUTDEVICE_SOURCE_DPAD		= 0x00000201;
	public static final int						INPUTDEVICE_SOURCE_TOUCHSCREEN	= 0x00001002;
	public static final int						INPUTDEVICE_SOURCE_MOUSE	= 0x00002002;
	public static final int						INPUTDEVICE_SOURCE_TOUCHPAD	= 0x00100008;
	public static final int						INPUTDEVICE_SOURCE_TRACKBALL	= 0x00010004;

	public static final int						CONFIGURATION_NAVIGATIONHIDDEN_UNDEFINED	= 0;
	public static final int						CONFIGURATION_NAVIGATIONHIDDEN_NO		= 1;
	public static final int						CONFIGURATION_NAVIGATIONHIDDEN_YES		= 2;
	
	public static final int						NETWORK_TYPE_LTE	= 13;
	
	public static final int FEATURE_ACTION_BAR = 8;
	public static final int FEATURE_ACTION_BAR_OVERLAY = 9;
	public static final int FEATURE_ACTION_MODE_OVERLAY = 10;
	
	public static final int	VIEW_STATUS_BAR_HIDDEN	= 0x00000001;
	public static final int	VIEW_STATUS_BAR_VISIBLE	= 0x00000000;
	public static final int	VIEW_STATUS_BAR_HIDE_NAVIGATION	= 0x00000002;
	
	public static final char	b0000011111000000 = '\u07c0';
	public static final char	b00001111 = '\u000f';
	public static final char	b0000111111000000 = '\u0fc0';
	public static final char	b00111111 = '\u003f';
	public static final char	b10000000 = '\u0080';
	public static final char	b11000000 = '\u00c0';
	public static final char	b11100000 = '\u00e0';
	
	public static final long	INFINITY			= 0x7fffffff;
	public static final long	NEGATIVE_INFINITY	= -0x7fffffff;
	public static final long	INFINITY_L		= 0x7fffffffffffffffL;
	public static final long	NEGATIVE_INFINITY_L	= -0x7fffffffffffffffL;	
	public static final int		MIME_TYPE_JPG		= 0x00ffd8;
	public static final int		MIME_TYPE_PNG		= 0x89504e47;
	public static final int		MIME_TYPE_GIF		= 0x47494638;
	public static final int		MIME_TYPE_BMP		= 0x0000424d;
	public static final int		MIME_TYPE_UNKNOWN	= -1;

	
	public static final int		NOTIFICATION_DOWNLOAD_DONE	= 1;	
	public static final String LINE_BREAK = "\n";
	
	public static final int	MINIMUM_REASONABLE_WVGA_DIMENSION = 480;
	public static final int	MINIMUM_REASONABLE_DVGA_DIMENSION = 640;
	public static final int	MINIMUM_REASONABLE_QXGA_DIMENSION = 1280;
	
	// the activity launched when a notification is tapped
	public static Class getActivityClass() {
		return ActivityWithIntentsUPA.class;
	}

	private static Context	sm_context		= null;
	private static String	sm_appName		= "Example";
	public static Thread	WALLPAPER_THREAD	= null;
	public static int		sm_wallpaperWidth	= 1;
	public static int		sm_wallpaperHeight	= 1;

	public static final Class[] DIALOG_CALLBACK_PARAMS = new Class[] { Integer.TYPE };
	public static final Class[] PARAMS_INT = new Class[] { Integer.TYPE };
	public static final Class[] PARAMS_BOOLEAN = new Class[] { Boolean.TYPE };

	
	public static final LightingColorFilter CF_BUTTON_SELECTED = new LightingColorFilter(0xFFFFFF, 0x00D38100);
	public static final LightingColorFilter CF_BUTTON_DEFAULT = new LightingColorFilter(0XFFFFFF, 0X00A0A0A0);
	public static final LightingColorFilter CF_BUTTON_DARK = new LightingColorFilter(0xFFFFFF, 0x00464646);

	//for creating notifications
	public static int		sm_notID	= 100;
	
	public static Random	randomizer	= null;

	public static List<byte[]> baaToListBA(byte[][] baa) {
		List<byte[]> list;
		if (baa == null) {
			list = null;
		} else {
			list = new ArrayList<byte[]>();
			for (byte[] ba : baa) {
				list.add(ba);
			}
		}
		return list;
	}

	public static final boolean[] byteArrayToBooleanArray(byte[] ba) {
		boolean[] za = new boolean[ba.length];
		for (int i = 0; i < za.length; i++) {
			za[i] = ba[i] > 0;
		}
		return za;
	}

	public static final char[] byteArrayToCharArray(byte[] ba) {
		char[] ca = new char[ba.length];
		for (int i = 0; i < ba.length; i++) {
			ca[i] = (char) ba[i];
		}
		return ca;
	}

	public static void cancelAllNotifications() {
		Context context = getBestContext();
		if (context != null) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();		 
		}
	}

	public static boolean checkPermission(String permName) {
		Context context = getBestContext();
		return ((context != null) && (context.checkCallingOrSelfPermission(permName) == PackageManager.PERMISSION_GRANTED));
	}

	public static boolean concatenateFile(File destFile, File srcFile) {
		return concatenateFile(destFile, srcFile, 0);
	}
	
	public static boolean concatenateFile(File destFile, File srcFile, int srcOffset) {
		boolean bRes = false;
		log("Adding " + srcFile.getAbsolutePath() + " onto " + destFile.getAbsolutePath());
		try (FileInputStream fis = new FileInputStream(srcFile);
			FileOutputStream fos = new FileOutputStream(destFile, true)) {
			if (srcOffset > 0) {
				fis.skip(srcOffset);
			}

			byte[] buffer = new byte[(int) srcFile.length() - srcOffset];
			int readCount = fis.read(buffer);
			fos.write(buffer, 0, readCount);
			fis.close();
			fos.close();

			if (destFile.exists()) {
				bRes = true;
			}

		} catch(Exception e) {
			log("Warning: Cannot concatenate onto " + getRelativeFilename(destFile.getAbsolutePath()) + ": " + e, e);
		}

		return bRes;
	}

	public static boolean copyFile(File srcFile, File destFile) {
		return copyFile(srcFile, destFile, 0);
	}

	public static boolean copyFile(File srcFile, File destFile, int srcOffset) {

		boolean bRes = false;

		log("Copying " + srcFile.getAbsolutePath() + " to " + destFile.getAbsolutePath());
		try (FileInputStream fis = new FileInputStream(srcFile);
			FileOutputStream fos = new FileOutputStream(destFile, false)) {

			if (srcOffset > 0) {
				fis.skip(srcOffset);
			}

			byte[] buffer = new byte[32768];
			int readCount;
			while ((readCount = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, readCount);
			}

			fis.close();
			fos.close();

			if (destFile.exists()) {
				if (srcFile.length() - srcOffset == destFile.length()) {
					bRes = true;
				}
			}

		} catch(Exception e) {
			log("Warning: Cannot copy " + getRelativeFilename(srcFile.getAbsolutePath()) + ": " + e, e);
		}

		return bRes;
	}

	public static void	copyRectToRectF(Rect source, RectF target) {
		target.top		= source.top;
		target.bottom	= source.bottom;
		target.left		= source.left;
		target.right	= source.right;
	}

	/**
	 * Copies a simple list of strings.
	 */
	public static ArrayList<String> copyStringList(List<String> src) {
		ArrayList<String> ret = new ArrayList<String>();
		for (String s : src) {
			ret.add(s);
		}
		return ret;
	}

	public static final int			calcFullBlendedColor(int origColor, int percentage) {
		return (((unsignedByteToInt((origColor & 0xff000000) >> 24) * percentage) >> BLEND_SHIFT) << 24)
				| (((((origColor & 0x00ff0000) >> 16) * percentage) >> BLEND_SHIFT) << 16)
				| (((((origColor & 0x0000ff00) >> 8) * percentage) >> BLEND_SHIFT) << 8)
				| (((origColor & 0x000000ff) * percentage) >> BLEND_SHIFT);
	}
	
	public static final int			calcPartialBlendedColor(int origColor, int percentage) {
		int a = (((((origColor & 0x00ff0000) >> 16) * percentage) >> BLEND_SHIFT) << 16);
		int b = (((((origColor & 0x0000ff00) >> 8) * percentage) >> BLEND_SHIFT) << 8);
		int c = (((origColor & 0x000000ff) * percentage) >> BLEND_SHIFT);
		return a | b | c;
	}

	/**
	 * Adjust the line length for a round rect based on the position along the rect.
	 */
	private static final float	calcRoundRectLineReduction(int coord, int dimensionSize, int cornerRadius) {
		float dist = Math.min(coord + 1, dimensionSize - coord);
		float ret;
		if (dist >= cornerRadius) {
			ret = 0;
		} else {
			ret = cornerRadius * (float) (1 - Math.sin(dist / cornerRadius * RAD_90DEG));
			if (ret > cornerRadius) {
				Debug.log("Math error with calcRoundRectLineReduction. ret=" + ret + "   radius=" + cornerRadius);
			}
		}
		return ret;
	}

	public static String			cashIntToPrintableValue(int cash) {
		String ret;
		if (cash == 0) {
			ret = "FREE";
		} else {
			int cents = cash % 100;
			ret =	"\u0024" + (cash / 100) + "." +
							((cents < 10) ? "0"+cents : cents+"");
		}
		
		return ret;
	}

	public static final byte[]		charArrayToByteArray(char[] ca) {
		return charArrayToByteArray(ca, false);
	}

	public static final byte[]		charArrayToByteArray(char[] ca, boolean nullTerm) {
		byte[] ba = new byte[ca.length + (nullTerm ? 1 : 0)];

		for (int i = 0; i < ca.length; i++) {
			ba[i] = (byte) ca[i];
		}

		if (nullTerm) {
			ba[ca.length] = 0;
		}

		return ba;
	}

	public static MotionEvent createFakeMotionEvent(int action, int x, int y) {
		return MotionEvent.obtain(20L, System.currentTimeMillis(), action, x, y, 0);
	}

	/**
	 * Joins every columns-th char array into one array per column; the first entry holds the source count.
	 */
	public static char[][] createLongNativeCAListFromNativeCharDoubleArray(char[][] source, int columns) {
		char[][] ret = new char[columns + 1][];
		ret[0] = new char[] { (char) source.length, '\0' };
		for (int col = 0; col < columns; col++) {
			int len = 0;
			for (int j = col; j < source.length; j += columns) {
				len += source[j].length;
			}
			char[] joined = new char[len];
			int pos = 0;
			for (int j = col; j < source.length; j += columns) {
				System.arraycopy(source[j], 0, joined, pos, source[j].length);
				pos += source[j].length;
			}
			ret[col + 1] = joined;
		}
		return ret;
	}

	public static void createNoMedia(String dirParam) {
		String dir = filePathWithEnder(dirParam);
		dir += ".nomedia";
		
		File f = new File(filePathWithEnder(dir));

		if (!f.exists()) {
			try {
				log("Creating .nomedia file...");
				FileOutputStream fos = new FileOutputStream(f, false);
				fos.write(0x30);
				fos.close();
			} catch (Exception e) {
				log("Failed to create .nomedia file for some reason.", e);
			}
		}
	}

	public static void				createRandomizer() {
		randomizer = new Random(System.currentTimeMillis());
	}

	public static ServerSocket		createServerSocket(int port) {
		return createServerSocket(port, 0);
	}

	public static ServerSocket		createServerSocket(int port, int timeout) {
		ServerSocket socket;
		try {
			socket = new ServerSocket();
			socket.setSoTimeout(timeout);
			socket.bind(new InetSocketAddress(port));
		} catch (Exception e) {
			log("Server socket failed.", e);
			socket = null;
		}

		return socket;
	}

	public static Socket			createSocket(String ip, int port) {
		Socket socket = null;
		try {
			socket 	= new Socket();
			socket.setKeepAlive(true);
			socket.setSoTimeout(0);
			socket.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
			socket.setSendBufferSize(SOCKET_BUFFER_SIZE);

			socket.connect(new InetSocketAddress(ip, port));
		} catch (Exception e) {
			log("Client socket failed.", e);
			socket = null;
		}

		return socket;
	}

	public static HttpURLConnection	createURLConnection(String url, int resumeAt) throws Exception {
		return createURLConnection(url, resumeAt, -1);
	}

	public static HttpURLConnection			createURLConnection(String url, int resumeAt, int length) throws Exception {

		HttpURLConnection con = (HttpURLConnection) (new URL(url)).openConnection();

		con.setIfModifiedSince(0);

		if (resumeAt >= 0 && length > 0) {
			log("Range: bytes="+resumeAt+"-"+((resumeAt+length)-1)+"\nresumeAt="+resumeAt+"   length="+length);
			con.addRequestProperty("Range", "bytes="+resumeAt+"-"+((resumeAt+length)-1));			
		} else if (resumeAt > 0) {
			log("Range: bytes="+resumeAt+"-");
			con.addRequestProperty("Range", "bytes="+resumeAt+"-");			
		}

		con.setReadTimeout(1000 * 60);

		return con;
	}

	public static void					deserializeBA(byte[] sourceBA, byte[] destBA, int srcOffs) {
		for (int i = 0; i < destBA.length; i++) {
			destBA[i] = sourceBA[srcOffs + i];
		}
	}

	public static int					deserializeInt(byte[] ba, int offs) {
		return (unsignedByteToInt(ba[offs]) << 24) | (unsignedByteToInt(ba[offs + 1]) << 16) | (unsignedByteToInt(ba[offs + 2]) << 8)
				| (unsignedByteToInt(ba[offs + 3]));
	}

	public static boolean				determineDistinctMultiTouchBroken() {	
		boolean ret = false;
		
		if(Device.m_platformVersionI < ANDROID_OS_2_2) {
			Debug.log("API level too low to check for distinct(broken, i.e. Nexus One) multi-touch.");
		} else {
			PackageManager pm = GluUtil.getBestContext().getPackageManager();
			
			try {
				Boolean touchPossible = (Boolean)GluUtil.getMethod(
						"android.content.pm.PackageManager", "hasSystemFeature", 
						new Class[] { Class.forName("java.lang.String") })
						.invoke(pm, "android.hardware.touchscreen.multitouch.distinct");
				
				Debug.log("Distinct Multi touch possible = " + touchPossible);
				
				//note: logic inverted because I want to find broken
				ret = !touchPossible.booleanValue();
			} catch(Exception e) {
				Debug.log("Error with determineDistinctMultiTouchPossible", e);
			}
		}
		return ret;
	}
		
	public static boolean				determineMultiTouchPossible() {	
		boolean mtPos = false;

		if(GluUtil.getBestContext() == null) {
			//if this is called too early, it'll NPE
		} else if(Device.m_platformVersionI < ANDROID_OS_2_0) {
			mtPos = false;
			Debug.log("API level too low for multi-touch.");
		} else {
			PackageManager pm = GluUtil.getBestContext().getPackageManager();
			
			try {
				Boolean touchPossible = (Boolean)GluUtil.getMethod(
						"android.content.pm.PackageManager", "hasSystemFeature", 
						new Class[] { Class.forName("java.lang.String") })
						.invoke(pm, "android.hardware.touchscreen.multitouch");
				
				Debug.log("Multi touch possible = " + touchPossible);
				mtPos = touchPossible.booleanValue();
			} catch(Exception e) {
				Debug.log("Error with determineMultiTouchPossible", e);
			}
		}
		return mtPos;
	}
	
	public static boolean				deviceNeedsVirtualCoreButtons() {
		return Device.m_platformVersionI >= ANDROID_OS_3_0;
	}
	
	public static void					doStandardActivityConfiguration(Activity a) {
		a.requestWindowFeature(Window.FEATURE_NO_TITLE);
		a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		if(Device.m_platformVersionI >= ANDROID_OS_3_0 && Device.m_platformVersionI < ANDROID_OS_4_0) {
			a.getWindow().clearFlags(0x700);
		}
	}
	
	/**
	 * One-stop setup for a ViewGroup: focusable, visible and, on 3.0+, status bar hidden.
	 */
	public static void					doStandardViewGroupConfiguration(ViewGroup vg) {
		vg.setFocusable(true);
		vg.setFocusableInTouchMode(true);
		vg.setVisibility(View.VISIBLE);
		
		if(Device.m_platformVersionI >= ANDROID_OS_3_0) {
			log("Before system UI view visibility: " + GluUtil.viewVisibilityToString(GluUtil.reflectedViewGetSystemUiVisibility(vg)));
			GluUtil.reflectedViewSetSystemUiVisibility(vg, GluUtil.VIEW_STATUS_BAR_HIDDEN);
			log("After system UI view visibility: " + GluUtil.viewVisibilityToString(GluUtil.reflectedViewGetSystemUiVisibility(vg)));
		}
	}
	
	public static boolean				doesClassExist(String className) {
		try {
			Debug.log("Testing class... " + className);
			Class.forName(className);
			Debug.log("Found!");
			return true;
		} catch (ClassNotFoundException e) {
			Debug.log("Class not found.");
		} catch (ExceptionInInitializerError e) {
			Debug.log("Class failed to initialize. Weird, but at least we don't need it...");
		} catch (LinkageError e) {
			Debug.log("Class failed to link.");
		}
		
		return false;
	}
	
	public static Paint m_gradientPaint = null;
	
	public static void drawGradientRect(Canvas canvas, boolean saveRestore, int[] colors, boolean horizontal,
			int position1, int fillStart, int position2, int fillFinish) {
		
		drawGradientRoundRect(canvas, saveRestore, colors, horizontal, position1, fillStart, position2, fillFinish, 0, 1);
	}
	public static void drawGradientRect(Canvas canvas, int[] colors, boolean horizontal, int position1, int fillStart, int position2, int fillFinish) {
		drawGradientRect(canvas, colors, horizontal, position1, fillStart, position2, fillFinish, 1);
	}
	
	public static void drawGradientRect(Canvas canvas, int[] colors, boolean horizontal, int position1, int fillStart, int position2, int fillFinish, int fillPerPixel) {
		drawGradientRoundRect(canvas, colors, horizontal, position1, fillStart, position2, fillFinish, 0, fillPerPixel);
		
	}
	
	public static void drawGradientRoundRect(Canvas canvas, boolean saveRestore, int[] colors, boolean horizontal,
			int position1, int fillStart, int position2, int fillFinish, int roundEdgeRadius, int fillPerPixel) {
		
		if ((colors.length & 0x1) != 0) {
			Debug.log("Drawing a gradient rect with an odd number of colors. This could crash...");
		}
		
		if (m_gradientPaint == null) {
			m_gradientPaint = new Paint();
		}
		
		m_gradientPaint.setStrokeWidth(fillPerPixel);
		
		if(roundEdgeRadius == 0 && !saveRestore) {
			m_gradientPaint.setAntiAlias(false);
		} else {
			m_gradientPaint.setAntiAlias(true);			
		}	
		
		//for vertical gradients swap the line coordinates with the fill coordinates
		int w;
		if (!horizontal) {
			w = position2;
			position2 = fillFinish;
			fillFinish = w;
			w = position1;
			position1 = fillStart;
			fillStart = w;
		}
		
		int numIntermediateColors = colors.length >> 1;
		int dim = fillFinish - fillStart + 1;

		int[] colorStartsStops = new int[numIntermediateColors + 1];
		
		colorStartsStops[0] = fillStart;
		colorStartsStops[colorStartsStops.length - 1] = fillFinish;
		for (int i = 1; i < colorStartsStops.length - 1; i++) {
			colorStartsStops[i] = ((((fillFinish - fillStart) * i) / numIntermediateColors) + fillStart);
		}
		
		float width;
		
		for (int colorIndex = 0; colorIndex < numIntermediateColors; colorIndex++) {
			int colorStart = colorStartsStops[colorIndex];
			int colorStop = colorStartsStops[colorIndex + 1];
			for (int pos = colorStart; pos < colorStop; pos += fillPerPixel) {
				m_gradientPaint.setColor(saveRestore ? findMedianColorAndAlpha(pos,
						colorStart, colorStop,
						colors[colorIndex << 1],
						colors[(colorIndex << 1) | 1]) :
							findMedianColor(pos,
									colorStart, colorStop,
									colors[colorIndex << 1],
									colors[(colorIndex << 1) | 1]));
				if (roundEdgeRadius == 0) {
					width = 0;
				} else {
					width = calcRoundRectLineReduction(pos - fillStart, dim, roundEdgeRadius);
				}
				
				if (horizontal) {
					canvas.drawLine(position1 + width, pos, position2 - width, pos, m_gradientPaint);				
				} else {
					canvas.drawLine(pos, position1 + width, pos, position2 - width, m_gradientPaint);
				}
			}
		}
	}
	
	public static void drawGradientRoundRect(Canvas canvas, int[] colors, boolean horizontal, int position1, int fillStart, int position2, int fillFinish, int roundEdgeRadius) {
		drawGradientRoundRect(canvas, colors, horizontal, position1, fillStart, position2, fillFinish, roundEdgeRadius, 1);
	}
	public static void drawGradientRoundRect(Canvas canvas, int[] colors, boolean horizontal, int position1, int fillStart, int position2, int fillFinish, int roundEdgeRadius, int fillPerPixel) {
		drawGradientRoundRect(canvas, false, colors, horizontal, position1, fillStart, position2, fillFinish, roundEdgeRadius, fillPerPixel);
	}

	public static void drawImage(Canvas canvas, Drawable image, int posX, int posY) {
		drawImage(canvas, image, posX, posY, false);
	}
  
	public static void drawImage(Canvas canvas, Drawable image, int x1, int y1, final int x2, final int y2) {
		drawImage(canvas, image, x1, y1, x2, y2, false);
	}
	
	public static void drawImage(Canvas canvas, Drawable image, int x1, int y1, final int x2, final int y2,
			final boolean alignRight) {
	
		image.setBounds(
				alignRight ? (x1 - (image.getIntrinsicWidth() - 1)) : x1,
				y1, x2, y2);
		image.draw(canvas);
	}
	
	public static void drawImage(Canvas canvas, Drawable image, int posX, int posY,
			boolean alignRight) {
		drawImage(canvas, image, posX, posY, posX + image.getIntrinsicWidth() - 1, posY + image.getIntrinsicHeight() - 1, alignRight);
	}
  
	public static void drawImageTiled(Canvas canvas, Drawable image, int x1, int y1, final int x2,
			final int y2) {
		int imgWidth = image.getIntrinsicWidth();
		int imgHeight = image.getIntrinsicHeight();
		int x = x1;

		canvas.save();
		canvas.clipRect(x1, y1, x2, y2);
		
		while (x < x2) {
			int y = y1;
			while (y < y2) {
				image.setBounds(x, y, x + imgWidth, y + imgHeight);
				image.draw(canvas);
				y += imgHeight;
			}

			x += imgWidth;
		}
		
		canvas.restore();
	}

	// draw a dot and then translate from the left-most point to figure out which
	// corner we next need to draw
	public static void drawRoundEdge(final Canvas canvas, final Paint paint, final int x0, final int y0, final int anchor) {
		// draw center dot
		canvas.drawPoint(x0, y0, paint);

		// draw left/right dot
		float a = x0 + ((anchor & ANCHOR_RIGHT) == ANCHOR_RIGHT ? -1 : 1);
		float b = y0 + ((anchor & ANCHOR_BOTTOM) == ANCHOR_BOTTOM ? -1 : 1);

		canvas.drawPoint(a, b, paint);


		int m,n;
		if ((anchor & ANCHOR_BOTTOM) == ANCHOR_BOTTOM) {
			m = y0 - 3;
			n = y0 - 1;
		} else {
			m = y0 + 1;
			n = y0 + 3;
		}
		int q, r;
		if ((anchor & ANCHOR_RIGHT) == ANCHOR_RIGHT) {
			q = x0 - 3;
			r = x0 - 1;
		} else {
			q = x0 + 1;
			r = x0 + 3;
		}

		// draw horizontal line
		for (int i = q; i <= r; i++) {
			canvas.drawPoint(i, y0, paint);
		}

		// draw vertical line
		for (int i = m; i <= n; i++) {
			canvas.drawPoint(x0, i, paint);
		}
	}

	public static long fileModifiedInMillisecondsSince1970(String filename) {
		File f = new File(filename);

		if (!f.exists()) {
			return 0;
		}

		return f.lastModified();
	}

	public static long fileModifiedInSecondsSince1970(String filename) {
		return (fileModifiedInMillisecondsSince1970(filename) / 1000);
	}

	public static final String filePathNoEnder(String path) {
		String ret;
		if (path == null || path.equals("")) {
			ret = ".";
		} else {
			if (path.endsWith("/")) {
				ret = path.substring(0, path.length() - 1);
			} else {
				ret = path;
			}

			if (ret == null || ret.equals("")) {
				ret = ".";
			}
		}
		return ret;
	}
  
	public static final String filePathWithEnder(String path) {
		return (GluUtil.filePathNoEnder(path)+"/");
	}

	public static int findMedianColor(int x, int start, int stop, int c1, int c2) {
		int ratio = ((x - start) << BLEND_SHIFT) / (stop - start);
		int firstHalf = calcPartialBlendedColor(c1, 0x80 - ratio) - 0x1000000;
		int secondHalf = calcPartialBlendedColor(c2, ratio);
		return firstHalf + secondHalf;
	}
	
	public static int findMedianColorAndAlpha(int x, int start, int stop, int c1, int c2) {
		int ratio = ((x - start) << BLEND_SHIFT) / (stop - start);
		int firstHalf = calcFullBlendedColor(c1, 0x80 - ratio);
		int secondHalf = calcFullBlendedColor(c2, ratio);
		return firstHalf + secondHalf;
	}

	public static float fixedToFloat(int a) {
		return (a / 65536f);
	}

	public static int fixedToInt(int a) {
		return a >> 16;
	}

	public static int floatToFixed(float a) {
		return (int) (a * 65536.0f);
	}

	/**
	 * Returns the app's data directory: the path of the private "etc" directory minus its last three characters.
	 */
	public static String getBaseGameDataDirectory() {
		String dir = getBestContext().getDir("etc", Context.MODE_PRIVATE).getAbsolutePath();
		return dir.substring(0, dir.length() - 3);
	}

	public static Context getBestContext() {
		return sm_context;
	}

	public static byte[] getByteArrayContentsFromURL(String url) {
		return getByteArrayContentsFromURL(url, true);
	}
	
	public static byte[] getByteArrayContentsFromURL(String url, boolean convToString) {
		byte[] ba = null;
		try {
			ba = getByteArrayContentsFromURLConnection(GluUtil.createURLConnection(url, 0), convToString);
		} catch(Exception e) {
		}
		return ba;
	}

	/**
	 * Download data for a URL already setup, with a specific server response code.
	 */
	public static byte[] getByteArrayContentsFromURLConnection(HttpURLConnection con, int responseCode,
			boolean convToString) {
		byte[] ba = null;
		try {
			if (responseCode == HttpURLConnection.HTTP_OK) {
				int contentLength = getContentLength(con, convToString);
				log("contentLength=" + contentLength);
				InputStream is = con.getInputStream();

				if (contentLength > 0) {
					ba = new byte[contentLength];
					for (int got = 0, n; got < contentLength && (n = is.read(ba, got, contentLength - got)) != -1; got += n);
				} else {
					// no content-length available: grow the buffer as data arrives
					log("Reading content the hard way...");
					byte[] temp = new byte[8192];
					int readCount;
					while ((readCount = is.read(temp)) != -1) {
						log("readCount=" + readCount);
						if (readCount > 0) {
							if (ba == null) {
								ba = new byte[readCount];
								System.arraycopy(temp, 0, ba, 0, readCount);
							} else {
								byte[] baNew = new byte[ba.length + readCount];
								System.arraycopy(ba, 0, baNew, 0, ba.length);
								System.arraycopy(temp, 0, baNew, ba.length, readCount);
								ba = baNew;
							}
						}
					}
				}

				is.close();
			} else {
				log("Bad response code: " + responseCode);
			}
		} catch (Exception e) {
		}

		return ba;
	}

	/**
	 * Download data for a URL already setup.
	 */
	public static byte[] getByteArrayContentsFromURLConnection(HttpURLConnection con, boolean convToString) {
		byte[] ba = null;
		try {
			ba = getByteArrayContentsFromURLConnection(con, con.getResponseCode(), convToString);
		} catch (Exception e) {
		}
		
		return ba;
	}

	public static String getBytesStringNice(int bytes) {
		String bytesString = bytes + "";

		if (bytesString.length() > 6)
			bytesString = bytesString.substring(0, bytesString.length() - 6) + "," + bytesString.substring(bytesString.length() - 6, bytesString.length() - 3) 
				+ "," + bytesString.substring(bytesString.length() - 3);
		else if(bytesString.length() > 3)
			bytesString = bytesString.substring(0, bytesString.length() -3) + "," + bytesString.substring(bytesString.length() - 3);
		
		return bytesString;
	}
	
	public static String getBytesStringNice(long bytes) {
		return getBytesStringNice((int)bytes);
	}

	public static String getClientSelfIP() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception ex) {
		}
		return "192.168.5.6";
	}

	public static int getContentLength(HttpURLConnection con) {
		return getContentLength(con, true);
	}
	
	public static int getContentLength(HttpURLConnection con, boolean debug) {
		int contentLength = 0;
		try {
			Map<String, List<String>> map = con.getHeaderFields();
			
			if (debug) {
				Debug.printMapListStringProperties("Header fields", map);
			}
			
			List<String> values = map.get("content-length");
			if(values != null) {
				if(values.size() > 0) {
					try {
						contentLength = Integer.parseInt(values.get(0));
					} catch (Exception e) {
						log("Couldn't get content-length, but the property exists.", e);
					}
				}
			}
		} catch (Exception e) {
		}
		return contentLength;
	}
	
	public static FileInputStream getFISCrc32(File f) throws Exception {
		FileInputStream fis = new FileInputStream(f);
		fis.skip(4);
		return fis;
	}
	
	public static String getFacebookSaveDirectory() {
		return filePathWithEnder(getBestContext().getDir("fb", Context.MODE_PRIVATE).getAbsolutePath());
	}
	
	public static Field getField(String className, String fieldName) {
		try {
			return Class.forName((className.indexOf(".") == -1 ? "com.nordanix.android." : "") + className).getField(fieldName);
		} catch (ClassNotFoundException e) {
			log("Error getting field (class): " + className + "." + fieldName + "()", e);
		} catch (NoSuchFieldException e) {
			log("Error getting field (field): " + className + "." + fieldName + "()", e);
		} catch (SecurityException e) {
			log("Error getting field (security): " + className + "." + fieldName + "()", e);
		}

		return null;
	}

	public static byte[] getFileContentsAsByteArray(File file) throws Exception {
		return getFileContentsAsByteArray(file, 0);
	}
	
	public static byte[] getFileContentsAsByteArray(File file, int byteOffset) throws Exception {
		if (file.length() - byteOffset > 8192) {
			log("Warning: Trying to get BA file contents of excessively large file may fail.");
		}

		FileInputStream fi = new FileInputStream(file);
		
		byte[] arr = new byte[(int) file.length() - byteOffset];
		
		if(byteOffset != 0) {
			fi.skip(byteOffset);
		}
		
		fi.read(arr);
		fi.close();
		return arr;
	}
	
	public static Vector<String> getFileContentsAsVector(File file) throws Exception {
		FileReader fr = new FileReader(file);
		Vector<String> contents = new Vector<String>();
		String line;
		while((line = GluUtil.readLine(fr)) != null) {
			contents.add(line);
		}
		fr.close();
		return contents;
	}

	public static String getFileDirectoryWithEnder(String file) {
		String path = filePathNoEnder(file);
		String ret;
		if (path.lastIndexOf('/') == -1) {
			ret = "/";
		} else {
			ret = path.substring(0, path.lastIndexOf('/') + 1);
		}
		return ret;
	}

	public static String getFileExtension(String file) {
		return (file.lastIndexOf(".") <= file.lastIndexOf("/")) ? null : file.substring(file.lastIndexOf(".") + 1);
	}

	public static String getFourByteHexNice(byte[] aba, int offs) {
		String ret = "invalid";
		if (aba != null && aba.length > offs + 3) {
			ret = "0x" + Integer.toHexString((aba[offs]<<24) | ((aba[offs + 1] & 0xff)<<16) | ((aba[offs + 2] & 0xff) << 8) | (aba[offs + 3] & 0xff));
		}

		return ret;
	}

	public static String getHexValue(byte b) {
		int byteVal = b;

		if (byteVal < 0)
			byteVal += 256;

		return getMiniHexValue(byteVal >> 4) + getMiniHexValue(byteVal & 0xf);
	}

	public static Drawable getImageFromServer(String url) throws Exception {
		Drawable img = null;

		log("Getting image from: " + url);

		HttpURLConnection con = GluUtil.createURLConnection(url, 0);

		int responseCode = con.getResponseCode();

		if (responseCode == HttpURLConnection.HTTP_OK) {
			log("creating image...");
			img = Drawable.createFromStream(con.getInputStream(), url);
			log("done creating image...");
		} else {
			log("Failed to get featured app icon with response code: " + responseCode);
		}

		if (con != null) {
			try {
				con.disconnect();
			} catch (Exception e) {
			}
		}

		return img;
	}

	public static String getIntHexNice(int word) {
		String ret = Integer.toHexString(word);
		while (ret.length() < 8) {
			ret = "0" + ret;
		}
		return "0x" + ret;
	}

	public static String	getKilobyteString(int bytes) {
		return getBytesStringNice(bytes>>10)+"KB";
	}
	
	public static String	getKilobyteString(long bytes) {
		return getBytesStringNice((int)(bytes>>10))+"KB";
	}

	public static String getLocalSaveDirectory() {
		return filePathWithEnder(getBestContext().getDir("save", Context.MODE_PRIVATE).getAbsolutePath());
	}

	public static long getLongFromByteArrayBigEndian(byte[] ba, int offset) throws Exception {
		return (unsignedByteToLong(ba[offset]) << 56) | (unsignedByteToLong(ba[offset + 1]) << 48)
				| (unsignedByteToLong(ba[offset + 2]) << 40) | (unsignedByteToLong(ba[offset + 3]) << 32)
				| (unsignedByteToLong(ba[offset + 4]) << 24) | (unsignedByteToLong(ba[offset + 5]) << 16)
				| (unsignedByteToLong(ba[offset + 6]) << 8) | (unsignedByteToLong(ba[offset + 7]));
	}
	
	public static int getMIMEType(byte[] ba) {
		// detect the type from the file's magic bytes
		int mime = MIME_TYPE_UNKNOWN;
		if (ba[0] == (byte) 0xff && ba[1] == (byte) 0xd8) {
			mime = MIME_TYPE_JPG;
		} else if (ba[0] == (byte) 0x89 && ba[1] == (byte) 0x50 && ba[2] == (byte) 0x4e && ba[3] == (byte) 0x47) {
			mime = MIME_TYPE_PNG;
		} else if (ba[0] == (byte) 0x47 && ba[1] == (byte) 0x49 && ba[2] == (byte) 0x46 && ba[3] == (byte) 0x38) {
			mime = MIME_TYPE_GIF;
		} else if (ba[0] == (byte) 0x42 && ba[1] == (byte) 0x4d) {
			mime = MIME_TYPE_BMP;
		}
		return mime;
	}
	
	public static String	getMegabyteString(int bytes) {
		return ((bytes>>20))+"MB";
	}
	
	public static String	getMegabyteString(long bytes) {
		return ((bytes>>20))+"MB";
	}

	public static Method getMethod(String className, String methodName) {
		return getMethod(className, methodName, DIALOG_CALLBACK_PARAMS);
	}

	public static Method getMethod(String className, String methodName, Class[] parameterTypes) {
		try {
			return Class.forName((className.indexOf(".") == -1 ? "com.nordanix.android." : "") + className).getMethod(methodName, parameterTypes);
		} catch (ClassNotFoundException e) {
			log("Error getting method (class): " + className + "." + methodName + "()", e);
		} catch (NoSuchMethodException e) {
			log("Error getting method (method): " + className + "." + methodName + "()", e);
		}

		return null;
	}

	public static String getMiniHexValue(int val) {
		return "" + ((val <= 9) ? (char) (val + 48) : (char) ((val - 10) + 65));
	}

	public static File getNativeFilePointer(String filename) {
		return new File(getLocalSaveDirectory() + filename);
	}

	/**
	 * Parses the next space-separated decimal number.
	 * @param data
	 * @param offsetA This parameter will become the offset of the next parameter, or -1 on failure.
	 * @return the parsed number, or 0 on failure
	 */
	public static int getNextIntFromByteArray(byte[] data, int[] offsetA) {
		int offset = offsetA[0];
		int first = offset;
		int last = -1;
		boolean started = false;

		while (offset < data.length) {
			if (data[offset] >= (byte)'0' && data[offset] <= (byte)'9') {
				if (!started) {
					first = offset;
					started = true;
				}
			} else if (data[offset] == (byte)' ') {
				if (started) {
					last = offset - 1;
					break;
				}

			} else {
				// not good
				last = -1;
				break;
			}

			offset++;
		}
		// the last number of the data ends at its end
		if (started && offset == data.length) {
			last = offset - 1;
		}

		// now get the number
		int ret = 0;
		if (last != -1) {
			offset = last;
			while (offset >= first) {
				int val = data[offset] - '0';

				// multiply out
				for (int i = 0; i < (last - offset); i++) {
					val *= 10;
				}

				ret += val;

				offset--;
			}
		}

		// move up
		offsetA[0] = (last == -1) ? last : (last + 1);

		return ret;
	}

	public static String getOldLocalSaveDirectory() {
		if(getBestContext().getCacheDir() == null) {
			return null;
		}
		return filePathWithEnder(getBestContext().getCacheDir().getAbsolutePath());
	}

	/**
	 * Returns the character the byte represents only if it is in the printable sequence,
	 * otherwise ".".
	 */
	public static String getPrintableChar(byte v) {
		String ret;
		if (v >= (byte) ' ' && v <= (byte) 127) {
			ret = (char) v + "";
		} else {
			ret = ".";
		}
		return ret;
	}
	
	public static boolean	getRandomBoolean() {
		return randomizer.nextBoolean();
	}
	
	/**
	 * Get random integer with exclusive upper bound (high).
	 */
	public static int		getRandomInt(int high) {
		return getRandomInt(0, high - 1);
	}

	/**
	 * Get random integer with inclusive upper bound (high).
	 */
	public static int		getRandomInt(int low, int high) {
		return randomizer.nextInt((high - low) + 1) + low;
	}

	public static String getRelativeFilename(String filename) {
		String fn = filePathNoEnder(filename);

		return (fn.lastIndexOf('/') == -1) ? fn : fn.substring(fn.lastIndexOf('/') + 1);
	}
	
	public static final int	getScreenHeight() {
		if (Thread.currentThread() == WALLPAPER_THREAD) {
			return sm_wallpaperHeight;
		} else {
			return Device.sm_screenHeight;
		}
	}
	
	public static final int	getScreenWidth() {
		if (Thread.currentThread() == WALLPAPER_THREAD) {
			return sm_wallpaperWidth;
		} else {
			return Device.sm_screenWidth;
		}
	}

	/**
	 * Gets the save directory for secure files.
	 */
	public static String getSecureSaveDirectory() {
		return filePathWithEnder(getBestContext().getDir("etc", Context.MODE_PRIVATE).getAbsolutePath());
	}
	
	public static String getString(int id) {
		Context context = getBestContext();
		return (context == null ? "null" : context.getResources().getString(id));
	}

	/**
	 * Applies a percentage to a "Dollars.CC" string; the result has four decimal places.
	 */
	public static String getStringCurrencyFromPercent(String currency, int percent) throws Exception {
		if (currency.length() < 4) {
			throw new Exception("Currency string must be formatted Dollars.CC (c = cents)");
		}

		if (currency.charAt(currency.length() - 3) != '.') {
			throw new Exception("Currency string must have exactly two digits for cents, and must contain cents.");
		}

		String dollars = currency.substring(0, currency.length() - 3);
		String cents = currency.substring(currency.length() - 2);
	
		int intCents = (Integer.parseInt(dollars + cents) * 100 * percent) / 100;
	
		dollars = (intCents / 10000) + "";
		cents = intToStringWithLeadingZeroes(intCents % 10000, 4);
		
		return dollars + "." + cents;
	}
	
	public static float getStringWidth(String text, Paint p) {
		return p.measureText(text);
	}

	public static File getTmpSecureFile() {
		return new File(getSecureSaveDirectory() + "tmp");
	}

	/**
	 * Returns the onscreen alpha for the virtual buttons.
	 */
	public static final int getVirtualButtonAlpha() {
		return 0xa0;
	}
	
	/**
	 * Returns the leading digits and periods of the package's version name.
	 */
	public static String grabVersionString() throws Exception {
		// Every flag but MATCH_FACTORY_ONLY, which hides an installed app.
		String versionName = GluUtil.getBestContext().getPackageManager().getPackageInfo(GluUtil.getBestContext().getPackageName(), ~PackageManager.MATCH_FACTORY_ONLY).versionName;
		
		log("Base version string: " + versionName);
		
		String ret;
		if (versionName.length() == 0) {
			ret = "";
		} else {
			char[] chars = versionName.toCharArray();
			int i;
			for (i = 0; i < chars.length; i++) {
				if (chars[i] == '.' || (chars[i] >= '0' && chars[i] <= '9')) {
					// ok
				} else {
					break;
				}
			}
		
			ret = (i == 0) ? "" : versionName.substring(0, i);
		}
		return ret;
	}

	public static long hexStringToLong(String s) {
		long val = 0;
		int a;
		for (int i = 0; i < s.length(); i++) {
			a = s.charAt(s.length() - i - 1);
			if (a >= '0' && a <= '9') {
				a -= '0';
			} else {
				a -= 'a';
				a += 10;
			}
	
			val += ((long) a) << (i << 2);
		}
		return val;
	}

	public static String 	hexStringToLongString(String s) {
		if (s == null) {
			return null;
		} else {
			// check length
			if (s.length() <= 16) {
				s = s.toLowerCase();
				// check value
				for (int i = 0; i < s.length(); i++) {
					if ((s.charAt(i) < '0' || s.charAt(i) > '9') && (s.charAt(i) < 'a' || s.charAt(i) > 'f')) {
						return null;
					}
				}
			} else {
				return null;
			}

			return hexStringToLong(s) + "";
		}
	}

	public static int intToFixed(int a) {
		return (a << 16);
	}

	public static int intToLowFixed(int a) {
		return (a << 8);
	}

	/**
	 * Formats the lowest numDigits decimal digits of mainNumber, padded with leading zeroes (up to 10 digits).
	 */
	public static String intToStringWithLeadingZeroes(int mainNumber, int numDigits) {
		String s = "";

		if (numDigits >= 10) {
			s += (char) ((mainNumber / 1000000000) + '0');
		}

		if (numDigits >= 9) {
			s += (char) (((mainNumber % 1000000000) / 100000000) + '0');
		}

		if (numDigits >= 8) {
			s += (char) (((mainNumber % 100000000) / 10000000) + '0');
		}

		if (numDigits >= 7) {
			s += (char) (((mainNumber % 10000000) / 1000000) + '0');
		}

		if (numDigits >= 6) {
			s += (char) (((mainNumber % 1000000) / 100000) + '0');
		}

		if (numDigits >= 5) {
			s += (char) (((mainNumber % 100000) / 10000) + '0');
		}

		if (numDigits >= 4) {
			s += (char) (((mainNumber % 10000) / 1000) + '0');
		}

		if (numDigits >= 3) {
			s += (char) (((mainNumber % 1000) / 100) + '0');
		}

		if (numDigits >= 2) {
			s += (char) (((mainNumber % 100) / 10) + '0');
		}

		if (numDigits >= 1) {
			s += (char) (((mainNumber % 10)) + '0');
		}

		return s;
	}

	public static final boolean isAppPaused() {
		log("FIXME: isAppPaused() returning false");

		return false;
	}

	public static boolean isHVGA() {
		return (Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) == 320);		
	}

	public static boolean 	isNetworkAvailable() {
		Context c = getBestContext();
		ConnectivityManager cm = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

		boolean ret;
		if(activeNetwork == null) {
			ret = false;
		} else {
			ret = activeNetwork.isAvailable();
		}

		return ret;
	}

	public static final boolean isPortraitMode() {
		return (GluUtil.getScreenWidth() < GluUtil.getScreenHeight());
	}
        
	public static boolean isQVGA() {
		return (Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) == 240);
	}
	
	/**
	 * Estimates from the smaller display dimension whether the screen is tablet-sized.
	 */
	public static final boolean isTabletSizeForAds() {
		return (Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) >= MINIMUM_REASONABLE_DVGA_DIMENSION);
	}

	public static boolean isUserOnLTE() {
		TelephonyManager tm = (TelephonyManager)GluUtil.getBestContext().getSystemService(Context.TELEPHONY_SERVICE);
		int networkType =tm.getNetworkType();
		if(Device.m_platformVersionI < ANDROID_OS_3_0) {
			Debug.log("Probably cannot determine if device is on 4G LTE: On android OS below 3.0. Network type: " + networkType);
		}
		
		return (networkType == NETWORK_TYPE_LTE);
	}
	
	public static boolean isUserOnWiFi() {
		boolean ret = false;
		Context context = getBestContext();
		ConnectivityManager cm = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null)
		{
			log("WiFi check, " + activeNetwork.getType() + " ?= 1");
			ret = (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
		}
		
		return ret;
	}

	public static boolean isWVGA() {
		return (Math.min(GluUtil.getScreenWidth(), GluUtil.getScreenHeight()) == 480);
	}

	
	public static boolean isWhitespaceChar(char c) {
		boolean ws = (c == ' ' ) || (c == '\n') || (c == '\r') ||
		     (c == '\t') || (c == 0);
		return ws;
	}

	public static final String libraryToWallpaperFormat(String lib) {
		String newLib = "";
		if (lib.endsWith(".so")) {
			newLib = lib.substring(0, lib.length() - 3) + "_wallpaper.so";
		} else {
			newLib = lib + "_wallpaper";
		}

		return newLib;
	}

	public static byte[][] listBAToBAA(List<byte[]> vbc) {
		byte[][] baa;
		if (vbc == null) {
			baa = null;
		} else {
			baa = new byte[vbc.size()][];

			for (int i = 0; i < vbc.size(); i++) {
				baa[i] = vbc.get(i);
			}
		}

		return baa;
	}

	private static void log(char[] message) {
		Debug.log(message);
	}

	private static void log(String message) {
		Debug.log(message);
	}

	private static void log(String message, Throwable e) {
		Debug.log(message, e);
	}

	public static int lowFixedToInt(int a) {
		return (a >> 8);
	}
	
	public static final String mimeTypeToExtension(int mimeType) {
		String ext = "";
		
		if (mimeType == MIME_TYPE_JPG) {
			ext = ".jpg";
		} else if (mimeType == MIME_TYPE_PNG) {
			ext = ".png";
		} else if (mimeType == MIME_TYPE_GIF) {
			ext = ".gif";
		} else if (mimeType == MIME_TYPE_BMP) {
			ext = ".bmp";
		}
		
		return ext;
	}

	public static char[] minimizeWhitespace(char[] ca) {
		char[] ret;
		if (ca == null || ca.length == 0) {
			ret = new char[0];
		} else {
			Vector<String> v = new Vector<String>();
			boolean wasWhitespace = false;
			int wordStartIndex = 0;
		
			for (int i = 0; i < ca.length; i++) {
				if (isWhitespaceChar(ca[i])) {
					if (!wasWhitespace) {
						v.addElement(new String(ca, wordStartIndex, i - wordStartIndex));
					}
				
					wasWhitespace = true;
				} else {
					if (wasWhitespace) {
						wordStartIndex = i;
					}
				
					wasWhitespace = false;
				}
			}
		
			if (!isWhitespaceChar(ca[ca.length - 1])) {
				v.addElement(new String(ca, wordStartIndex, ca.length - wordStartIndex));
			}
		
			String s = "";
		
			for (int i = 0; i < v.size(); i++) {
				if (i == 0) {
					s = v.elementAt(i);
				} else {
					s += " " + v.elementAt(i);
				}
			}
		
			ret = s.toCharArray();
		}
		return ret;
	}

	/**
	 * Converts a native byte array into a java string.
	 */
	public static String nativeBAToString(byte[] ba) {
		int len = 0;
		for (len=0; len<ba.length && ba[len] != 0x00; len++) {
		}
		char[] ca = new char[len];
		for (int i = 0; i < ca.length; i++) {
			ca[i] = (char)ba[i];
		}
		return new String(ca);
	}
	
	public static final int nativeCharArrayLen(char[] ca) {
		int i;
		for (i = 0; i < ca.length; i++) {
			if (ca[i] == 0) {
				return i;
			}
		}
		return i;
	}
	
	public static MixedHash parseJSONAsMixedHash(String json) throws Exception {
		return parseJSONAsMixedHash(json.toCharArray(), false);
	}

	public static MixedHash parseJSONAsMixedHash(char[] json) throws Exception {
		return parseJSONAsMixedHash(json, false);
	}
	
	/**
	 * Minimal JSON parser: string, integer and boolean values, nested objects and arrays of objects.
	 */
	public static MixedHash parseJSONAsMixedHash(char[] json, boolean parsedAlready) throws Exception {
		MixedHash data = new MixedHash();
		
		if (!parsedAlready) {
			json = minimizeWhitespace(json);
		}
		
		log("Parsing JSON as MixedHash:");
		log(json);
		
		String key = null, value;
		boolean keyParsed = false;
		boolean inBrack = false;
		Vector<MixedHash> vec = null;
		// start of the current quoted string, or of the current nested object
		int parseIndex = -1;
		// start of the current unquoted value
		int valueIndex = -1;
		boolean inQuote = false;
		int braceDepth = 0;
		boolean escaped = false;
		
		for (int i = 0; i < json.length; i++) {
			if (braceDepth >= 2) {
				// inside a nested object: only look for its end
				if (json[i] == '}') {
					braceDepth--;
					if (braceDepth == 1) {
						char[] nestedCA = new char[(i - parseIndex) + 1];
						System.arraycopy(json, parseIndex, nestedCA, 0, nestedCA.length);
						MixedHash nested = parseJSONAsMixedHash(nestedCA, true);
						if (inBrack) {
							vec.addElement(nested);
						} else {
							if (keyParsed) {
								data.putMixedHash(key, nested);			
								keyParsed = false;
								key = null;
							} else {
								throw new Exception("Freak error at char "+i+". Out of second level curvy brace but not a value.");
							}
						}
					}
				} else if (json[i] == '{') {
					braceDepth++;
				} 
	
			} else {
				if (json[i] == '\\' && !escaped) {
					escaped = true;
					continue;
				}
				
				if (json[i] == '"' && !escaped) {
					if (!inQuote) {
						parseIndex = i + 1;
					} else {
						if (!keyParsed) {
							key = new String(json, parseIndex, i - parseIndex);
						} else {
							value = new String(json, parseIndex, i - parseIndex);
							data.putString(key, value);
							key = null;
							keyParsed = false;						
						}
						
						parseIndex = -1;
					}
					inQuote = !inQuote;
				} else if (json[i] == ':' && !inQuote) {
					keyParsed = true;
					valueIndex = i + 1;
				} else if (json[i] == '{' && !inQuote) {
					braceDepth++;
					if (braceDepth == 2) {
						if (keyParsed) {
							parseIndex = i;
						} else {
							throw new Exception("Failed to parse JSON, bad second level curvy brace with no key at "+i+"...");
						}
					}
				} else if (json[i] == '[' && !inQuote) {
					if (keyParsed) {
						inBrack = true;
						vec = new Vector<MixedHash>();
					} else {
						throw new Exception("Failed to parse JSON, in bracket but no key has been parsed at "+i+"...");
					}
				} else if ((json[i] == ']') && !inQuote) {
					if (keyParsed) {
						inBrack = false;
						data.putMixedHashVector(key, vec);
						key = null;
						keyParsed = false;
						vec = null;
					} else {
						throw new Exception("Failed to parse JSON, in bracket but no key has been parsed at "+i+"...");
					}
				} else if ((json[i] == ',' || json[i] == '}') && !inQuote && (key != null) && (!inBrack)) {
					value = new String(json, valueIndex, i - valueIndex).trim();
					//could be a number or boolean
					try {
						data.putInt(key, Integer.parseInt(value));
						key = null;
						keyParsed = false;
					} catch (Exception potentialException) {
						try {
							data.putBoolean(key, Boolean.parseBoolean(value));
							key = null;
							keyParsed = false;
						} catch (Exception e) {
							throw new Exception("Error at "+i+" could not parse assumed integer or boolean: " + value);
						}
					}
	
				}
			}
	
			escaped = false;
		}
  
		return data;
	}
	
	public static String parseMixedHashAsJSON(MixedHash hash) {
		StringBuilder sb = new StringBuilder("{ ");
		String ret;
		
		try {
			Vector<String> keys = hash.getKeysAsStringVector();
			
			for (int i = 0; i < keys.size(); i++) {
				String key = keys.elementAt(i);
				
				if (hash.isInteger(key)) {
					sb.append("\"" + key + "\": " + hash.getInt(key));
				} else if (hash.isString(key)) {
					sb.append("\"" + key + "\": \"" + hash.getString(key) + "\"");
				} else if (hash.isMixedHash(key)) {
					sb.append("\"" + key + "\": " + parseMixedHashAsJSON(hash.getMixedHash(key)));
				} else if (hash.isVector(key)) {
					sb.append("\"" + key + "\": ");
					
					sb.append("[ ");
					
					Vector<MixedHash> vec = hash.getMixedHashVector(key);
					
					for (int j = 0; j < vec.size(); j++) {
						sb.append(parseMixedHashAsJSON(vec.elementAt(j)));
						
						if (j != vec.size() - 1) {
							sb.append(", ");
						}
					}
					
					sb.append(" ]");
				} else {
					log("Unknown object mixedhash->json: " + key);
					continue;
				}
				
				if (i != keys.size() - 1) {
					sb.append(", ");
				}
			}
			// a skipped last key leaves the separator of the key before it
			if (sb.toString().endsWith(", ")) {
				sb.setLength(sb.length() - 2);
			}
			sb.append(" }");
			
			ret = sb.toString();
		} catch (Exception e) {
			log("Failed to parse mixed hash as JSON.", e);
			ret = "{ }";
		}
		
		return ret;
	}
	
	public static Bundle		parseURLParamsAsBundle(String params) {
		String[] paramsTuples;
	
		paramsTuples = parseURLParamsAsStringArray(params);
	
		Bundle paramsB = new Bundle();
	
		for (int i = 0; i < paramsTuples.length; i += 2) {
			paramsB.putString(paramsTuples[i], paramsTuples[i + 1]);
		}
	
		return paramsB;
	}

	public static Hashtable<String, String> 		parseURLParamsAsHashtable(String params) {
		String[] paramsTuples;
	
		paramsTuples = parseURLParamsAsStringArray(params);
	
		Hashtable<String, String> paramsH = new Hashtable<String, String>();
	
		for (int i = 0; i < paramsTuples.length; i += 2) {
			paramsH.put(paramsTuples[i], paramsTuples[i + 1]);
		}
	
		return paramsH;
	}
	
	public static String[] 		parseURLParamsAsStringArray(String params) {
		String[] paramsTuples;
	
		try {
			Vector<String> paramSets = simpleTokenizer(params, ",");
				
			paramsTuples = new String[paramSets.size() << 1];
			
			for (int i = 0; i < paramSets.size(); i++) {
				String paramName = paramSets.elementAt(i).substring(0, paramSets.elementAt(i).indexOf('='));
				String paramValue = paramSets.elementAt(i).substring(paramSets.elementAt(i).indexOf('=')+1);
				paramsTuples[i << 1] = paramName;
				paramsTuples[(i << 1) | 1] = paramValue;
			}
		} catch (Exception e) {
			log("Error parsing URL params: " + params, e);
			paramsTuples = new String[0];
		}
	
		return paramsTuples;		
	}

	public static void printNetworkInterfaces(final boolean debugParam) throws Exception {
		if (Debug.DEBUG) {
			for (final Enumeration<NetworkInterface> ifaceEnum = NetworkInterface.getNetworkInterfaces(); ifaceEnum
					.hasMoreElements();) {
				final NetworkInterface iface = ifaceEnum.nextElement();
				for (final Enumeration<InetAddress> ipEnum = iface.getInetAddresses(); ipEnum.hasMoreElements();) {
					final InetAddress ip = ipEnum.nextElement();
					if (!ip.isLoopbackAddress()) {
						log(iface.getName() + " / " + "IP: " + ip.getHostAddress());
					}
				}
			}
		}
	}

	public static boolean readBoolean(final FileInputStream fis) throws Exception {
		return fis.read() == 1;
	}	
	
	public static void readByteArray(final FileInputStream fis, final byte[] ba) throws Exception {
		fis.read(ba);
	}
	
	public static int readInt(final FileInputStream fis) throws Exception {
		return (fis.read() << 24) | (fis.read() << 16) | (fis.read() << 8) | fis.read();
	}

	public static String readLine(final FileReader reader) throws Exception {
		StringBuffer buffer = new StringBuffer("");
		String str = null;
		int i;
		char c;
		while (true) {
			i = reader.read();

			// bail
			if (i == -1) {
				str = buffer.toString().equals("") ? null : buffer.toString().trim();
				break;
			}

			c = (char) i;

			// bail
			if (c == '\n') {
				str = buffer.toString().trim();
				break;
			}

			buffer.append(c);
		}

		return str;
	}

	public static long readLong(final FileInputStream fis) throws Exception {
		return ((long)fis.read() << 56) | ((long)fis.read() << 48) | ((long)fis.read() << 40) | ((long)fis.read() << 32)
				| ((long)fis.read() << 24) | ((long)fis.read() << 16) | ((long)fis.read() << 8) | fis.read();
	}

	public static String readString(final FileInputStream fis) throws Exception {
		final int len = 100;
		char[] cb = new char[len];
		int index = 0;
		int bytePart, bytePart0;
		String ret = "";

		while (true) {
			if ((bytePart0 = fis.read()) == -1) {
				break;
			}

			if ((bytePart = fis.read()) == -1) {
				break;
			}

			cb[index] = (char) (bytePart0 | (bytePart << 8));

			if (cb[index] == '\0') {
				break;
			}

			index++;

			if (index == cb.length) {
				ret += new String(cb);
				index = 0;
			}
		}

		if (index != 0) {
			ret += new String(cb, 0, index);
		}

		return (ret.equals("")) ? null : ret;
	}
	
	public static String readStringASCII(final FileInputStream fis) throws Exception {
		final int len = 256;
		byte[] ba = new byte[len];
		int index = 0;
		int read;
		String ret = "";

		while (true) {
			if ((read = fis.read()) == -1) {
				break;
			}

			if (read == 0) {
				break;
			}

			ba[index] = (byte)read;

			if (index == ba.length - 1) {
				ret += new String(ba);
				index = 0;
			} else {
				index++;
			}
		}

		if (index != 0) {
			ret += new String(ba, 0, index);
		}

		return ret;
	}
	
	public static int reflectedConfigurationNavigationHidden(Configuration config) {
		int value = 0;
		if(Device.m_platformVersionI >= ANDROID_OS_2_0) {
			try {
				value = getField("android.content.res.Configuration", "navigationHidden").getInt(config);
			} catch(Exception e) {
				Debug.log("Error with reflectedConfigurationNavigationHidden", e);
			}
		}
		
		return value;
	}
	
	public static int reflectedKeyEventGetSource(KeyEvent ke) {
		int value;
		
		if (Device.m_platformVersionI < ANDROID_OS_2_3) {
			//default source of touchscreen...
			value = INPUTDEVICE_SOURCE_TOUCHSCREEN;
		} else {
			try {
				value = ((Integer) getMethod("android.view.KeyEvent", "getSource", 
						null).invoke(ke)).intValue();
			} catch(Exception e) {
				Debug.log("Error with reflectedKeyEventGetSource", e);
				value = INPUTDEVICE_SOURCE_TOUCHSCREEN;
			}
		}
		return value;
	}
	
	public static int	reflectedMotionEventGetPointerCount(MotionEvent me) {
		int value;

		if(Device.m_platformVersionI < ANDROID_OS_2_0) {
			Debug.log("API level too low for getPointerCount()");
			value = 0;
		} else {
			try {
				value = ((Integer) getMethod("android.view.MotionEvent", "getPointerCount",
						null).invoke(me)).intValue();

			} catch(Exception e) {
				Debug.log("Error with reflectedMotionEventGetPointerCount", e);
				value = 0;
			}
		}
		
		return value;
	}
	
	public static int	reflectedMotionEventGetPointerId(MotionEvent me, int index) {
		int value;

		if(Device.m_platformVersionI < ANDROID_OS_2_0) {
			Debug.log("API level too low for getPointerId()");
			value = 0;
		} else {
			try {
				value = ((Integer) getMethod("android.view.MotionEvent", "getPointerId",
						PARAMS_INT)
						.invoke(me, new Integer(index))).intValue();
			} catch(Exception e) {
				Debug.log("Error with reflectedMotionEventGetPointerId", e);
				value = 0;
			}
		}
		
		return value;
	}
	
	public static int	reflectedMotionEventGetSource(MotionEvent me) {
		int value;
		
		if (Device.m_platformVersionI < ANDROID_OS_2_3) {
			//default source of touchscreen...
			value = INPUTDEVICE_SOURCE_TOUCHSCREEN;
		} else {
			try {
				value = ((Integer) getMethod("android.view.MotionEvent", "getSource", 
						null).invoke(me)).intValue();
			} catch(Exception e) {
				Debug.log("Error with reflectedMotionEventGetSource", e);
				value = INPUTDEVICE_SOURCE_TOUCHSCREEN;
			}
		}
		return value;
	}
	
	
	public static int	reflectedMotionEventGetX(MotionEvent me, int index) {
		int value;

		if(Device.m_platformVersionI < ANDROID_OS_2_0) {
			Debug.log("API level too low for getX()");
			value = 0;
		} else {
			try {
				value = ((Float)getMethod("android.view.MotionEvent", "getX",
						PARAMS_INT)
						.invoke(me, new Integer(index))).intValue();
			} catch(Exception e) {
				Debug.log("Error with reflectedMotionEventGetX", e);
				value = 0;
			}
		}
		
		return value;
	}
	
	public static int	reflectedMotionEventGetY(MotionEvent me, int index) {
		int value;

		if(Device.m_platformVersionI < ANDROID_OS_2_0) {
			Debug.log("API level too low for getY()");
			value = 0;
		} else {
			try {
				value = ((Float) getMethod("android.view.MotionEvent", "getY",
						PARAMS_INT)
						.invoke(me, new Integer(index))).intValue();
			} catch(Exception e) {
				Debug.log("Error with reflectedMotionEventGetY", e);
				value = 0;
			}
		}
		
		return value;
	}
		
	public static int		reflectedViewGetSystemUiVisibility(View view) {
		int visibility;
		if(Device.m_platformVersionI < ANDROID_OS_3_0) {
			visibility = View.GONE;
		} else {
			try {
				visibility = ((Integer)GluUtil.getMethod("android.view.View", 
						"getSystemUiVisibility", null)
						.invoke(view)).intValue();
			} catch(Exception e) {
				Debug.log("Error with reflectedViewGetSystemUiVisibility", e);
				visibility = View.GONE;
			}
		}
		
		return visibility;
	}
	
	public static void reflectedViewRootProcessPositionEvents(boolean bValue) {
	}

	public static void reflectedViewSetSystemUiVisibility(View view, int visibility) {
		try {
			GluUtil.getMethod("android.view.View", 
					"setSystemUiVisibility", PARAMS_INT)
					.invoke(view, new Integer(visibility));
		} catch(Exception e) {
			Debug.log("Error with reflectedViewSetSystemUiVisibility", e);
		}
	}

	public static void reflectedWindowManagerLayoutParamsSystemUiVisibilityFieldSet(WindowManager.LayoutParams lp, int value) {
		try {
			Field sysUiVis = GluUtil.getField("android.view.WindowManager$LayoutParams",
				"systemUiVisibility");
		
			log("before changed: " + sysUiVis.getInt(lp));
			
			sysUiVis.setInt(lp, value);
		
			log("after changed: " + sysUiVis.getInt(lp));
		} catch(Exception e) {
			Debug.log("Error with reflectedWindowManagerLayoutParamsSystemUiVisibilityFieldSet", e);
		}
	}
        
	public static String replaceAllNotRegex(String orgString, String target, String replace) {
		int from = 0;
		int index;
		while((index = orgString.indexOf(target, from)) != -1) {
			orgString = orgString.substring(0, index) + replace + orgString.substring(index + target.length());
			from = index + replace.length();
		}
		
		return orgString;
	}

	public static void rmrf(File f) {
		log("rmrf("+f.getAbsolutePath()+")");
                
		if(f.isDirectory()) {
			File[] list = f.listFiles();
			if(list == null) {
				log("Dir is empty...");
			} else {
				for(int i = 0; i < list.length; i++) {
					//recurse into
					boolean bDir = list[i].isDirectory();
					if(bDir) {
						rmrf(list[i]);
					}
					//delete this file/dir
					if(list[i].delete()) {
						log("Deleted "+(bDir ? "directory" : "file")+" successfully: " + list[i].getAbsolutePath());
					} else {
						log("!!!CANNOT DELETE "+(bDir ? "DIRECTORY" : "FILE")+"!!!: " + list[i].getAbsolutePath());
					}
				}
			}
		}
	}

	public static int safeParseInt(String in) {
		int out = 0;
		try {
			out = Integer.parseInt(in);
		} catch(Exception e) {
			out = 0;
		}
		return out;
	}

	public static String safeString(String stringArg) {
		return ((stringArg == null ? "null" : stringArg));
	}
	
	public static boolean safeStringNullCheck(String s) {
		return (((s == null) || s.equals("null")));
	}
	
	/**
	 * Parses an int, returning 0 for null or invalid input.
	 */
	public static int safeStringToInt(String str) {
		int value;			
		if (str == null) {
			value = 0;
		} else {
			try {
				value = Integer.parseInt(str);
			} catch (Exception e) {
				value = 0;
			}
		}
		return value;
	}
	
	public static String	safeStringTruncate(String data, int maxLen) {
		return (data.length() > maxLen ? data.substring(0, maxLen) : data);
	}

	public static boolean saveSecureFile(File dest) {
		boolean bRet = false;

		File tmpFile = GluUtil.getTmpSecureFile();
		if (!tmpFile.exists()) {

			log("No file to copy...");

		} else {
			try {
				byte[] ba = GluUtil.getFileContentsAsByteArray(tmpFile);
	
				int sum = weakNonNativeChecksum(ba);
					
				FileOutputStream fos = new FileOutputStream(dest, false);
	
				writeInt(fos, sum);
				writeByteArray(fos, ba);
	
				fos.close();
				tmpFile.delete();
	
				bRet = true;
			} catch(Exception e) {
				log("Error saving file... ", e);
			}
		}
		
		return bRet;
	}
	
	public static boolean saveSecureNonNativeFile(File dest) {
		boolean bRet = false;

		File tmpFile = GluUtil.getTmpSecureFile();
		if (!tmpFile.exists()) {

			log("No file to copy...");

		} else {
			try {
				byte[] ba = GluUtil.getFileContentsAsByteArray(tmpFile);
	
				int sum = weakNonNativeChecksum(ba);
					
				FileOutputStream fos = new FileOutputStream(dest, false);
	
				writeInt(fos, sum);
				writeByteArray(fos, ba);
	
				fos.close();
				tmpFile.delete();
	
				bRet = true;
			} catch(Exception e) {
				log("Error saving file... ", e);
			}
		}
		
		return bRet;
	}
	
	public static File	saveTextFileToNative(Vector<String> data, String noBackupFilename) {
		File nativeFile = getNativeFilePointer(noBackupFilename);
		try {
			FileWriter fw = new FileWriter(nativeFile, false);
			
			for(int i = 0; i < data.size(); i++) {
				fw.write(data.elementAt(i) + GluUtil.LINE_BREAK);
			}
			fw.close();
		} catch(Exception e) {
			log("Error: Could not save native file " + noBackupFilename, e);
		}
		
		return nativeFile;
	}

	/**
	 * Shrinks the paint's text size until the text fits maxWidth, but not below size 6.
	 */
	public static void scalePaintToFitText(String text, Paint paint, int maxWidth) {
		while (paint.getTextSize() > 6  && GluUtil.getStringWidth(text,
				paint) > maxWidth) {
			if (paint.getTextSize() > 12) {
				paint.setTextSize(paint.getTextSize() - 2);
			} else {
				paint.setTextSize(paint.getTextSize() - 1);
			}
		}
		if (paint.getTextSize() <= 6) {
			log("Warning: Cannot scale down wrapped text (single line) -- already down to size 6 or below. Your text will not fit: "+text);
		}
	}

	public static int scaleRelativeToDroid(int no) {
		return (Math.min(GluUtil.getScreenWidth(),
				GluUtil.getScreenHeight()) * no) / 480;
	}
	public static int scaleRelativeToG1(int no) {
		return (Math.min(GluUtil.getScreenWidth(),
				GluUtil.getScreenHeight()) * no) / 320;
	}

	public static int scaleRelativeToG1WithSpecialTabletLogic(int no) {
		return (Math.min(GluUtil.getScreenWidth(),
				GluUtil.getScreenHeight()) * no) / 320;
	}
	
	public static int scaleRelativeToXoom(int no) {
		return (Math.min(GluUtil.getScreenWidth(),
				GluUtil.getScreenHeight()) * no) / 800;
	}

	/**
	 * Sends a user notification with the next notification id.
	 */
	public static void sendNotification(String message) {
		sendNotification(message, sm_notID++);
	}

	public static void sendNotification(String message, int id) {
		sendNotification(message, message, id);
	}
	
	public static void sendNotification(String message, String ticker) {
		sendNotification(message, ticker, sm_notID++);
	}
	
	/**
	 * Sends a user notification; when message equals ticker the app name is used as the title.
	 */
	public static void sendNotification(String message, String ticker, int id) {
		
		log("Sending user notification id#" + id + ": " + message);
		log("Ticker: " + message);
		
		if (message.equals(ticker)) {
			message = sm_appName;
		}
		Context context = getBestContext();
		if (context != null) {
			Debug.log("WARNING: -1 may not be appropriate (no icon) for sending a notification.");
			Notification note = new Notification(-1, ticker, System.currentTimeMillis() + 500);
			note.setLatestEventInfo(context, message, ticker, 
					PendingIntent.getActivity(context, 0, new Intent(context, getActivityClass()), PendingIntent.FLAG_IMMUTABLE));
			note.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(id, note);
		}
	}

	public static void serialize(byte[] ba, int toWrite, int offset) {
		ba[offset] = (byte) ((toWrite >> 24) & 0xff);
		ba[offset + 1] = (byte) ((toWrite >> 16) & 0xff);
		ba[offset + 2] = (byte) ((toWrite >> 8) & 0xff);
		ba[offset + 3] = (byte) (toWrite & 0xff);
	}

	public static void serialize(byte[] destBA, byte[] toWriteBA, int destBAOffs) {
		for (int i = 0; i < toWriteBA.length; i++) {
			destBA[destBAOffs + i] = toWriteBA[i];
		}
	}

	public static void setAppName(String appName) {
		GluUtil.sm_appName = appName;
	}

	public static void setBestContext(Context c) {
		sm_context = c;
	}

	/**
	 * A.k.a. safe tokenize into a vector.
	 * @param toTokenize
	 * @param tokenizeWith C-style tokenizeWith delimiter
	 */
	public static Vector<String> simpleTokenizer(String toTokenize, byte tokenizeWith) {
		return simpleTokenizer(toTokenize, tokenizeWith, null);
	}
	
	/**
	 * @param toTokenize
	 * @param tokenizeWith C-style tokenizeWith delimiter
	 * @param container vector to append to, or null for a new one
	 */
	public static Vector<String> simpleTokenizer(String toTokenize, byte tokenizeWith, Vector<String> container) {
		int iPrev = 0;
		int i = -1;
		if (container == null) {
			container = new Vector<String>();
		}

		while ((i = toTokenize.indexOf(tokenizeWith, i + 1)) != -1) {
			container.addElement(toTokenize.substring(iPrev, i));
			iPrev = i + 1;
		}

		container.addElement(toTokenize.substring(iPrev));
		return container;
	}
	
	public static Vector<String> simpleTokenizer(String toTokenize, String tokenizeWith) {
		return simpleTokenizer(toTokenize, tokenizeWith, null);
	}

	/**
	 * @param toTokenize
	 * @param tokenizeWith delimiter string
	 * @param container vector to append to, or null for a new one
	 */
	public static Vector<String> simpleTokenizer(String toTokenize, String tokenizeWith, Vector<String> container) {
		int iPrev = 0;
		int i = -tokenizeWith.length();
		if (container == null) {
			container = new Vector<String>();
		}

		while ((i = toTokenize.indexOf(tokenizeWith, i + tokenizeWith.length())) != -1) {
			container.addElement(toTokenize.substring(iPrev, i));
			iPrev = i + tokenizeWith.length();
		}

		container.addElement(toTokenize.substring(iPrev));
		return container;
	}

	public static Vector<String> simpleTokenizer(byte[] toTokenizeOrg, int length, byte tokenizeWith) {
		return simpleTokenizer(toTokenizeOrg, length, tokenizeWith, null);
	}
	
	/**
	 * Tokenizes the first length bytes of toTokenizeOrg into UTF-8 decoded strings.
	 */
	public static Vector<String> simpleTokenizer(byte[] toTokenizeOrg, int length, byte tokenizeWith, Vector<String> container) {
		int iPrev = 0;
		int i = -1;
		if (container == null) {
			container = new Vector<String>();
		}
		
		while ((i = BA_indexOf(toTokenizeOrg, length, tokenizeWith, i + 1)) != -1) {
			container.addElement(BA_substring(toTokenizeOrg, length, iPrev, i));
			
			iPrev = i + 1;
		}
		
		log("FINAL maxLen="+length+"  prevIndex="+iPrev);
		
		container.addElement(BA_substring(toTokenizeOrg, length, iPrev));
		return container;
	}

	/**
	 * Wrapper for Thread.sleep(millis) without the checked exception.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
			log("Sleep for " + millis + "ms interrupted...somehow.", e);
		}
	}

	public static final byte[] stringToByteArray(String s) {
		return charArrayToByteArray(s.toCharArray(), false);
	}

	public static final byte[]		stringToNativeByteArray(String s) {
		return charArrayToByteArray(s.toCharArray(), true);
	}
	
	public static final char[] stringToNativeCharArray(String s) {
		char[] ca2ndGen = s.toCharArray();
		char[] ca = new char[ca2ndGen.length + 1];
		
		int i;
		for (i = 0; i < ca2ndGen.length; i++) {
			ca[i] = ca2ndGen[i];
		}
		
		ca[i] = 0;
		
		return ca;
	}
	
	public static final char[] stringToTruncatedNativeCharArray(String s, int maxChars) {
		char[] ca2ndGen = s.toCharArray();
		int len = Math.min(ca2ndGen.length, maxChars);
		char[] ca = new char[len + 1];
		
		int i;
		for (i = 0; i < len; i++) {
			ca[i] = ca2ndGen[i];
		}
		
		ca[i] = 0;
		
		return ca;
	}
	
	public static String stringVectorToPrintableList(Vector<String> v) {
		String ret = "";
		for(int i = 0; i < v.size(); i++) {
			ret += ((i > 0) ? ", " : "") + v.elementAt(i);
		}
		return ret;
	}

	public static String 		stripCurrency(String priceWithSignAndDollarSign) {
		char[] chars = priceWithSignAndDollarSign.toCharArray();

		String newStr = "";

		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '.' || (chars[i] >= '0' && chars[i] <= '9')) {
				newStr += chars[i];
			}
		}

		return newStr;
	}

	/**
	 * A.k.a. substring last part
	 */
	public static String 		stripPackagePrefix(String className) {
		if (className == null) {
			className = "";
		} else {
			if (className.lastIndexOf(".") != -1) {
				className = className.substring(className.lastIndexOf(".") + 1);
			}
		}
		return className;
	}

	public static float sumFloatArray(final float[] a) {

		float sum = 0;

		for (int i = 0; i < a.length; i++) {
			sum += a[i];
		}

		return sum;
	}

	public static int sumIntArray(final int[] a) {

		int sum = 0;

		for (int i = 0; i < a.length; i++) {
			sum += a[i];
		}

		return sum;
	}

	/** 
	 * Creates the directory if needed.
	 * @return true if created or exists
	 */
	public static boolean		testMKDIR(String path) {
		boolean ok = true;

		File dir = new File(path);

		if (!dir.exists() || !dir.isDirectory()) {
			if (dir.exists() && !dir.isDirectory()) {
				ok = false;
			} else {
				dir.mkdir();
				if (!dir.exists() || !dir.isDirectory()) {
					ok = false;
				}
			}
		}
		
		return ok;
	}

	/** 
	 * Splits text into lines no wider than maxWidth; words wider than a line are split.
	 */
	private static Vector<String> trueWrapText(String text, int maxWidth, Paint paint, Vector<String> container) {
		//first split it into paragraphs
		Vector<String> paragraphs = simpleTokenizer(text, LINE_BREAK);
		Vector<String> finalLines;
  
		Vector<String> b = new Vector<String>();
		for (int p = 0; p < paragraphs.size(); p++) {
			simpleTokenizer(paragraphs.elementAt(p), " ", b);
			if (p + 1 != paragraphs.size()) {
				b.addElement(LINE_BREAK);
			}
		}
  
		finalLines = (container == null) ? new Vector<String>() : container;
		float actualWidth;
		float wordWidth;
		float maxWidthF = maxWidth * 1.0f;
  
		for (int wordIndex = 0; wordIndex < b.size();) {
			actualWidth = 0;
			String line = "";
			int lineIndex;
	  	
			for (lineIndex = 0; wordIndex < b.size(); lineIndex++) {
				if (b.elementAt(wordIndex).equals(LINE_BREAK)) {
					wordIndex++;
					break;
				}
	  	
				wordWidth = GluUtil.getStringWidth(b.elementAt(wordIndex) + (lineIndex == 0 ? "" : " "), paint);
				
				//break the line if the word doesn't fit
				if ((actualWidth + wordWidth > maxWidthF) && (lineIndex > 0)) {
					break;
				}
				
				if (wordWidth > maxWidthF) {
					//take as many chars as can fit in a line and move the rest to the next word
					String word = b.elementAt(wordIndex);
					int chars = (int) (word.length() * (maxWidthF / wordWidth));
					if (chars < 1) {
						chars = 1;
					}

					while (chars != 1 && !(GluUtil.getStringWidth(word.substring(0, chars), paint) <= maxWidthF)) {
						chars--;
					}

					b.insertElementAt(word.substring(0, chars), wordIndex);
					b.setElementAt(word.substring(chars), wordIndex + 1);
				}
	  	
				actualWidth += wordWidth;
				line += (lineIndex==0 ? "" : " ") + b.elementAt(wordIndex);
				wordIndex++;
			}
	  	
			finalLines.addElement(line);
		}
  	
		return finalLines;
	}

	public static int 			unicodeCharToKeyCode(int unicodeChar) {
		int keyCode = 0;
		
		if (unicodeChar >= 'a' && unicodeChar <= 'z') {
			keyCode = unicodeChar - 'a' + KeyEvent.KEYCODE_A;
		} else if (unicodeChar >= 'A' && unicodeChar <= 'Z') {
			keyCode = unicodeChar - 'A' + KeyEvent.KEYCODE_A;
		} else if (unicodeChar >= '0' && unicodeChar <= '9') {
			keyCode = unicodeChar - '0' + KeyEvent.KEYCODE_0;
		} else if (unicodeChar == '@') {
			keyCode = KeyEvent.KEYCODE_AT;
		} else if (unicodeChar == '#') {
			keyCode = KeyEvent.KEYCODE_POUND;
		} else if (unicodeChar == '*') {
			keyCode = KeyEvent.KEYCODE_STAR;
		} else if (unicodeChar == '-') {
			keyCode = KeyEvent.KEYCODE_MINUS;
		} else if (unicodeChar == '=') {
			keyCode = KeyEvent.KEYCODE_EQUALS;
		} else if (unicodeChar == '[') {
			keyCode = KeyEvent.KEYCODE_LEFT_BRACKET;
		} else if (unicodeChar == ']') {
			keyCode = KeyEvent.KEYCODE_RIGHT_BRACKET;
		} else if (unicodeChar == ';') {
			keyCode = KeyEvent.KEYCODE_SEMICOLON;
		} else if (unicodeChar == '\'') {
			keyCode = KeyEvent.KEYCODE_APOSTROPHE;
		} else if (unicodeChar == ',') {
			keyCode = KeyEvent.KEYCODE_COMMA;
		} else if (unicodeChar == '.') {
			keyCode = KeyEvent.KEYCODE_PERIOD;
		} else if (unicodeChar == '/') {
			keyCode = KeyEvent.KEYCODE_SLASH;
		} else if (unicodeChar == '`') {
			keyCode = KeyEvent.KEYCODE_GRAVE;
		} else if (unicodeChar == ' ') {
			keyCode = KeyEvent.KEYCODE_SPACE;
		}
		
		return keyCode;
	}
	
	public static int 			unsignedByteToInt(byte b) {
		int val = b;

		if (val < 0)
			val += 0x100;

		return val;
	}
	
	public static int 			unsignedByteToInt(int b) {
		int val = b;
	
		if (val < 0)
			val += 0x100;
	
		return val;
	}
	
	public static long			unsignedByteToLong(byte b) {
		long val = b;
		
		if (val < 0) {
			val += 0x100L;
		}
	
		return val;
	}

	/**
	 * UTF-16 to UTF-8 encoding of the basic multilingual plane; stops at a NUL character.
	 */
	public static byte[] utf16ToUtf8(String s, boolean nullTerm) {
		int outIndex = 0;
		char[] buffer = s.toCharArray();
		int utf8Len = 0;
		for (int x = 0; x < buffer.length; x++) {
			char c = buffer[x];
			if (c >= '\u0080' && c <= '\u07ff') {
				utf8Len += 2;
			} else if (c < '\u0800' && c >= '\0') {
				utf8Len++;
			} else {
				utf8Len += 3;
			}
		}

		char[] encoded = new char[utf8Len];
		int x = 0;
		for (; outIndex < utf8Len; outIndex++) {
			char c = buffer[x];
			if (c >= '\u0080' && c <= '\u07ff') {
				encoded[outIndex] = (char) ((c >> 6) | b11000000);
				if (++outIndex >= utf8Len) {
					break;
				}
				encoded[outIndex] = (char) ((c & b00111111) | b10000000);
			} else if (c < '\u0800' && c >= '\0') {
				encoded[outIndex] = c;
				if (c == '\0') {
					break; // got end of string
				}
			} else {
				encoded[outIndex] = (char) ((c >> 12) | b11100000);
				if (++outIndex >= utf8Len) {
					break;
				}
				encoded[outIndex] = (char) (((c >> 6) & b00111111) | b10000000);
				if (++outIndex >= utf8Len) {
					break;
				}
				encoded[outIndex] = (char) ((c & b00111111) | b10000000);
			}
			x++;
		}

		return charArrayToByteArray(encoded, nullTerm);
	}

	public static String utf8ToUtf16(byte[] ba) {
		String ret;
		try {
			ret = new String(ba, "UTF-8");
		} catch(Exception e) {
			ret = new String(ba);
			log("WARNING: Could not UTF-8 decode string... "+ret);
		}
		return ret;
	}

	public static boolean verifySecureFile(File sourceFile) {
		boolean bRet = false;
		
		if (!sourceFile.exists()) {
			log("No file to check...");
		} else {
			try {
				byte[] ba = GluUtil.getFileContentsAsByteArray(sourceFile, 4);
				
				int sum1 = weakNonNativeChecksum(ba);
				
				FileInputStream fi = new FileInputStream(sourceFile);
				int sum2 = readInt(fi);
				
				fi.close();
				
				if (sum1 == sum2) {
					bRet = true;
				}
			} catch(Exception e) {
				log("Error with something...", e);
			}
		}
		
		return bRet;
	}
	
	public static boolean verifySecureNonNativeFile(File sourceFile) {
		boolean bRet = false;
		
		if (!sourceFile.exists()) {
			log("No file to check...");
		} else {
			try {
				byte[] ba = GluUtil.getFileContentsAsByteArray(sourceFile, 4);
				
				int sum1 = weakNonNativeChecksum(ba);
				
				FileInputStream fi = new FileInputStream(sourceFile);
				int sum2 = readInt(fi);
				
				fi.close();
				
				log(sum1 + "?=" + sum2);
				
				if (sum1 == sum2) {
					bRet = true;
				}
			} catch(Exception e) {
				log("Error with something...", e);
			}
		}
		
		return bRet;
	}

	public static String viewVisibilityToString(int visibilityParam) {
		String val;
		if(visibilityParam == View.VISIBLE) {
			val = "VISIBLE";
		} else if(visibilityParam == View.INVISIBLE) {
			val = "INVISIBLE";
		} else if(visibilityParam == View.GONE) {
			val = "GONE";
		} else {
			val = "UNKNOWN (" + visibilityParam + ")";
		}
		return val;
	}
	
	/**
	 * Weak checksum keyed to the device's ANDROID_ID, used to detect modified save files.
	 * @param data
	 * @return The new checksum value
	 */
	private static int weakNonNativeChecksum(byte[] data) {
		int passVal = 0;
		String pass = Settings.Secure.getString(GluUtil.getBestContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		
		char[] grass = (pass == null ? "default" : pass).toCharArray();
		
		for (int i = 0; i < data.length; i++) {
			passVal += (grass[i % grass.length] * data[i]) + (i * 66);
		}
		
		return passVal;
	}
	
	/**
	 * Multi-line word wrap of text to maxWidth.
	 */
	public static Vector<String> wrapText(String text, int maxWidth, Paint p) {
		return wrapText(text, maxWidth, p, 99999999);
	}
  
	/**
	 * Wraps text and shrinks the paint's text size until the lines fit maxHeight.
	 */
	public static Vector<String> wrapText(String text, int maxWidth, Paint p, int maxHeight) {
		return wrapText(text, maxWidth, p, maxHeight, null);
	}
	
	public static Vector<String> wrapText(String text, int maxWidth, Paint p,
			int maxHeight, Vector<String> container) {
		if (container == null) {
			container = new Vector<String>();
		}
		int kept = container.size();
		// try again, without the lines of the last attempt
		while (true) {
			container.setSize(kept);
			container = trueWrapText(text, maxWidth, p, container);
			if (container.size() * p.getTextSize() > maxHeight) {
				if (p.getTextSize() > 6) {
					if (p.getTextSize() > 12) {
						p.setTextSize(p.getTextSize() - 2);
					} else {
						p.setTextSize(p.getTextSize() - 1);
					}
				} else {
					log("Warning: Cannot scale down wrapped text -- already down to size 6 or below. Your text will not fit.");
					log(text);
					break;
				}
			} else {
				break;
			}
		}
  
		return container;
	}

	public static void writeBoolean(final FileOutputStream fos, final boolean b) throws Exception {
		fos.write(b ? 1 : 0);
	}

	public static void writeByteArray(final FileOutputStream fos, final byte[] ba) throws Exception {
		fos.write(ba);
	}

	public static void writeByteArrayToFile(byte[] content, int offset,
			int length, File dest) {
		writeByteArrayToFile(content, offset, length, dest, false);
	}

	public static void writeByteArrayToFile(byte[] content, int offset,
			int length, File dest, boolean append) {
		try {
			FileOutputStream fos = new FileOutputStream(dest, append);
			fos.write(content, offset, length);
			fos.close();
		} catch(Exception e) {
			log("Error: Could not write BA to file: " + dest.getAbsolutePath(), e);
		}
	}

	public static void writeByteArrayToFile(byte[] data, File dest) {
		writeByteArrayToFile(data, 0, data.length, dest, false);
	}

	public static void writeByteArrayToFile(byte[] data, File dest, boolean append) {
		writeByteArrayToFile(data, 0, data.length, dest, append);
	}

	public static void writeInt(final FileOutputStream fos, int n) throws Exception {
		fos.write((n >> 24) & 0xff);
		fos.write((n >> 16) & 0xff);
		fos.write((n >> 8) & 0xff);
		fos.write(n & 0xff);
	}
	
	public static void writeLong(final FileOutputStream fos, long n) throws Exception {
		fos.write((int)((n >> 56) & 0xff));
		fos.write((int)((n >> 48) & 0xff));
		fos.write((int)((n >> 40) & 0xff));
		fos.write((int)((n >> 32) & 0xff));
		fos.write((int)((n >> 24) & 0xff));
		fos.write((int)((n >> 16) & 0xff));
		fos.write((int)((n >> 8) & 0xff));
		fos.write((int)(n & 0xff));
	}

	public static void writeString(final FileOutputStream fos, final String s) throws Exception {
		if (s != null) {
			final char[] ca = s.toCharArray();

			// little-endian UTF-16 code units
			final byte[] ba = new byte[ca.length << 1];

			for (int i = 0; i < ca.length; i++) {
				ba[i << 1] = (byte) (ca[i] & 0xff);
				ba[(i << 1) | 1] = (byte) (ca[i] >> 8);
			}
			
			writeByteArray(fos, ba);
		}
		
		// terminate with a two-byte null char
		fos.write(0);
		fos.write(0);
	}

	public static void writeStringASCII(FileOutputStream fos, String s) throws Exception {
		writeByteArray(fos, charArrayToByteArray(s.toCharArray(), true));
	}

	public static void 			zero(byte[] ba) {
		for(int i = 0; i < ba.length; i++) {
			ba[i] = 0;
		}
	}
	
	public static void 			zero(char[] ca) {
		for(int i = 0; i < ca.length; i++) {
			ca[i] = 0;
		}
	}
	
	public static void 			zero(int[] ia) {
		for(int i = 0; i < ia.length; i++) {
			ia[i] = 0;
		}
	}
	
	public static void 			zero(boolean[] ba) {
		for(int i = 0; i < ba.length; i++) {
			ba[i] = false;
		}
	}

	public static int xyToX(int a) {
		return ((a >> 16) & 0xffff);
	}

	public static int xyToY(int a) {
		return (a & 0xffff);
	}
	
	public static int xyanchorToX(int a) {
		return (a >> 14) & 0x3fff;
	}
	
	public static int xyanchorToY(int a) {
		return (a) & 0x3fff;
	}
	
	public static int xyanchorToAnchor(int a) {
		return (a >> 28) & 0x0f;
	}
	
	public static int BA_indexOf(byte[] ba, int len, byte b, int startIndex) {
		int i = startIndex;
		while(i < len) {
			if(ba[i] == b) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	public static String BA_substring(byte[] ba, int maxLen, int startIndex) {
		String ret;
		try {
			ret = new String(ba, startIndex, maxLen - startIndex, "UTF-8");
		} catch(Exception e) {
			ret = new String(ba, startIndex, maxLen - startIndex);
			log("WARNING: Could not UTF-8 decode string... "+ret);
		}
		return ret;
	}
	
	public static String BA_substring(byte[] ba, int maxLen, int startIndex, int endIndex) {
		String ret;
		try {
			ret = new String(ba, startIndex, endIndex - startIndex, "UTF-8");
		} catch(Exception e) {
			ret = new String(ba, startIndex, endIndex - startIndex);
			log("WARNING: Could not UTF-8 decode string... "+ret);
		}
		return ret;
	}
}
