package com.qualetra.sdk;

import android.app.Application;

/**
 * Chooses the SDK mode from manifest meta-data and applies any user ids set before build.
 */
public class FlareSDKBuilder {

	private static final String KEY_META_DATA_INCUBATION_MODE = "FlareSDKIncubationMode";

	private Application application;
	private String jsonConfig;

	private String platformUserId;
	private String password;
	private String gameUserId;

	public FlareSDKBuilder(Application application, String jsonConfig) {
		this.application = application;
		this.jsonConfig = jsonConfig;
	}

	public FlareSDKBuilder setPlatformUser(String platformUserId, String password) {
		this.platformUserId = platformUserId;
		this.password = password;

		return this;
	}

	public FlareSDKBuilder setGameUserId(String gameUserId) {
		this.gameUserId = gameUserId;

		return this;
	}

	/**
	 * Constructs the sdk, using the manifest meta data to determine the active mode. Without a
	 * configuration an uninitialized SDK is returned.
	 *
	 * @return The built SDK ready to use
	 */
	public IFlareSDK build() {
		// Ids set on this builder are discarded in this case.
		if (jsonConfig == null) {
			return new FlareUninitializedSDK();
		}

		IFlareSDK sdk;
		// Check which mode we are in by checking the meta data
		boolean isIncubationMode = FlareSDKMetaDataParser.getBoolean(application,
			KEY_META_DATA_INCUBATION_MODE, false);
		if (isIncubationMode) {
			sdk = new FlareIncubationSDK(application, jsonConfig);
		} else {
			sdk = new FlareSDK(application, jsonConfig);
		}

		//Set the ids
		if (platformUserId != null && password != null) {
			sdk.setPlatformUser(platformUserId, password);
		}

		if (gameUserId != null) {
			// In full FlareSDK mode this only logs a warning.
			sdk.setGameUserId(gameUserId);
		}

		return sdk;
	}
}
