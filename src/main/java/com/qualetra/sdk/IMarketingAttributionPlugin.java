package com.qualetra.sdk;

import java.util.Map;

/**
 * A plugin interface for accessing marketing attribution data
 */
public interface IMarketingAttributionPlugin {

	/**
	 * Both keys share the "marketing-" prefix; lookups must use them exactly as written.
	 */
	String MARKETING_USER_KEY = "marketing-marketing_user";

	String MARKETING_AD_KEY = "marketing-sub_ad";

	Map<String, String> getMarketingAttributionData();

	boolean isMarketingAttributionDataAvailable();
}
