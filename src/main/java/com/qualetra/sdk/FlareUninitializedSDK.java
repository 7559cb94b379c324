/*
 * Stands in for the real SDK when no configuration file is provided. Every IFlareSDK method logs
 * the same error through Logger and tracks nothing. Methods that must return something give false,
 * an error text built from the log tag and message, or new placeholder plugin objects, so callers
 * can keep running without null checks.
 */
package com.qualetra.sdk;

import com.qualetra.sdk.ktplayplugin.IKtPlayPlugin;
import com.qualetra.sdk.pushmessageplugin.IPushMessagePlugin;
import com.qualetra.sdk.social.ISocialSystem;
import com.qualetra.sdk.uninitializedplugins.KtPlayPluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.PushMessagePluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.SocialSystemUninitialized;
import com.qualetra.sdk.util.LogLevel;
import com.qualetra.sdk.util.LogcatPrinter;
import com.qualetra.sdk.util.Logger;

import java.util.Map;

public class FlareUninitializedSDK implements IFlareSDK {

	private static final String LOG_TAG = "FlareSDK";

	private static final String ERROR_MESSAGE = "No configuration file provided.";

	public FlareUninitializedSDK() {
		// The printer is registered before logError so the constructor's own error message has a
		// printer to reach, and the missing configuration shows up even if no SDK method is ever
		// called.
		Logger.addPrinter(new LogcatPrinter());
		logError();
	}

	@Override
	public void setPlatformUser(String platformUserId, String password) {
		logError();
	}

	@Override
	public void setDebugLogging(boolean enabled) {
		logError();
	}

	@Override
	public void setLogLevel(LogLevel logLevel) {
		// Like setDebugLogging, this only logs, so the log level cannot be changed through this
		// object.
		logError();
	}

	@Override
	public void setGameUserId(String gameUserId) {
		logError();
	}

	@Override
	public void trackEvent(String eventId, Map<String, Object> eventData) {
		logError();
	}

	@Override
	public void trackEvent(String eventId, String eventData) {
		logError();
	}

	@Override
	public void trackEvent(String eventId) {
		logError();
	}

	@Override
	public void trackPlayerLevel(int level) {
		logError();
	}

	@Override
	public void trackTutorialStep(String step) {
		logError();
	}

	@Override
	public void trackTutorialCompleted() {
		logError();
	}

	@Override
	public void trackPurchase(double price, String currency, String productId, int quantity) {
		logError();
	}

	@Override
	public void validateReceipt(String isoCurrencyCode, String receipt, String signature) {
		logError();
	}

	@Override
	public String sdkVersion() {
		logError();
		// Returns "FlareSDK: No configuration file provided." in place of a version number.
		return getErrorText();
	}

	@Override
	public boolean hasNewTrackingUserAttributes() {
		logError();
		return false;
	}

	@Override
	public String getTrackingUserAttributes() {
		logError();
		return getErrorText();
	}

	@Override
	public ISocialSystem getSocialSystem() {
		logError();
		// Each call creates a new placeholder, so repeated calls return different objects.
		return new SocialSystemUninitialized();
	}

	@Override
	public IPushMessagePlugin getPushMessagePlugin() {
		logError();
		return new PushMessagePluginUninitialized();
	}

	@Override
	public IKtPlayPlugin getKtPlayPlugin() {
		logError();
		return new KtPlayPluginUninitialized();
	}

	@Override
	public FlareSDKPluginContainer getPlugins() {
		logError();
		// Sets only the three plugins that also have deprecated getters and leaves the other four
		// at the container's own defaults. The package-private setters are reachable because this
		// class is in the same package.
		FlareSDKPluginContainer container = new FlareSDKPluginContainer();
		container.setSocialPlugin(new SocialSystemUninitialized());
		container.setPushMessagePlugin(new PushMessagePluginUninitialized());
		container.setKtPlayPlugin(new KtPlayPluginUninitialized());
		return container;
	}

	@Override
	public FlareSDKDebug getDebugInformation() {
		logError();
		// deviceId and platformUserId carry the error text so a debug view shows why there are no
		// real values; other FlareSDKDebug fields keep their initial values.
		FlareSDKDebug debugInfo = new FlareSDKDebug();
		debugInfo.deviceId = getErrorText();
		debugInfo.platformUserId = getErrorText();
		return debugInfo;
	}

	private void logError() {
		Logger.error(LOG_TAG, ERROR_MESSAGE);
	}

	private String getErrorText() {
		return LOG_TAG + ": " + ERROR_MESSAGE;
	}
}
