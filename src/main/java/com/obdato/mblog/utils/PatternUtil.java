package com.obdato.mblog.utils;

import java.util.regex.Pattern;

public class PatternUtil {
	/**
	 * True when the whole input matches regex (the regex strings of the input forms).
	 */
	public static boolean isMatch(String regex, String input) {
		return Pattern.matches(regex, input);
	}
}
