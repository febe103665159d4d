/*
 * Sends core log output to Android's logcat under one fixed tag. The log entry point joins the
 * trace location and the message, then routes by level to one of the v, d, i, w or e helpers. It
 * picks the overload that attaches the Throwable when one is given. Each helper formats its
 * message only when arguments are supplied, then calls the matching android.util.Log method.
 */
package com.midara.core.log;

import android.util.Log;

public class AndroidDefaultLogger implements LoggerInterface {

	private static String TAG = "pct-core";

	public void log(int logLevel, String traceStack, String traceMsg, Throwable traceException) {

		// Joined as location, colon, space, message; for example "Net.send" and "timeout" give
		// "Net.send: timeout".
		String logMsg = String.format("%s: %s", traceStack, traceMsg);
		// Only the five Log levels below are handled; any other level, such as Log.ASSERT, writes
		// nothing.
		switch (logLevel) {
			case Log.VERBOSE:
				if (traceException == null) {
					// No arguments follow, so logMsg is written as-is and a percent sign inside it
					// is not read as a format specifier.
					v(logMsg);
				} else {
					v(traceException, logMsg);
				}
				break;
			case Log.DEBUG:
				if (traceException == null) {
					d(logMsg);
				} else {
					d(traceException, logMsg);
				}
				break;
			case Log.INFO:
				if (traceException == null) {
					i(logMsg);
				} else {
					i(traceException, logMsg);
				}
				break;
			case Log.ERROR:
				if (traceException == null) {
					e(logMsg);
				} else {
					e(traceException, logMsg);
				}
				break;
			case Log.WARN:
				if (traceException == null) {
					w(logMsg);
				} else {
					w(traceException, logMsg);
				}
				break;
		}
	}

	public void v(String format, Object... args) {
		String msg = format;
		// Formatting is skipped for a null or empty argument list, so a plain message containing
		// '%' is logged unchanged instead of going through String.format.
		if (args != null && args.length > 0) {
			msg = String.format(format, args);
		}

		Log.v(TAG, msg);
	}

	public void v(Throwable e, String format, Object... args) {
		String msg = format;
		if (args != null && args.length > 0) {
			msg = String.format(format, args);
		}

		Log.v(TAG, msg, e);
	}

	public void d(String format, Object... args) {
		String msg = format;
		if (args != null && args.length > 0) {
			msg = String.format(format, args);
		}
		
		Log.d(TAG, msg);
	}

	public void d(Throwable e, String format, Object... args) {
		String msg = format;
		if (args != null && args.length > 0) {
			msg = String.format(format, args);
		}

		Log.d(TAG, msg, e);
	}

	public void i(String format, Object... args) {
		String msg = format;
		if (args != null && args.length > 0) {
			msg = String.format(format, args);
		}

		Log.i(TAG, msg);
	}

	public void i(Throwable e, String format, Object... args) {
		String msg = format;
		if (args != null && args.length > 0) {
			msg = String.format(format, args);
		}

		Log.i(TAG, msg, e);
	}

	public void w(String format, Object... args) {
		String msg = format;
		if (args != null && args.length > 0) {
			msg = String.format(format, args);
		}

		Log.w(TAG, msg);
	}

	public void w(Throwable e, String format, Object... args) {
		String msg = format;
		if (args != null && args.length > 0) {
			msg = String.format(format, args);
		}

		Log.w(TAG, msg, e);
	}

	public void e(String format, Object... args) {
		String msg = format;
		if (args != null && args.length > 0) {
			msg = String.format(format, args);
		}

		Log.e(TAG, msg);
	}

	public void e(Throwable e, String format, Object... args) {
		String msg = format;
		if (args != null && args.length > 0) {
			msg = String.format(format, args);
		}

		Log.e(TAG, msg, e);
	}
}
