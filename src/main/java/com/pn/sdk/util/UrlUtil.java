package com.pn.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlUtil {

	/**
	 * Null, empty or malformed input gives "". An unsupported charset returns the input unchanged.
	 */
	public static String decode(String str) {
		try {
			if (str == null || str.length() == 0) {
				return "";
			}
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (Exception e) {
			return "";
		}
		return str;
	}

}
