package com.evrivio.panda.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates come from the server as "yyyy-MM-dd HH:mm:ss" text, which sorts like the time it names.
 */
public class DateUtils {
	public static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Stored room messages older than this are purged.
	 */
	private static final int PURGE_DAYS = 7;

	private DateUtils() {
	}

	/**
	 * The server time as the device shows it: only the time for today, else date and time. Text
	 * that is not a server time gives "".
	 */
	public static String formatDate(Context context, String date) {
		try {
			// Locale.US keeps the digits the server's, whatever the device locale is.
			Date d = new SimpleDateFormat(SERVER_FORMAT, Locale.US).parse(date);
			String time = DateFormat.getTimeFormat(context).format(d);
			// Today is matched on the text's date prefix against the device's own date.
			if (date.startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()))) {
				return time;
			}
			return DateFormat.getDateFormat(context).format(d) + " " + time;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The cutoff for RoomsMsgsDAO.purge, PURGE_DAYS before now, in the server's format.
	 */
	public static String getPurgeDate() {
		Calendar cal = Calendar.getInstance();
		// Going back across a month or year boundary is handled by Calendar.
		cal.add(Calendar.DAY_OF_MONTH, -PURGE_DAYS);
		// This is the same format as the stored dates, so the purge can compare them as text.
		return new SimpleDateFormat(SERVER_FORMAT, Locale.US).format(cal.getTime());
	}
}
