/*
 * Crash reporting plugin built on the HockeyApp SDK. initialize reads the app id and an optional
 * log level from config, restores the cached user id and registers metrics; each onActivityResumed
 * then registers CrashManager with a listener that supplies the user id and a UTC timestamp and
 * uploads crashes without asking. setPlatformUser updates the user id both in memory and in the
 * storage cache, so later reports and later app starts see it.
 */
package com.qualetra.sdk.crashplugin;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.time.CalendarProvider;
import com.qualetra.sdk.util.Logger;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.metrics.MetricsManager;
import net.hockeyapp.android.utils.HockeyLog;

public class CrashPlugin extends FlareSDKPlugin {
	private static final String LOG_TAG = "CrashPlugin";
	private static final String USER_ID_KEY = "crashUserId";
	private static final String LOG_LEVEL_CONFIG_KEY = "hockeyLogLevel";

	private String appId;
	private String userId;

	/**
	 * The pattern ends in a literal Z, but the zone is only switched to UTC in initialize, so
	 * formatting before that uses the device zone.
	 */
	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());

	public CrashPlugin(Application application) {
		super(application);
	}

	@Override
	public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
		if (config == null || application == null) {
			return false;
		}

		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		appId = (String) config.get("appId");

		if (appId == null || appId.isEmpty()) {
			Logger.warn(LOG_TAG, "appId is missing, aborting.");
			return false;
		} else {
			Logger.info(LOG_TAG, "Using appId: " + appId);
		}
		// Restores the id saved by setPlatformUser, so crash reports carry it before the platform
		// user is set again in this run.
		userId = storage.getCacheObjectForKey(USER_ID_KEY, String.class);

		setHockeyLogLevel(config);
		MetricsManager.register(application, appId);

		return true;
	}

	private void setHockeyLogLevel(Map<String, Object> config) {
		// A missing key leaves the HockeyLog level untouched.
		String hockeyLogLevelVal = (String) config.get(LOG_LEVEL_CONFIG_KEY);
		if (hockeyLogLevelVal != null) {
			int intLogLevel = getLogLevelFromConfig(hockeyLogLevelVal);

			HockeyLog.setLogLevel(intLogLevel);
		}
	}

	/**
	 * Any value other than verbose, debug or warning, e.g. info, falls back to Log.ERROR.
	 */
	private int getLogLevelFromConfig(String hockeyLogLevelVal) {
		int intLogLevel;
		switch (hockeyLogLevelVal) {
			case "verbose":
				intLogLevel = Log.VERBOSE;
				break;
			case "debug":
				intLogLevel = Log.DEBUG;
				break;
			case "warning":
				intLogLevel = Log.WARN;
				break;
			default:
				intLogLevel = Log.ERROR;
		}
		return intLogLevel;
	}

	@Override
	public void setPlatformUser(String userId, String password) {

		// The storage write is skipped only when a non-null cached id equals the new one.
		if (this.userId != null && this.userId.equals(userId)) {
			return;
		}

		this.userId = userId;

		storage.setCacheObjectForKey(USER_ID_KEY, this.userId);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		// Registration repeats on every resume, using the appId read in initialize.
		CrashManager.register(application, appId, crashManagerListener);
	}

	private CrashManagerListener crashManagerListener = new CrashManagerListener() {
		/**
		 * @return custom crash metadata, in our case the current timestamp
		 */
		@Override
		public String getContact() {
			// The contact field carries the current time, formatted by df.
			return df.format(CalendarProvider.now());
		}

		/**
		 * @return get the current user id
		 */
		@Override
		public String getUserID() {
			return userId;
		}

		/**
		 * @return true if crashes should be reported without asking the user
		 */
		@Override
		public boolean shouldAutoUploadCrashes() {
			return true;
		}
	};
}
