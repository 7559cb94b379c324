/*
 * Holds one reference for each plugin kind: social, push message, KtPlay, profanity filter, app
 * invite, marketing attribution and Brightcove. Public getters hand these references out. Each
 * field starts as an "Uninitialized" implementation from the uninitializedplugins package, so a
 * caller that asks before any setter has run gets an object rather than null.
 * FlareUninitializedSDK.getPlugins builds a fresh container and then sets the social, push and
 * KtPlay entries again with new placeholder objects.
 */
package com.qualetra.sdk;

import com.qualetra.sdk.brightcoveplugin.IBrightcovePlugin;
import com.qualetra.sdk.ktplayplugin.IKtPlayPlugin;
import com.qualetra.sdk.profanityfilterplugin.IProfanityFilterPlugin;
import com.qualetra.sdk.pushmessageplugin.IPushMessagePlugin;
import com.qualetra.sdk.social.ISocialSystem;
import com.qualetra.sdk.uninitializedplugins.AppInvitePluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.BrightcovePluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.KtPlayPluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.MarketingAttributionUninitializedPlugin;
import com.qualetra.sdk.uninitializedplugins.ProfanityFilterPluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.PushMessagePluginUninitialized;
import com.qualetra.sdk.uninitializedplugins.SocialSystemUninitialized;

public class FlareSDKPluginContainer {

	/**
	 * Field initializers run when the container is constructed, so every container gets its own
	 * placeholder objects, which the setters below replace.
	 */
	private ISocialSystem socialSystem = new SocialSystemUninitialized();
	private IPushMessagePlugin pushMessagePlugin = new PushMessagePluginUninitialized();
	private IKtPlayPlugin ktPlayPlugin = new KtPlayPluginUninitialized();
	private IProfanityFilterPlugin profanityFilterPlugin = new ProfanityFilterPluginUninitialized();
	/**
	 * FlareUninitializedSDK.getPlugins never sets the app invite, marketing attribution or
	 * Brightcove entries, so on that path they keep these defaults.
	 */
	private IAppInvitePlugin appInvitePlugin = new AppInvitePluginUninitialized();
	private IMarketingAttributionPlugin marketingAttributionPlugin = new MarketingAttributionUninitializedPlugin();
	private IBrightcovePlugin brightcovePlugin = new BrightcovePluginUninitialized();

	/**
	 * The getter is named getSocialPlugin while the field and IFlareSDK use socialSystem; it
	 * returns whatever the last setSocialPlugin call stored.
	 */
	public ISocialSystem getSocialPlugin() {
		return socialSystem;
	}

	/**
	 * Setters are package-private, so only code in com.qualetra.sdk can swap a plugin. Whatever
	 * is passed, null included, is stored as is and returned by the matching getter.
	 */
	void setSocialPlugin(ISocialSystem socialSystemPlugin) {
		this.socialSystem = socialSystemPlugin;
	}

	public IPushMessagePlugin getPushMessagePlugin() {
		return pushMessagePlugin;
	}

	void setPushMessagePlugin(IPushMessagePlugin pushMessagePlugin) {
		this.pushMessagePlugin = pushMessagePlugin;
	}

	public IKtPlayPlugin getKtPlayPlugin() {
		return ktPlayPlugin;
	}

	void setKtPlayPlugin(IKtPlayPlugin ktPlayPlugin) {
		this.ktPlayPlugin = ktPlayPlugin;
	}

	public IProfanityFilterPlugin getProfanityFilterPlugin() {
		return profanityFilterPlugin;
	}

	void setProfanityFilterPlugin(IProfanityFilterPlugin profanityFilterPlugin) {
		this.profanityFilterPlugin = profanityFilterPlugin;
	}

	public IAppInvitePlugin getAppInvitePlugin() {
		return appInvitePlugin;
	}

	void setAppInvitePlugin(IAppInvitePlugin appInvitePlugin) {
		this.appInvitePlugin = appInvitePlugin;
	}

	public IMarketingAttributionPlugin getMarketingAttributionPlugin() {
		return marketingAttributionPlugin;
	}

	void setMarketingAttributionPlugin(IMarketingAttributionPlugin marketingAttributionPlugin) {
		this.marketingAttributionPlugin = marketingAttributionPlugin;
	}

	public IBrightcovePlugin getBrightcovePlugin() {
		return brightcovePlugin;
	}

	void setBrightcovePlugin(IBrightcovePlugin brightcovePlugin) {
		this.brightcovePlugin = brightcovePlugin;
	}

}
