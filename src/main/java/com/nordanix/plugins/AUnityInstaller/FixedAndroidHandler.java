package com.nordanix.plugins.AUnityInstaller;

import android.util.Log;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class FixedAndroidHandler extends Handler {
	public FixedAndroidHandler() {
	}

	public void close() {
	}

	public void flush() {
	}

	public void publish(final LogRecord record) {
		final int priority = getAndroidLevel(record.getLevel());
		try {
			Log.println(priority, record.getLoggerName(), getFormatter().format(record));
		} catch (RuntimeException ex) {
			Log.e("FixedAndroidHandler", "Error logging message.", ex);
		}
	}

	/**
	 * Maps java.util.logging levels to android.util.Log priorities: SEVERE to ERROR, WARNING
	 * to WARN, INFO to INFO, CONFIG/FINE/FINER to DEBUG, FINEST and below to VERBOSE.
	 */
	static int getAndroidLevel(final Level level) {
		final int intValue = level.intValue();
		int priority;
		if (intValue >= Level.SEVERE.intValue()) {
			priority = Log.ERROR;
		} else if (intValue >= Level.WARNING.intValue()) {
			priority = Log.WARN;
		} else if (intValue >= Level.INFO.intValue()) {
			priority = Log.INFO;
		} else if (intValue >= Level.FINER.intValue()) {
			priority = Log.DEBUG;
		} else {
			priority = Log.VERBOSE;
		}
		return priority;
	}
}
