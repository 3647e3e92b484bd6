/*
 * Static helpers for lenient number parsing with a caller default, relative post times, extraction
 * of @mentions and #topics# through lazily compiled regex patterns, whitespace cleanup, cursor
 * dumping for debugging, and a square-root experience-level scale. The two pattern fields are
 * compiled on first request and then reused by getAtString and getShareTopics. getShareTopics also
 * passes each match through replaceBlank.
 */
package com.obdato.mblog.utils;

import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 工具类
 *
 */
public final class Util {
    private static Pattern sharppattern;
    private static Pattern atpattern;


	public static String reverse(String str) {
		StringBuffer buf = new StringBuffer(str);
		buf.reverse();
		return buf.toString();
	}
	/**
	 * Checks every character with Character.isDigit, so an empty string returns true and a null
	 * one throws NullPointerException.
	 */
	public static boolean isNumeric(String str){
		for(int i=str.length();--i>=0;){   
			if(!Character.isDigit(str.charAt(i))){
				return false;
			}
		}
		return true;
	}
	
	public static String getString(Object target) {
		String str = null;
		if (target != null) {
			str = String.valueOf(target);
		} else {
			str = "";
		}
		return str;
	}
	/**
	 * Null, empty or unparsable text returns the default i; a parse failure only prints its stack
	 * trace.
	 */
	public static int getInteger(String str, int i) {
		if (!TextUtils.isEmpty(str)) {
			try {
				i = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return i;
	}
	
	/**
	 * getString turns null into "", so a null target also yields the default.
	 */
	public static int getInteger(Object target, int i) {
		String str = getString(target);
		int i2 = i;
		if (!TextUtils.isEmpty(str)) {
			try {
				i2 = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				e.printStackTrace(); 
			}
		}
		return i2;
	}
	
	public static long getLong(String str, long l) {
		if (!TextUtils.isEmpty(str)) {
			try {
				l = Long.parseLong(str);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return l;
	}
	
	public static long getLong(Object target, long l) {
		String str = getString(target);
		long l2 = l;
		if (!TextUtils.isEmpty(str)) {
			try {
				l2 = Long.parseLong(str);
			} catch (NumberFormatException e) {
				e.printStackTrace(); 
			}
		}
		return l2; 
	}
	
	/**
	 * A null time means now, and a future time is clamped to now, so the span never reads as
	 * ahead. The span is rounded to minutes; if building it throws NullPointerException, the
	 * current time is shown as MM-dd HH:mm, and "" is returned if that also fails.
	 */
	public static CharSequence getTimeText(Long createTime) {
		if (createTime == null) {
			createTime = System.currentTimeMillis();
		}
		long curTime = System.currentTimeMillis();
		if (createTime > curTime) {
			createTime = curTime;
		}
		CharSequence date = "";
		try {
			date = android.text.format.DateUtils.getRelativeTimeSpanString(createTime, curTime, android.text.format.DateUtils.MINUTE_IN_MILLIS);
		} catch (NullPointerException e) {
			try {
				date = DateUtils.format(curTime, "MM-dd HH:mm");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return date;
	}
	
	private static String getPunctuation() {
		return "\\-`~!@#\\$%\\^&*()=+\\[\\]{}\\|/\\?<>,\\.:\\u00D7\\u00B7\\u2014-\\u2026\\u3001-\\u3011\\uFE30-\\uFFE5";
	}
	
	public static Pattern getAtPattern() {
		if (atpattern == null) {
			// Matches @ followed by 2 to 10 characters, each a digit or anything other than @,
			// whitespace and the getPunctuation characters.
			atpattern = Pattern.compile(String.format("@[[^@\\s%s]0-9]{2,10}", getPunctuation()));
		}
		return atpattern;
	}
	
	public static Pattern getSharePattern() {
		if (sharppattern == null) {
			// Matches # and then 1 to 18 characters other than #, ending at the next #.
			sharppattern = Pattern.compile("#[[^#]+?]{1,18}#");
		}
		return sharppattern;
	}
	
	/**
	 * Concatenates every match with no separator, each stripped of tabs and line breaks and
	 * trimmed: "x #a b# y #c#" gives "#a b##c#".
	 */
	public static String getShareTopics(String inStr) {
		Pattern pattern = getSharePattern();
		Matcher matcher = pattern.matcher(inStr);
		StringBuilder sb = new StringBuilder();
		while (matcher.find()) {
			sb.append(replaceBlank(matcher.group()).trim());
		}
		return sb.toString();
	}
	
	public static String getAtString(String inStr) {
		Pattern pattern = getAtPattern();
		Matcher matcher = pattern.matcher(inStr);
		StringBuilder atBuffer = new StringBuilder();
		while (matcher.find()) {
			atBuffer.append(matcher.group());
		}
		return atBuffer.toString();
	}
	
	/**
	 * Joins with commas and no trailing comma: {1, "a"} gives "1,a", an empty array gives "" and
	 * null gives null.
	 */
	public static String arrayToStr(Object[] args) {
		if (args != null) {
			StringBuffer tmp = new StringBuffer();
			int length = args.length;
			for (int i = 0; i < length; i++) {
				if (i < length - 1) {
					tmp.append(args[i]).append(",");
				} else {
					tmp.append(args[i]);
				}
			}
			return tmp.toString();
		}
		return null;
	}
	
	/**
	 * 替换回车符(\r\n\t)
	 * @param s
	 * @return
	 */
	public static String replaceBlank(String s) {
		String dest = "";
        if (TextUtils.isEmpty(s)) {
        } else {
            Pattern p = Pattern.compile("\t|\r|\n");
            Matcher m = p.matcher(s);
            dest = m.replaceAll("");
        }
        return dest;
    }
	
	/**
	 * 连续多个回车或换行替换为单个\n
	 * @param str
	 * @return
	 */
	public static String combineBlank(String str) {
		String dest = "";
		if (TextUtils.isEmpty(str)) {
        } else {
            // Runs of two or more of the same character collapse to one \n, so "a\n\n\nb" becomes
            // "a\nb"; alternating \r\n pairs are not runs and stay as they are.
            Pattern p = Pattern.compile("\r{2,}|\n{2,}");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("\n");
        }
        return dest;
    }
	
	/**
	 * 获取当前系统的SDK版本号
	 * @return
	 */
	public static int getSDKVersion(){
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Prints every column of every row to standard output and logs a separator after each row,
	 * leaving the cursor past its last row.
	 */
	public static void printColumns(Cursor cur) {
		if (cur != null && cur.moveToFirst()) {
			do {
				String[] strs = cur.getColumnNames();
				for (int i = 0; i < strs.length; i++) {
					System.out.println(cur.getColumnName(i) + ":"
							+ cur.getString(i));
				}
				LogUtil.error("----------------------------------------->");
			} while (cur.moveToNext());
		}
	}
	public static final int MAX_EMPIRIC_VALUE = 125;
	
	//经验值计算等级
	public static int computeLevel(int empiricValue){
		int level = 0;
		try {
			// The int division runs before the square root, so 441 gives 4 and then level 2, and
			// any value under 105 gives level 0.
			Double ret = Math.sqrt(empiricValue/105);
			level = ret.intValue();
		} catch (Exception e) {
		}
		return level;
	}
	
	//下一等级对应的经验值
 	public static int nextLevelEmpiricValue(int empiricValue){
 		// The threshold is (level+1)^2 * 105: 441 is level 2, so the next level needs 945, which
 		// computeLevel maps to 3.
 		int nextLevel = computeLevel(empiricValue) + 1;
 		return nextLevel*nextLevel*105;
 	}
}
