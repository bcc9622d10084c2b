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
		final Level level = record.getLevel();
		final int level2 = FixedAndroidHandler.getAndroidLevel(level);
		final String loggerName = record.getLoggerName();
		try {
			Log.println(level2, loggerName, this.getFormatter().format(record));
		} catch (RuntimeException ex) {
			Log.e("FixedAndroidHandler", "Error logging message.", ex);
		}
	}

	/**
	 * Maps java.util.logging levels to android.util.Log priorities: SEVERE to ERROR (6), WARNING
	 * to WARN (5), INFO to INFO (4), CONFIG/FINE/FINER to DEBUG (3), FINEST and below to VERBOSE
	 * (2).
	 */
	static int getAndroidLevel(final Level level) {
		final int intValue = level.intValue();
		int n;
		if (intValue >= 1000) {
			n = 6;
		} else if (intValue >= 900) {
			n = 5;
		} else if (intValue >= 800) {
			n = 4;
		} else if (intValue >= 400) {
			n = 3;
		} else {
			n = 2;
		}
		return n;
	}
}
