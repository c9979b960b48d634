package com.galnelix.education.phone;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
