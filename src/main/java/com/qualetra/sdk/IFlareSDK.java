package com.qualetra.sdk;

import com.qualetra.sdk.ktplayplugin.IKtPlayPlugin;
import com.qualetra.sdk.pushmessageplugin.IPushMessagePlugin;
import com.qualetra.sdk.social.ISocialSystem;
import com.qualetra.sdk.util.LogLevel;

import java.util.Map;

/**
 * The API the game will be able to call
 */
public interface IFlareSDK extends IFlareSDKPlatformUserConsumer {

	/**
	 * Sets whether logging to LogCat should be enabled.
	 * Latest alternative is to use {@link IFlareSDK#setLogLevel(LogLevel)} function
	 *
	 * @param doLog If logging should be enabled
	 */
	@Deprecated
	void setDebugLogging(boolean doLog);

	/**
	 * Set the log level for logger in the SDK.
	 * The logger's log level is used to determine if log messages should be printed to output.
	 *
	 * @param logLevel can be {@link LogLevel#VERBOSE}, {@link LogLevel#DEBUG}, {@link LogLevel#INFO},
	 *                 {@link LogLevel#WARNING}, {@link LogLevel#ERROR} or {@link LogLevel#NONE}
	 */
	void setLogLevel(LogLevel logLevel);

	/**
	 * Set the user id which uniquely identifies the user in your game. This could be the platform user id
	 * or a separate id.
	 *
	 * @param gameUserId Unique game user id
	 */
	void setGameUserId(String gameUserId);

	/**
	 * Track a in game event.
	 *
	 * @param eventId   Identifier for event type
	 * @param eventData Data associated to event represented as key-value pairs
	 */
	void trackEvent(String eventId, Map<String, Object> eventData);

	/**
	 * Track a in game event.
	 *
	 * @param eventId   Identifier for event type
	 * @param eventData Data associated to the event
	 */
	void trackEvent(String eventId, String eventData);

	/**
	 * Track a in game event.
	 *
	 * @param eventId Identifier for event type
	 */
	void trackEvent(String eventId);

	/**
	 * Track a player level up
	 *
	 * @param playerLevel Level the player has achieved
	 */
	void trackPlayerLevel(int playerLevel);

	/**
	 * Track a tutorial step
	 *
	 * @param step Identifier of tutorial step
	 */
	void trackTutorialStep(String step);

	/**
	 * Track tutorial completed
	 */
	void trackTutorialCompleted();

	/**
	 * Track a purchase made by the user.
	 *
	 * @param price     The real money value of the purchase
	 * @param currency  The currency code of the price
	 * @param productId The id of the product bought
	 * @param quantity  How many of the product were bought
	 */
	void trackPurchase(double price, String currency, String productId, int quantity);

	/**
	 * Get the SDK version number.
	 *
	 * @return SDK version number
	 */
	String sdkVersion();

	/**
	 * Gets a string with user attributes encoded that is available for tracking
	 * specific user attributes, such as marketing attribution parameters.
	 *
	 * @return the trackable user attributes
	 */
	String getTrackingUserAttributes();

	/**
	 * Returns true if the marketing user attributes updated with new data
	 *
	 * @return the boolean flag for updated user attributes
	 */
	boolean hasNewTrackingUserAttributes();

	/**
	 * Validate receipt for payment acknowledgement
	 *
	 * @param isoCurrencyCode The ISO code of the currency paid in.
	 * @param receipt         Encoded receipt data returned after user made a payment.
	 * @param signature       Signature that corresponds to the receipt.
	 */
	void validateReceipt(String isoCurrencyCode, String receipt, String signature);

	/**
	 * Returns an object with references to the social system plugin
	 *
	 * @return ISocialSystem object
	 */
	@Deprecated
	ISocialSystem getSocialSystem();

	/**
	 * Returns an object with references to the push messaging plugin
	 *
	 * @return IPushMessagePlugin object
	 */
	@Deprecated
	IPushMessagePlugin getPushMessagePlugin();

	/**
	 * Returns an object with references to the Kt play plugin
	 *
	 * @return IKtPlayPlugin object
	 */
	@Deprecated
	IKtPlayPlugin getKtPlayPlugin();

	/**
	 * Returns an object with references to all plugins
	 *
	 * @return FlareSDKPluginContainer object
	 */
	FlareSDKPluginContainer getPlugins();

	/**
	 * Returns an object with debug information used by SDK
	 *
	 * @return FlareSDKDebug object
	 */
	FlareSDKDebug getDebugInformation();

}
