/*
 * Decodes percent-encoded UTF-8 text, turning '+' into a space. Null, empty or malformed input
 * returns "".
 */
package com.pn.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class UrlUtil {

	public static String decode(String encoded) {
		try {
			if (encoded == null || encoded.length() == 0) {
				return "";
			}
			return URLDecoder.decode(encoded, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		} catch (Exception e) {
			return "";
		}
		return encoded;
	}

}
