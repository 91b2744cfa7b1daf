package com.obvivio.web.xss;

import java.util.regex.Pattern;

/**
 * Tells values that could inject markup or script when echoed into a page.
 */
public class XssUtil {
	private static final Pattern CROSS_SITE = Pattern.compile(
			"[<>\"'`\\\\]|javascript:", Pattern.CASE_INSENSITIVE);

	public static boolean isCrossSite(String value) {
		return value != null && CROSS_SITE.matcher(value).find();
	}
}
