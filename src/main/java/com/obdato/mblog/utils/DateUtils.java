/*
 * Formats millisecond timestamps into display strings through one shared SimpleDateFormat. Each
 * method sets that formatter's pattern with applyPattern just before formatting, so no call
 * depends on the pattern a previous call left behind. The SMS variants pick a shorter pattern when
 * the timestamp falls on today's date, judged by both day-of-year and year.
 */
package com.obdato.mblog.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	/**
	 * 存放格式化的日期
	 */
	public static SimpleDateFormat dateFormate = new SimpleDateFormat();

	public static final String DATE_FORMATE = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_FORMAT_YYYY_MM_DD_HH_MM= "yyyy-MM-dd HH:mm";
	public static final String DATE_FORMAT_MM_DD_HH_MM= "MM-dd HH:mm";
	
	// 显示小时和分钟
	public static final String DATE_FORMATE_MINUTE = "HH:mm";
	// 显示天数
	public static final String DATE_FORMATE_DAY = "MM/dd";
	// 显示天数和分钟数
	public static final String DATE_FORMATE_DAY_MINUTE = "MM/dd HH:mm";
	/**
	 * 根据毫秒数，格式化为时分显示格式
	 * 
	 * @param time
	 * @return
	 */
	public static String toMinute(long time) {
		// The pattern is set on every call because dateFormate is shared and the other methods
		// switch it. For example, a timestamp at 14:05 local time gives "14:05".
		dateFormate.applyPattern(DATE_FORMATE_MINUTE);
		return dateFormate.format(new Date(time));
	}

	/**
	 * 格式化显示时间，如果当前日期与时间戳的天数相同，则取时分显示格式，否则则去天数显示格式
	 * 
	 * @param time
	 *            1970年1月1日开始的毫秒数
	 * @return
	 */
	public static String toSmsDetailTime(long time) {

		// One Calendar first supplies today's day-of-year and year, then is moved to the
		// timestamp. Comparing the year as well keeps the same day-of-year in another year from
		// counting as today.
		Calendar now = Calendar.getInstance();
		int dayOfNow = now.get(Calendar.DAY_OF_YEAR);
		int yearOfNow = now.get(Calendar.YEAR);

		now.setTimeInMillis(time);
		int dateOfDay = now.get(Calendar.DAY_OF_YEAR);
		int yearOfDay = now.get(Calendar.YEAR);

		String dateString = null;
		// The same day gives only "HH:mm", e.g. "09:30". Any other day, past or future, gives
		// "MM/dd HH:mm", e.g. "03/12 09:30".
		if (dayOfNow == dateOfDay && yearOfNow == yearOfDay) {
			dateFormate.applyPattern(DATE_FORMATE_MINUTE);
			dateString = dateFormate.format(new Date(time));
		} else {
			dateFormate.applyPattern(DATE_FORMATE_DAY_MINUTE);
			dateString = dateFormate.format(new Date(time));
		}

		return dateString;
	}

	/**
	 * 格式化显示时间，如果当前日期与时间戳的天数相同，则取时分显示格式，否则则去天数显示格式
	 * 
	 * @param time
	 *            1970年1月1日开始的毫秒数
	 * @return
	 */
	public static String toSmsListTime(long time) {

		Calendar now = Calendar.getInstance();
		int dayOfNow = now.get(Calendar.DAY_OF_YEAR);
		int yearOfNow = now.get(Calendar.YEAR);

		now.setTimeInMillis(time);
		int dateOfDay = now.get(Calendar.DAY_OF_YEAR);
		int yearOfDay = now.get(Calendar.YEAR);

		String dateString = null;
		// Unlike toSmsDetailTime, other days drop the time entirely and show only the date, e.g.
		// "03/12".
		if (dayOfNow == dateOfDay && yearOfNow == yearOfDay) {
			dateFormate.applyPattern(DATE_FORMATE_MINUTE);
			dateString = dateFormate.format(new Date(time));
		} else {
			dateFormate.applyPattern(DATE_FORMATE_DAY);
			dateString = dateFormate.format(new Date(time));
		}

		return dateString;
	}

	/**
	 * 格式化显示时间，以天数和时分显示格式显示
	 * 
	 * @param time
	 *            1970年1月1日开始的毫秒数
	 * @return
	 */
	public static String toContactDynamicListTime(long time) {

		Calendar now = Calendar.getInstance();

		now.setTimeInMillis(time);

		String dateString = null;
		// Always uses the day-and-minute pattern, whatever the date.
		dateFormate.applyPattern(DATE_FORMATE_DAY_MINUTE);
		dateString = dateFormate.format(new Date(time));

		return dateString;
	}

	/**
	 * 格式化显示时间
	 * @param time 时间戳
	 * @param formate 格式
	 * @return
	 */
	public static String format(long time, String formate) {
		// A null or empty pattern falls back to "yyyy-MM-dd HH:mm". A malformed pattern makes
		// applyPattern throw IllegalArgumentException.
		if(TextUtils.isEmpty(formate)) {
			formate = DATE_FORMAT_YYYY_MM_DD_HH_MM;
		}
		dateFormate.applyPattern(formate);
		return dateFormate.format(time);
	}

}
