package com.obdato.mblog.utils;

/**
 * 日志工具类：打印调试日志，错误日志...<br>
 * 
 * <B>对Log的封装类。<br>
 * 通过IS_DISPLAY_LOG设置是否打印日志</B>
 */
public class LogUtil {

	/**
	 * 是否打印日志log
	 */
	private static final boolean IS_DISPLAY_LOG = false;

	/**
	 * 输出日志的标签
	 */
	private static final String TAG = "OBDATO_MBLOG";

	/**
	 * 发布版本时不打印
	 */
	public static void println(Object msg) {
		// Because IS_DISPLAY_LOG is false, every method in this class does nothing. Messages
		// appear only once it is set true, all under tag OBDATO_MBLOG.
		if (IS_DISPLAY_LOG) {
			// Goes to standard output, not android.util.Log, so it carries no tag.
			System.out.println(msg);
		}
	}

	/**
	 * 信息日志 发布版本时不打印
	 * 
	 * @param msg
	 */
	public static void info(String msg) {
		if (IS_DISPLAY_LOG) {
			android.util.Log.i(TAG, msg);
		}
	}

	/**
	 * The Throwable overloads pass it on so its stack trace is logged with the message.
	 */
	public static void info(String msg, Throwable tr) {
		if (IS_DISPLAY_LOG) {
			android.util.Log.i(TAG, msg, tr);
		}
	}

	/**
	 * 调试日志 发布版本时不打印
	 * 
	 * @param msg
	 */
	public static void debug(String msg) {
		if (IS_DISPLAY_LOG) {
			android.util.Log.d(TAG, msg);
		}
	}

	public static void debug(String msg, Throwable tr) {
		if (IS_DISPLAY_LOG) {
			android.util.Log.d(TAG, msg, tr);
		}
	}

	/**
	 * 调试日志 发布版本时不打印
	 * 
	 * @param msg
	 */
	public static void verbose(String msg) {
		if (IS_DISPLAY_LOG) {
			android.util.Log.v(TAG, msg);
		}
	}

	public static void verbose(String msg, Throwable tr) {
		if (IS_DISPLAY_LOG) {
			android.util.Log.v(TAG, msg, tr);
		}
	}

	/**
	 * 警告日志 发布版本时不打印
	 * 
	 * @param msg
	 */
	public static void warn(String msg) {
		if (IS_DISPLAY_LOG) {
			android.util.Log.w(TAG, msg);
		}
	}

	public static void warn(String msg, Throwable tr) {
		if (IS_DISPLAY_LOG) {
			android.util.Log.w(TAG, msg, tr);
		}
	}

	/**
	 * 异常日志 发布版本时不打印
	 * 
	 * @param msg
	 */
	public static void error(String msg) {
		if (IS_DISPLAY_LOG) {
			android.util.Log.e(TAG, msg);
		}
	}

	public static void error(String msg, Throwable tr) {
		if (IS_DISPLAY_LOG) {
			android.util.Log.e(TAG, msg, tr);
		}
	}

}
