package com.qualetra.sdk;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * A plugin that handles app invites
 */
public interface IAppInvitePlugin {
	/**
	 * A callback for when the app invite is available
	 */
	interface IAppInviteDataListener {
		/**
		 * The data map is marked non-null, so the listener can read it without a null check.
		 */
		void onDataAvailable(@NonNull Map<String, String> appInviteData);
	}

	/**
	 * A callback for when the user requests app invite link
	 */
	interface IAppInviteLinkListener {
		/**
		 * The link is marked nullable, so listeners must handle a null link.
		 */
		void onLinkAvailable(@Nullable String appInviteLink);
	}

	/**
	 * Pass a listener that will be notified when the app invite data is available
	 *
	 * @param listener the listener
	 */
	void setAppInviteDataListener(@NonNull IAppInviteDataListener listener);

	/**
	 * Request generating an app invite link (see requestAppInviteLink(notifier, data))
	 *
	 * @param notifier the listener of when the action is available
	 */
	void requestAppInviteLink(@NonNull IAppInviteLinkListener notifier);

	/**
	 * Request generating an app invite link
	 *
	 * @param notifier the listener of when the action is available
	 * @param data     data params associated with the link
	 */
	void requestAppInviteLink(@NonNull IAppInviteLinkListener notifier, @Nullable Map<String, String> data);
}
