/*
 * Reads values from the app's string resources by name and converts them to boolean or int. Each
 * typed getter has two forms. The throwing form reports a missing or empty resource as
 * PackageManager.NameNotFoundException. The form with a default catches any exception and returns
 * the default instead.
 */
package com.qualetra.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class FlareSDKResourceDataParser {

	public static boolean getBoolean(Context context, String resourceName) throws PackageManager.NameNotFoundException {
		// Passing "" as the default sends both a missing resource and an empty one into the
		// exception below.
		String value = getString(context, resourceName, "");
		if (value.isEmpty()) {
			throw new PackageManager.NameNotFoundException();
		}

		// parseBoolean does not throw: only "true" in any letter case gives true, so "yes" or "1"
		// yield false rather than the caller's default.
		return Boolean.parseBoolean(value);
	}

	public static boolean getBoolean(Context context, String resourceName, boolean defaultValue) {
		try {
			return FlareSDKResourceDataParser.getBoolean(context, resourceName);
		} catch (Exception ignored) {
		}
		return defaultValue;
	}

	public static int getInteger(Context context, String resourceName) throws PackageManager.NameNotFoundException {
		String value = getString(context, resourceName, "");
		if (value.isEmpty()) {
			throw new PackageManager.NameNotFoundException();
		}

		// Unlike the boolean case, a non-numeric value such as "12a" throws NumberFormatException,
		// which the defaulting overload catches and turns into defaultValue.
		return Integer.parseInt(value);
	}

	public static int getInteger(Context context, String resourceName, int defaultValue) {
		try {
			return FlareSDKResourceDataParser.getInteger(context, resourceName);
		} catch (Exception ignored) {
		}
		return defaultValue;
	}


	public static String getString(Context context, String resourceName) throws PackageManager.NameNotFoundException {
		// getIdentifier returns 0 when the package has no string resource of that name;
		// getString(0) then throws, and that exception is caught and rethrown as
		// NameNotFoundException.
		int id = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
		try {
			return context.getResources().getString(id);
		} catch (Exception ignored) {
		}

		throw new PackageManager.NameNotFoundException();
	}

	public static String getString(Context context, String resourceName, String defaultValue) {
		try {
			return FlareSDKResourceDataParser.getString(context, resourceName);
		} catch (Exception ignored) {
		}
		return defaultValue;
	}
}
