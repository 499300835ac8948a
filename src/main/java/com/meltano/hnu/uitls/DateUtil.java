/*
 * Static helpers that format, parse, shift and compare dates. Each call builds its own
 * SimpleDateFormat in the default locale and time zone, and server strings use DATE_TIME_FORMAT.
 * Parse failures fall back instead of throwing: to 0, to now, or to the input string.
 */
package com.meltano.hnu.uitls;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具类
 */
public class DateUtil {

	/** 服务器时间及本地时间字符串的格式 */
	public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * 当前时间，格式yyyy-MM-dd HH:mm:ss
	 */
	public static String getCurrentDateTime() {
		return new SimpleDateFormat(DATE_TIME_FORMAT).format(new Date());
	}

	/**
	 * 按指定格式格式化时间，时间为null时返回""
	 */
	public static String getFormatDateTime(Date date, String format) {
		if (date == null) {
			return "";
		}
		// The pattern comes from the caller; an invalid pattern makes the SimpleDateFormat
		// constructor throw IllegalArgumentException.
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * 给定时间距现在的秒数
	 */
	public static long getDiffByDate(Date date) {
		// Positive for past dates, and integer division truncates, so 1500 ms gives 1. The date
		// must not be null.
		return (new Date().getTime() - date.getTime()) / 1000;
	}

	/**
	 * 两个yyyy-MM-dd HH:mm:ss格式时间相差的秒数（endTime - startTime）
	 */
	public static long getDiff(String startTime, String endTime) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_FORMAT);
		try {
			// A failure on either string returns 0, which looks the same as equal times. The
			// result is negative when endTime is earlier.
			return (sdf.parse(endTime).getTime() - sdf.parse(startTime).getTime()) / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * 给定时间之后second秒的时间
	 */
	public static Date getNextSecondDate(Date date, int second) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.add carries into minutes, hours and days, and a negative count moves backwards.
		calendar.add(Calendar.SECOND, second);
		return calendar.getTime();
	}

	/**
	 * 一周前的日期，格式yyyy-MM-dd
	 */
	public static String getDateOneWeekAge() {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add rolls back across month and year boundaries.
		calendar.add(Calendar.DAY_OF_MONTH, -7);
		return new SimpleDateFormat(DATE_FORMAT).format(calendar.getTime());
	}

	/**
	 * 一个月前的日期，格式yyyy-MM-dd
	 */
	public static String getDateOneMonthAge() {
		Calendar calendar = Calendar.getInstance();
		// Calendar.add clamps the day, so a 31st maps to the last day of the previous month.
		calendar.add(Calendar.MONTH, -1);
		return new SimpleDateFormat(DATE_FORMAT).format(calendar.getTime());
	}

	/**
	 * 把服务器传来的时间（yyyy-MM-dd HH:mm:ss字符串）转成Date。
	 * 没有时间或无法解析时取当前时间。
	 */
	public static Date getServceiTime(Object serverTime) {
		if (serverTime == null) {
			return new Date();
		}
		// A Date passes through unchanged; anything else is parsed from its toString.
		if (serverTime instanceof Date) {
			return (Date) serverTime;
		}
		try {
			return new SimpleDateFormat(DATE_TIME_FORMAT).parse(serverTime.toString());
		} catch (ParseException e) {
			e.printStackTrace();
			return new Date();
		}
	}

	/**
	 * 把yyyy-MM-dd HH:mm:ss格式的时间转成中文的相对日期：
	 * 今天显示HH:mm，昨天显示“昨天”，前天显示“前天”，今年显示M月d日，更早显示yyyy年M月d日。
	 * 无法解析的字符串原样返回。
	 */
	public static String getChinaDateStringByDateString(String dateString) {
		Date date;
		try {
			date = new SimpleDateFormat(DATE_TIME_FORMAT).parse(dateString);
		} catch (ParseException e) {
			return dateString;
		}
		Calendar target = Calendar.getInstance();
		target.setTime(date);
		Calendar day = Calendar.getInstance();
		// day starts at now and steps back one day at a time for the yesterday and day-before
		// checks.
		if (isSameDay(target, day)) {
			return new SimpleDateFormat("HH:mm").format(date);
		}
		day.add(Calendar.DAY_OF_MONTH, -1);
		if (isSameDay(target, day)) {
			return "昨天";
		}
		day.add(Calendar.DAY_OF_MONTH, -1);
		if (isSameDay(target, day)) {
			return "前天";
		}
		// Reached only for dates more than two days away, including future dates.
		if (target.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
			return new SimpleDateFormat("M月d日").format(date);
		}
		return new SimpleDateFormat("yyyy年M月d日").format(date);
	}

	private static boolean isSameDay(Calendar c1, Calendar c2) {
		// Compares year and day of year and ignores the time, so 00:01 and 23:59 of the same day
		// match.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
}
