// Stand-in for the maker's shared library class com.evnoza.utilities.StringUtils (not available
// here), written from the app's calls.
package com.evnoza.utilities;

public final class StringUtils {
	private StringUtils() { }

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
