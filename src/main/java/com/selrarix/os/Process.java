/*
 * Opens a URL by starting an ACTION_VIEW intent from the given activity, reporting the outcome as
 * an integer status instead of throwing.
 */
package com.selrarix.os;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

final class Process {
	
	/**
	 * Codes returned by openURL: 0 when the intent starts, 1 for a null activity or a null or
	 * empty url, 2 when no app handles it.
	 */
	private static final int STATUS_SUCCESS = 0;
	private static final int STATUS_INVALID_ARGUMENT = 1;
	private static final int STATUS_ACTIVITY_NOT_FOUND = 2;
	
	static public int openURL(Activity activity, String url) {
		
		if (activity == null) {
			return STATUS_INVALID_ARGUMENT;
		}
		
		if (url == null) {
			return STATUS_INVALID_ARGUMENT;
		}
		
		if (url.isEmpty()) {
			return STATUS_INVALID_ARGUMENT;
		}
		
		// Android throws ActivityNotFoundException when no installed app can handle the parsed
		// URI.
		try{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (ActivityNotFoundException e) {
			return STATUS_ACTIVITY_NOT_FOUND;
		}
		
		return STATUS_SUCCESS;
	}
}
