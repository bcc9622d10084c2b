/*
 * Collects device facts from android.os.Build, the default locale, system settings and the app's
 * version string into public static fields that the rest of the code reads. determineKeyDevices
 * only classifies the hardware through setupDeviceSpec. retrieveDeviceInformation also fills the
 * locale, device ID, serial, version, platform and time zone fields, logs build and system
 * properties, and then runs the same classification. setupDeviceSpec re-parses the app version
 * into the four version fields each time it runs. All state is static, so each call overwrites
 * what the previous one stored.
 */
package com.nordanix.android.magnet;

import android.os.Build;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

public class Device {
	public final static int EXTENDED_LIBRARY_ATITC_INDEX = 0;
	public final static int EXTENDED_LIBRARY_LOWEND_INDEX = 1;
	/**
	 * Matched in setupDeviceSpec with contains against the lowercased model, and a hit sets
	 * PROJECT_J; because it is a substring test, a model such as "GT-I9505G" also matches through
	 * "GT-I9505".
	 */
	private static String[] PROJECT_J_VARIANTS = { "ET-FI950", "GT-I9500",
			"GT-I9502", "GT-I9505", "GT-I9505X", "GT-I9507", "GT-I9508",
			"GT-I9508C", "SCH-I545", "SCH-I545L", "SCH-I959", "SCH-R970",
			"SCH-R970C", "SGH-I337", "SGH-I337M", "SGH-M919", "SGH-M919N",
			"SGH-M919V", "SGH-N045", "SHV-E300K", "SHV-E300L", "SHV-E300S",
			"SPH-L720" };

	/**
	 * Each flag from here through KINDLE_FIRE, other than HTC_S3D, is recomputed on every
	 * setupDeviceSpec call from the model, manufacturer and device strings, and stays false until
	 * the first call.
	 */
	public static boolean HTC_DESIRE = false;
	public static boolean HTC_EVO_4G = false;
	public static boolean HTC_EVO_4G_SHIFT = false;
	public static boolean HTC_INCREDIBLE = false;
	public static boolean HTC_NEXUS_ONE = false;
	public static boolean HTC_THUNDERBOLT = false;
	public static boolean HTC_VISION = false;
	public static boolean LG_C710H = false;
	public static boolean LG_VS740 = false;
	public static boolean MOTOROLA_DROID = false;
	public static boolean MOTOROLA_DROID_X = false;
	public static boolean MOTOROLA_MB860 = false;
	public static boolean SAMSUNG_I400 = false;
	public static boolean SONY_ZEUS = false;
	/**
	 * Only ever set to true, together with HTC_STEREOSCOPIC, in setupDeviceSpec; a later call for
	 * a different device leaves it as it was.
	 */
	public static boolean HTC_S3D = false;
	public static boolean KINDLE_FIRE = false;

	public static boolean CAN_USE_AMR_INPUT_STREAM = false;
	public static boolean NETWORK_LTE = false;
	public static boolean HTC_STEREOSCOPIC = false;


	/**
	 * Becomes 20 when KINDLE_FIRE is detected; for other devices it keeps its current value.
	 */
	public static int HEIGHT_OFFSET = 0;
	public static boolean PROJECT_J = false;
	public static boolean SAMSUNG = false;

	/**
	 * Lowercased language code of the default locale, except that Portuguese in Brazil is stored
	 * as "ptbr".
	 */
	public static String m_locale = null;
	public static String m_language = null;
	public static String m_countryCode = null;
	/**
	 * Settings.Secure.ANDROID_ID, or "unknown" when the lookup returns null.
	 */
	public static String m_deviceID = null;
	/**
	 * Build.SERIAL read by reflection; null when that lookup throws.
	 */
	public static String m_serial = null;

	/**
	 * Raw string from GluUtil.grabVersionString, split on "." into the four components below.
	 */
	public static String m_fullVersion = null;
	public static String m_versionMajor = null; //e.g. "2" for v2.7.12
	public static String m_versionMinor = null; //e.g. "7" for v2.7.12
	public static String m_versionMicro = null; //e.g. "12" for v2.7.12
	public static String m_versionNano = null; //fourth version component, if present

