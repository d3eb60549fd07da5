/*
 * Formats epoch-millisecond timestamps for display, choosing a SimpleDateFormat pattern by whether
 * the time falls on today's calendar date and by the language of the device's configured locale.
 * All four methods share one static formatter and apply their pattern to it just before
 * formatting, so the pattern set by one call stays on it until the next call.
 */
package com.fenvozo.messenger.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateFormatHelper {
	
	private static SimpleDateFormat sdf = new SimpleDateFormat();

	public static String formatSimpleDate(Context context, long timemillis) {
		Calendar calendar = Calendar.getInstance(context.getResources().getConfiguration().locale);
		Date date = new Date(timemillis);
		
		// Today's date from Calendar is compared with the deprecated Date getters: getYear counts
		// from 1900, so 2024 is 124 + 1900, and both use 0-based months. A timestamp from earlier
		// today gives "aa hh:mm", the AM/PM marker then 12-hour time; any other day gives
		// "yyyy.MM.dd".
		if(calendar.get(Calendar.YEAR)==date.getYear()+1900 &&
		   calendar.get(Calendar.MONTH)==date.getMonth() &&
		   calendar.get(Calendar.DATE)==date.getDate()) {
			sdf.applyPattern("aa hh:mm");
		} else {
			sdf.applyPattern("yyyy.MM.dd");
		}
		
		return sdf.format(date);
	}
	
	public static String formatFullDate(Context context, long timemillis) {
		Calendar calendar = Calendar.getInstance(context.getResources().getConfiguration().locale);
		Date date = new Date(timemillis);
		
		if(calendar.get(Calendar.YEAR)==date.getYear()+1900 &&
		   calendar.get(Calendar.MONTH)==date.getMonth() &&
		   calendar.get(Calendar.DATE)==date.getDate()) {
			// Spanish and English put the AM/PM marker after the time, while every other language
			// puts it first.
			if(context.getResources().getConfiguration().locale.getLanguage().equals("es")) {
				sdf.applyPattern("hh:mm aa");
			} else if(context.getResources().getConfiguration().locale.getLanguage().equals("en")) {
				sdf.applyPattern("hh:mm aa");
			} else {
				sdf.applyPattern("aa hh:mm");
			}
		} else {
			// Dates from other days show month, day and time but no year, with Korean date
			// suffixes for "ko".
			if(context.getResources().getConfiguration().locale.getLanguage().equals("ko")) {
				sdf.applyPattern("MM월 dd일 aa hh:mm");
			} else {
				sdf.applyPattern("MM/dd aa hh:mm");
			}
		}
		
		return sdf.format(date);
	}
	public static String getDate(Context context, long timemillis){
				
		// Unlike the other methods, this one does not check for today: "es" is day first, "en" is
		// month first, and every other language is year first.
		if(context.getResources().getConfiguration().locale.getLanguage().equals("es")) {
			sdf.applyPattern("dd.MM.yyyy");
		} else if(context.getResources().getConfiguration().locale.getLanguage().equals("en")) {
			sdf.applyPattern("MM.dd.yyyy");
		} else {
			sdf.applyPattern("yyyy.MM.dd");
		}
		
		return sdf.format(new Date(timemillis));
	}
	
	public static String getTime(Context context, long timemillis){
		
		
		if(context.getResources().getConfiguration().locale.getLanguage().equals("es")) {
			sdf.applyPattern("hh:mm aa");
		} else if(context.getResources().getConfiguration().locale.getLanguage().equals("en")) {
			sdf.applyPattern("hh:mm aa");
		} else {
			sdf.applyPattern("aa hh:mm");
		}
		
		return sdf.format(new Date(timemillis));
	}
		
}
