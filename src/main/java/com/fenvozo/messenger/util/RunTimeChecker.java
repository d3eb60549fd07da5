/*
 * A single shared stopwatch that logs elapsed milliseconds, with the calling thread's id, for
 * rough timing. All callers share one start time, so each check or stop measures from the most
 * recent start.
 */
package com.fenvozo.messenger.util;

import android.util.Log;

public class RunTimeChecker
{
	private static final String TAG= RunTimeChecker.class.getSimpleName();
	
	private static RunTimeChecker sInstance = null;
	
	private long mStartTime = 0;
	private long mRunTime = 0;
	
	public static RunTimeChecker getInstance()
	{
		// The instance is created on the first call and reused after that.
		if( sInstance == null )
		{
			sInstance = new RunTimeChecker();
		}
		
		return sInstance;
	}
	
	
	public void start()
	{
		mStartTime = System.currentTimeMillis();
		Log.i(TAG, "!! START !! [" + Thread.currentThread().getId() + "]");
	}
	
	public void stop()
	{
		// If start was never called, mStartTime is 0, so the logged value is the raw current time
		// rather than an elapsed interval.
		mRunTime = System.currentTimeMillis() - mStartTime;
		Log.i(TAG, "!! STOP Total : " + mRunTime + " !! [" + Thread.currentThread().getId() + "]");
	}
	
	public void check(String desc)
	{
		mRunTime = System.currentTimeMillis() - mStartTime;
		Log.i(TAG, "!! " + desc + " : " + mRunTime + " !! [" + Thread.currentThread().getId() + "]");
	}
}
