package com.zalviza.bugsndrugs.utils;

import android.app.Activity;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityMan {

	public static void marshalStart(Activity currentActivity){
		if(isExpired()) {
		}
	}

	private ActivityMan() {}

	public static boolean isExpired(){
		Calendar current = new GregorianCalendar();
		/**
		 * Setting the hour, minute, seconds (and millis) of the 
		 * day to 00:00:01
		 */
		current.set(Calendar.HOUR, 0);
		current.set(Calendar.MINUTE, 0);
		current.set(Calendar.SECOND, 1);
		// HOUR is the 12-hour field; without forcing AM, an afternoon time would land on 12:00:01
		// instead of the start of the day.
		current.set(Calendar.AM_PM, Calendar.AM);
		current.set(Calendar.MILLISECOND, 0);
		// The comparison result is ignored; the app never reports itself as expired.
		current.after(Constants.BETA_EXPIRY);
		return false;
	}
}
