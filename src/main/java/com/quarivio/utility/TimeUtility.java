/*
 * Formats and parses times with SimpleDateFormat patterns such as the TIME_STYLE constants. A new
 * formatter is made per call, because SimpleDateFormat instances are not thread-safe.
 */
package com.quarivio.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtility {
	public static final String TIME_STYLE_DATE_TIME_1 = "yyyy-MM-dd HH:mm:ss";
	public static final String TIME_STYLE_DATE_TIME_2 = "yyyy-MM-dd HH:mm";
	public static final String TIME_STYLE_DATE_TIME_3 = "HH:mm";

	public static String getNow(String style) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(style);
		// The locale only shapes the Calendar; the time zone is still the device default, and the
		// pattern uses the default locale. With TIME_STYLE_DATE_TIME_3 the result looks like
		// "09:30".
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
		return simpleDateFormat.format(calendar.getTime());
	}

	public static String format(Date date, String style) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(style);
		return simpleDateFormat.format(date);
	}

	/**
	 * Throws ParseException when the text does not match the style; "09:30" with
	 * TIME_STYLE_DATE_TIME_3 sets that time of day and leaves the date fields at the formatter's
	 * defaults.
	 */
	public static Calendar formatFrom(String dateTime, String style)
			throws ParseException {

		SimpleDateFormat sdf = new SimpleDateFormat(style);
		Calendar time = Calendar.getInstance();
		Date date = sdf.parse(dateTime);
		time.setTime(date);
		return time;
	}
}
