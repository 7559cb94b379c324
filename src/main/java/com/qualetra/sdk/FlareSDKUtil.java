/*
 * Static helpers for three jobs: reading optional typed entries from a plugin config map, pulling
 * key-value pairs out of text with a regular expression, and hashing a map's contents so that
 * entry order does not matter.
 */
package com.qualetra.sdk;

import com.qualetra.sdk.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FlareSDKUtil {
	private static final String LOG_TAG = "FlareSDKUtil";

	public static boolean isOptionalConfigFlagSet(Map<String, Object> param, String field) {
		if (param == null) {
			return false;
		}

		Object result = param.get(field);
		// A value of another type, for example the string "true", counts as unset and gives false.
		if (result != null && result instanceof Boolean) {
			return (boolean) result;
		}

		return false;
	}

	public static String getOptionalStringConfig(Map<String, Object> param, String field) {
		if (param == null) {
			return null;
		}

		Object result = param.get(field);
		if (result != null && result instanceof String) {
			return (String) result;
		}

		return null;
	}

	public static void addToMap(Map<String, Object> map, String data, String regExpr) {
		if (data == null || data.length() == 0) {
			return;
		}
		Logger.info(LOG_TAG, "addToMap for input: " + data);

		// The pattern is compiled on each call. Group 1 is the key and group 2 the value: with
		// pattern (\w+)=(\w+) and data "a=1&b=2", the map gets a→"1" and b→"2". A later match for
		// the same key overwrites the earlier one.
		Matcher matcher = Pattern.compile(regExpr).matcher(data);

		while (matcher.find()) {
			// groupCount depends only on the pattern, so a pattern with fewer than two groups
			// skips every match and adds nothing.
			if (matcher.groupCount() < 2) {
				continue;
			}

			String param = matcher.group(1);
			String value = matcher.group(2);

			if (param == null || param.isEmpty() || value == null || value.isEmpty()) {
				continue;
			}
			map.put(param, value);
			Logger.info(LOG_TAG, "success for : " + param + "=" + value);
		}
	}

	public static int getHashFromMap(Map<String, Object> params) {
		ArrayList<String> keys = new ArrayList<>(params.keySet());
		// Sorting the keys makes the result independent of the map's order: {b=2, a=1} and {a=1,
		// b=2} both build "a1b2" before hashing. A null value adds nothing.
		Collections.sort(keys);
		StringBuilder result = new StringBuilder();
		for (String key: keys) {
			result.append(key == null ? "" : key);
			result.append(params.get(key) == null ? "" : params.get(key));
		}
		return result.toString().hashCode();
	}
}