	public static String m_platformVersion = null; //this is the device filtered version, not us (filtered)
	public static String m_platformVersionNice = null; //this is the device filtered version, not us (filtered)
	public static String m_timezone = null;
	public static String m_deviceModel = null;
	public static String m_packageID = null;
	/**
	 * Build.VERSION.SDK_INT as a number; m_platformVersion holds the same value as text.
	 */
	public static int m_platformVersionI = 0;

	//TC Support
    public static boolean m_supportsATITCCompression = false;
    public static boolean m_supportsDXTCCompression = false;
    public static boolean m_supportsPVRTCCompression = false;

    public static boolean m_lowEndBuild = false;

	public static int sm_screenWidth = 1;
	public static int sm_screenHeight = 1;

	/**
	 * Classifies the device without reading the locale, the settings provider or the context, so
	 * it can run before the rest of the device information is gathered.
	 */
	public static void determineKeyDevices()
	{
		log("Determining key devices.");
		// The model is passed through safeStringTruncate with 49 before it is stored and matched.
		m_deviceModel = GluUtil.safeStringTruncate(Build.MODEL, 49);

		log("Passing as device model: " + m_deviceModel);
		setupDeviceSpec(m_deviceModel, Build.MANUFACTURER, Build.DEVICE);
	}

	/**
	 * Uses GluUtil.getBestContext for the content resolver and the package name, so the best
	 * context must be set before this runs.
	 */
	public static void retrieveDeviceInformation()
	{
		// Debug-only dump of every available locale, ISO country and ISO language.
		if(Debug.DEBUG_LOCALES)
		{
			Locale[] loc = Locale.getAvailableLocales();
			String[] isoCountries = Locale.getISOCountries();
			String[] isoLanguages = Locale.getISOLanguages();
			log("***** Listing locales *****");
			for(int i = 0; i < loc.length; i++)
			{
				String toLog = loc[i].getDisplayCountry() + ":" + loc[i].getDisplayLanguage() + ":" + loc[i].getDisplayName();
				log(toLog);
			}
			log("***** Listing ISO countries *****");
			for(int i = 0; i < isoCountries.length; i++)
			{
				log(isoCountries[i]);
			}
			log("***** Listing ISO languages *****");
			for(int i = 0; i < isoLanguages.length; i++)
			{
				log(isoLanguages[i]);
			}
		}

		String localeGrab = java.util.Locale.getDefault().getLanguage().toLowerCase();
		String portugueseDialect = java.util.Locale.getDefault().getCountry().toLowerCase();
		// Language "pt" with country "BR" yields "ptbr"; "pt" with country "PT" stays "pt".
		if(localeGrab.equals("pt") && portugueseDialect.equals("br"))
			localeGrab = "ptbr";

		log("Locale found: " + localeGrab + "   country=" + java.util.Locale.getDefault().getCountry());
		Device.m_locale = localeGrab;
		// English display name of the language, e.g. "German" whatever language the device itself
		// is set to.
		Device.m_language = Locale.getDefault().getDisplayLanguage(Locale.ENGLISH);
		Device.m_countryCode = Locale.getDefault().getCountry();

		m_deviceID = android.provider.Settings.Secure.getString(GluUtil.getBestContext().getContentResolver(),  android.provider.Settings.Secure.ANDROID_ID);
		if(m_deviceID == null)
			m_deviceID = "unknown";
		log("UDID: " + m_deviceID);

        // Any Throwable is caught, so a missing field or a failed reflective access leaves
        // m_serial null instead of stopping the rest of the collection.
        try
        {
			m_serial = (String)GluUtil.getField("android.os.Build", "SERIAL").get(null);
			log("Serial found: " + m_serial);
        }
        catch (Throwable e)
        {
        	m_serial = null;
			log("Could not get serial.", e);
        }

		m_versionMajor = "1";
		m_versionMinor = "0";
		m_versionMicro = "0";
		m_versionNano = "0";
		try
		{
			m_fullVersion = GluUtil.grabVersionString();
			log("Filtered version string: " + m_fullVersion);

			// At least three tokens are required: for "2.7", major and minor become "2" and "7",
			// elementAt(2) throws, and the catch logs "2.7.0" with micro still at its default.
			Vector<String> tokens = GluUtil.simpleTokenizer(m_fullVersion, ".");
			m_versionMajor = tokens.elementAt(0);
			m_versionMinor = tokens.elementAt(1);
			m_versionMicro = tokens.elementAt(2);
			if(tokens.size() > 3)
			{
				m_versionNano = tokens.elementAt(3);
				log("Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro + "." + m_versionNano);
			}
			else
			{
				log("Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro);
			}
		}
		catch(Exception e)
		{
			log("Warning: Version string unexpected format. Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro);
		}

		log("NOW is: " + System.currentTimeMillis());

		log("Platform version codename: " + Build.VERSION.CODENAME);
		log("Platform version incremental: " + Build.VERSION.INCREMENTAL);
		log("Platform version release: " + Build.VERSION.RELEASE);
		log("Platform version SDK: " + Build.VERSION.SDK);
		log("Platform version SDK (int): " + Build.VERSION.SDK_INT);
		log("Device model: " + Build.MODEL);
		log("Device manufacturer: " + Build.MANUFACTURER);
		log("Device \"name of industrial design\": " + Build.DEVICE);
		log("Device product name: " + Build.PRODUCT);
		log("Device fingerprint: " + Build.FINGERPRINT);
		log("Device CPU: " + Build.CPU_ABI);
		log("Device Brand/Carrier: " + Build.BRAND);
		log("Device Board: " + Build.BOARD);
		log("Build Host: " + Build.HOST);
		log("Build Identifier: " + Build.ID);
		log("Build Tags: " + Build.TAGS);
		log("Build Time: " + Build.TIME);
		log("Build Type: " + Build.TYPE);
		log("Build User: " + Build.USER);

		Device.m_platformVersion = "" + Build.VERSION.SDK_INT;
		Device.m_platformVersionI = Build.VERSION.SDK_INT;
		// Human-readable release name such as "4.2.2", passed through safeStringTruncate with 19.
		Device.m_platformVersionNice = GluUtil.safeStringTruncate(Build.VERSION.RELEASE, 19);

		Device.m_timezone = GluUtil.safeStringTruncate(TimeZone.getDefault().getID(), 99);
		log("Time zone is: " + m_timezone);

		m_deviceModel = GluUtil.safeStringTruncate(Build.MODEL, 49);

		log("Passing as device model: " + m_deviceModel);

		// The classification runs here as well, so calling this method on its own also sets the
		// device flags and re-parses the version.
		setupDeviceSpec(m_deviceModel, Build.MANUFACTURER, Build.DEVICE);

		m_packageID = GluUtil.getBestContext().getPackageName();

		log("Printing out system properties, k=v pairs...");
		Properties systemProperties = System.getProperties();
		// The keys are gathered into a Vector first; each one is then looked up with "null" as the
		// default for a missing value.
		Enumeration systemPropertiesEnum = systemProperties.propertyNames();
		Vector<String> sysPropKeys = new Vector<String>();
		while(systemPropertiesEnum.hasMoreElements())
		{
			sysPropKeys.addElement((String)systemPropertiesEnum.nextElement());
		}

		for(int i = 0; i < sysPropKeys.size(); i++)
		{
			log(sysPropKeys.elementAt(i) + "=" + systemProperties.getProperty(sysPropKeys.elementAt(i), "null"));
		}
	}

	private static void log(String text)
	{
		Debug.log(text);
	}

	private static void log(String text, Throwable t)
	{
		Debug.log(text, t);
	}

	/**
	 * User-visible models are matched on deviceModel, while code names such as aloha, olympus or
	 * vision need both model (callers pass Build.DEVICE) and manufacturer. All three inputs are
	 * trimmed and lowercased, so every match is case-insensitive, and a null argument throws a
	 * NullPointerException at trim.
	 */
	public static void setupDeviceSpec(String deviceModel, String manufacturer, String model)
	{
		deviceModel = deviceModel.trim();
		deviceModel = deviceModel.toLowerCase();
		manufacturer = manufacturer.trim().toLowerCase();
		model = model.trim().toLowerCase();


		HTC_DESIRE = deviceModel.indexOf("htc desire") != -1;
		HTC_INCREDIBLE = deviceModel.indexOf("adr6300") != -1;
		HTC_NEXUS_ONE = deviceModel.indexOf("nexus one") != -1;
		// Exact match only: "droid" sets the flag, but "droid 2" does not.
		MOTOROLA_DROID = deviceModel.equals("droid") || deviceModel.equals("milestone");
		MOTOROLA_DROID_X = deviceModel.indexOf("mb810") != -1 || deviceModel.indexOf("droidx") != -1;
		SAMSUNG_I400 = deviceModel.indexOf("aries") != -1;
		LG_C710H = deviceModel.indexOf("c710h") != -1;
		// The manufacturer is tested by substring, so "lge" also counts as "lg".
		LG_VS740 = model.equals("aloha") && manufacturer.indexOf("lg") != -1;
		MOTOROLA_MB860 = model.equals("olympus") && manufacturer.indexOf("motorola") != -1;
		HTC_VISION = model.equals("vision") && manufacturer.indexOf("htc") != -1;
		HTC_EVO_4G = model.equals("supersonic") && manufacturer.indexOf("htc") != -1;
		HTC_EVO_4G_SHIFT = model.equals("speedy") && manufacturer.indexOf("htc") != -1;
		HTC_THUNDERBOLT = model.equals("mecha") && manufacturer.indexOf("htc") != -1;
		KINDLE_FIRE = model.equals("kindle fire") && manufacturer.indexOf("amazon") != -1;
		SAMSUNG = manufacturer.indexOf("samsung") != -1;

		if(SAMSUNG)
			log("Is a Samsung device.");

		log("Device manufacturer is: " + Build.MANUFACTURER);

		// Cleared before the scan so a repeated call reflects only the current model; the loop
		// stops at the first variant found.
		PROJECT_J = false;
		for( String keyDevice : PROJECT_J_VARIANTS) {
			if (deviceModel.contains(keyDevice.toLowerCase())) {
				PROJECT_J = true;
				log("Is the key device (" + deviceModel + ") vs. (" + keyDevice + ")");
				break;
			}
		}

		log("Device model is: " + Build.MODEL);

        // Same parse as in retrieveDeviceInformation; here a failure also prints the stack trace.
        m_versionMajor = "1";
        m_versionMinor = "0";
        m_versionMicro = "0";
        m_versionNano = "0";
        try
        {
            m_fullVersion = GluUtil.grabVersionString();
            log("Filtered version string: " + m_fullVersion);

            Vector<String> tokens = GluUtil.simpleTokenizer(m_fullVersion, ".");
            m_versionMajor = tokens.elementAt(0);
            m_versionMinor = tokens.elementAt(1);
            m_versionMicro = tokens.elementAt(2);
            if(tokens.size() > 3)
            {
                m_versionNano = tokens.elementAt(3);
                log("Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro + "." + m_versionNano);
            }
            else
            {
                log("Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro);
            }
        }
        catch(Exception e)
        {
            log("Warning: Version string unexpected format. Version is: " + m_versionMajor + "." + m_versionMinor + "." + m_versionMicro);
            e.printStackTrace();
        }

		// Requires exactly "sony ericsson" as the manufacturer and a device name starting with
		// "r800".
		SONY_ZEUS = manufacturer.equals("sony ericsson") && model.startsWith("r800");

		// Check the manufacturer is HTC, the system has the display service (android.os.IDisplayService$Stub)
		// and the model is "shooteru".
		if ((manufacturer.toLowerCase().indexOf("htc") != -1)
			&& (GluUtil.doesClassExist("android.os.IDisplayService$Stub"))
			&& (model.toLowerCase().equals("shooteru"))) {
			// Set only when the display-service class exists, so a device named shooteru without
			// that class leaves both flags unchanged.
			HTC_STEREOSCOPIC = true;
			HTC_S3D = true;
		}

		if(KINDLE_FIRE)
			HEIGHT_OFFSET = 20;
	}
}
