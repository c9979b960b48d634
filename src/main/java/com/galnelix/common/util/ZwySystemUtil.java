/*
 * Checks an email address against a regular expression after trimming it.
 */
package com.galnelix.common.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class ZwySystemUtil {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	public static boolean checkEmail(String email) {
		return !TextUtils.isEmpty(email) && EMAIL.matcher(email.trim()).matches();
	}
}
