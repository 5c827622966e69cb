/*
 * Converts between epoch seconds held in an int and calendar values in the device's default time
 * zone. It formats dates, times and durations, parses "dd/MM/yyyy HH:mm" strings, finds day
 * boundaries and shifts times by whole days. Day arithmetic uses fixed 86400-second days, while
 * boundaries and formatting go through Calendar and SimpleDateFormat in local time.
 */
package com.cysario.smartactive.helpers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class DateUtils
{
	public static boolean isToday(Date d)
	{
		return isSameDay((int) (d.getTime() / 1000), (int) (new Date().getTime() / 1000));
	}

	public static int nowSeconds()
	{
		return (int) (new Date().getTime() / 1000L);
	}

	/**
	 * Both arguments are epoch seconds; they count as the same day when their local dd/MM/yyyy
	 * renderings match.
	 */
	public static boolean isSameDay(int date1, int date2)
	{

		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");

		Date d1 = new Date();
		d1.setTime(date1 * 1000L);

		Date d2 = new Date();
		d2.setTime(date2 * 1000L);
		return fmt.format(d1).equals(fmt.format(d2));
	}

	/**
	 * Unparseable input returns 0 instead of throwing.
	 */
	public static int parseTimestamp(String str)
	{
		int date = 0;
		try
		{
			Date d = new SimpleDateFormat("dd/MM/yyyy HH:mm").parse(str);
			date = (int) (d.getTime() / 1000L);
		}
		catch (ParseException e)
		{
		}

		return date;
	}

	public static String formatDate(Integer tstamp)
	{

		Date date = new Date((long) tstamp * 1000L);
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		cal.setTime(date);
		return (format.format(cal.getTime()));
	}

	public static String formatTime(int tstamp)
	{
		Date date = new Date((long) tstamp * 1000L);
		SimpleDateFormat format = new SimpleDateFormat("H:mm");

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		cal.setTime(date);
		return (format.format(cal.getTime()));
	}

	/**
	 * The argument is a count of seconds: 3725 gives "01:02", and hours wrap at 24, so 90000 (25
	 * h) gives "01:00".
	 */
	public static String formatDuration(int tstamp)
	{
		final int MINUTE = 60;
		final int HOUR = MINUTE * 60;

		return String.format("%02d:%02d", tstamp / HOUR % 24, tstamp / MINUTE % 60);
	}

	public static int startOfDay(Date date)
	{
		return DateUtils.getDayBoundary(DateUtils.BOUNDARY_START, date);
	}

	public static int dayOfWeek(Date date)
	{

		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		int weekDay = gc.get(Calendar.DAY_OF_WEEK);

		// Calendar numbers Sunday 1 through Saturday 7; after the shift Monday is 1 and Sunday
		// becomes 7.
		weekDay--;
		if (weekDay == 0)
			weekDay = 7;

		return weekDay;
	}

	public static final int BOUNDARY_START = 1;

	public static int dayBoundaryToday(int boundary)
	{
		return DateUtils.getDayBoundary(boundary, new Date());
	}

	public static int startOfToday()
	{
		return dayBoundaryToday(BOUNDARY_START);
	}

	public static int startOfDaysAgo(int num)
	{
		int today = dayBoundaryToday(BOUNDARY_START);
		return subtractDays(today, num);
	}

	public static int subtractDays(int orig, int numDays)
	{
		// Uses fixed 86400-second days: subtracting 2 days from 1000000 gives 827200.
		return orig - (60 * 60 * 24 * numDays);
	}

	public static int addDays(int orig, int numDays)
	{
		return orig + (60 * 60 * 24 * numDays);
	}

	public static int daysBetween(int time1, int time2)
	{
		int earlier = Math.min(time1, time2);
		int later = Math.max(time1, time2);

		// Integer division drops partial days: two times 90000 seconds apart give 1.
		return Math.abs((earlier - later) / (60 * 60 * 24));
	}

	public static int getDayBoundary(int boundary, Date d)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getDefault());
		cal.setTime(d);

		if (boundary == BOUNDARY_START)
		{
			// The start boundary is 00:00:01.001 local time, which the seconds conversion
			// truncates to 00:00:01.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 1);
			cal.set(Calendar.MILLISECOND, 1);
		}
		else
		{
			// Any boundary value other than BOUNDARY_START selects 23:59:59.999.
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			cal.set(Calendar.MILLISECOND, 999);
		}

		return (int) (cal.getTimeInMillis() / 1000);
	}

	public static Date[] weekDates(int weekNumber, int year)
	{
		Date[] res = new Date[2];

		// Monday is made the first day before the week is picked, so WEEK_OF_YEAR counts
		// Monday-based weeks. The second date is the Sunday closing that same week, and both keep
		// the current time of day.
		Calendar wCal = Calendar.getInstance();
		wCal.setFirstDayOfWeek(Calendar.MONDAY);
		wCal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		wCal.set(Calendar.YEAR, year);
		wCal.set(Calendar.WEEK_OF_YEAR, weekNumber);
		res[0] = wCal.getTime();

		wCal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		res[1] = wCal.getTime();

		return res;
	}
}
