/*
 * Wraps android.util.Log at five levels under one tag, prefixing each message with a
 * caller-supplied class name. Output appears only when either Define flag is on and both arguments
 * are non-null. A message longer than the chunk size is logged as consecutive pieces, each with
 * the same prefix. memory() logs heap figures in whole MiB whatever the flags are.
 */
package com.fenvozo.messenger.util;

import android.util.Log;

import com.fenvozo.messenger.Define;

public class Logger {

	/**
	 * Public and not final, so reassigning it changes the tag of every later call.
	 */
	public static String TAG = "STOVE";
	public static String PALMPLE_LOG_SERVER_INFO = null;

	/**
	 * A 7000-character message is logged at offsets 0, 3000 and 6000 as pieces of 3000, 3000 and
	 * 1000; a message of exactly 3000 characters is not split, because the test is strictly
	 * greater.
	 */
	private static int LOG_SPLIT_LENGTH = 3000;

	public static void d(String className, String msg) {

		if ((Define.STOVE_HELPER_LOG || Define.SHOW_LOG) && className != null && msg != null) {
			if (msg.length() > LOG_SPLIT_LENGTH) {
				for (int i = 0; i < msg.length(); i += LOG_SPLIT_LENGTH) {
					// The last piece is cut at msg.length(), so substring never runs past the end.
					if (i + LOG_SPLIT_LENGTH < msg.length()) {
						Log.d(TAG, String.format("%s - %s", className, msg.substring(i, i + LOG_SPLIT_LENGTH)));
					} else {
						Log.d(TAG, String.format("%s - %s", className, msg.substring(i, msg.length())));
					}
				}
			} else {
				Log.d(TAG, String.format("%s - %s", className, msg));
			}
		}
	}

	/**
	 * Same gating and chunking as d, at error level; v, i and w below repeat it at their own
	 * levels.
	 */
	public static void e(String className, String msg) {
		if ((Define.STOVE_HELPER_LOG || Define.SHOW_LOG) && className != null && msg != null) {
			if (msg.length() > LOG_SPLIT_LENGTH) {
				for (int i = 0; i < msg.length(); i += LOG_SPLIT_LENGTH) {
					if (i + LOG_SPLIT_LENGTH < msg.length()) {
						Log.e(TAG, String.format("%s - %s", className, msg.substring(i, i + LOG_SPLIT_LENGTH)));
					} else {
						Log.e(TAG, String.format("%s - %s", className, msg.substring(i, msg.length())));
					}
				}
			} else {
				Log.e(TAG, String.format("%s - %s", className, msg));
			}
		}
	}

	public static void v(String className, String msg) {
		if ((Define.STOVE_HELPER_LOG || Define.SHOW_LOG) && className != null && msg != null) {
			if (msg.length() > LOG_SPLIT_LENGTH) {
				for (int i = 0; i < msg.length(); i += LOG_SPLIT_LENGTH) {
					if (i + LOG_SPLIT_LENGTH < msg.length()) {
						Log.v(TAG, String.format("%s - %s", className, msg.substring(i, i + LOG_SPLIT_LENGTH)));
					} else {
						Log.v(TAG, String.format("%s - %s", className, msg.substring(i, msg.length())));
					}
				}
			} else {
				Log.v(TAG, String.format("%s - %s", className, msg));
			}
		}
	}

	public static void i(String className, String msg) {
		if ((Define.STOVE_HELPER_LOG || Define.SHOW_LOG) && className != null && msg != null) {
			if (msg.length() > LOG_SPLIT_LENGTH) {
				for (int i = 0; i < msg.length(); i += LOG_SPLIT_LENGTH) {
					if (i + LOG_SPLIT_LENGTH < msg.length()) {
						Log.i(TAG, String.format("%s - %s", className, msg.substring(i, i + LOG_SPLIT_LENGTH)));
					} else {
						Log.i(TAG, String.format("%s - %s", className, msg.substring(i, msg.length())));
					}
				}
			} else {
				Log.i(TAG, String.format("%s - %s", className, msg));
			}
		}
	}

	public static void w(String className, String msg) {
		if ((Define.STOVE_HELPER_LOG || Define.SHOW_LOG) && className != null && msg != null) {
			if (msg.length() > LOG_SPLIT_LENGTH) {
				for (int i = 0; i < msg.length(); i += LOG_SPLIT_LENGTH) {
					if (i + LOG_SPLIT_LENGTH < msg.length()) {
						Log.w(TAG, String.format("%s - %s", className, msg.substring(i, i + LOG_SPLIT_LENGTH)));
					} else {
						Log.w(TAG, String.format("%s - %s", className, msg.substring(i, msg.length())));
					}
				}
			} else {
				Log.w(TAG, String.format("%s - %s", className, msg));
			}
		}
	}
	
	public static void memory(){
		Runtime runtime = Runtime.getRuntime();
 
		// Used memory is the heap currently allocated minus its free part. Integer division
		// truncates, so 1.9 MiB prints as 1.
		Log.i("========== memory", "Used Memory : "+(runtime.totalMemory()-runtime.freeMemory())/(1024*1024));
		Log.i("========== memory", "Free Memory : "+runtime.freeMemory()/(1024*1024));
		Log.i("========== memory", "Total Memory : "+runtime.totalMemory()/(1024*1024));
		// maxMemory is the heap ceiling the runtime will try to use, which total memory can grow
		// toward.
		Log.i("========== memory", "Max Memory : "+ runtime.maxMemory() / (1024 * 1024) );
 
	}
}
