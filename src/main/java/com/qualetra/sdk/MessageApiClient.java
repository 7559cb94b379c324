/*
 * Sends push notification settings and delivery feedback to a message service as HTTP POSTs. The
 * constructor fixes a base URL for one game on the live or staging host. Each send method appends
 * a resource path and hands the body object and the caller's callback to an HttpPostAsyncTask,
 * which reports through that callback. Push and in-app feedback share one private helper; they
 * differ only in the path segment.
 */
package com.qualetra.sdk;

import com.qualetra.sdk.restclient.HttpPostAsyncTask;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.util.Logger;

public class MessageApiClient {
	static final String LOG_TAG = "MessageApiClient";

	static final String BASE_URL_LIVE = "https://message.api.flarecloud.net";
	static final String BASE_URL_STAGING = "https://message.api.testing.flarecloud.net";

	protected String baseUrlWithGameId = "";

	public MessageApiClient(String gameId, boolean isStaging) {
		// For example, gameId "g1" with isStaging true gives the staging host followed by
		// "/games/g1"; every request path is appended to this.
		baseUrlWithGameId = String.format("%s/games/%s", getBaseUrl(isStaging), gameId);
	}

	public void sendSettings(String userId, PushNotificationSettings settings, HttpPostCallback<Void> callback) {
		HttpPostAsyncTask<PushNotificationSettings, Void> postTask = new HttpPostAsyncTask<>(settings, callback, Void.class);
		// The settings object itself is the request body. This call uses the three-argument task
		// constructor, without the 5000 argument the feedback calls pass.
		postTask.execute(String.format("%s/users/%s/pushNotificationSettings", baseUrlWithGameId, userId));
	}

	public void sendPushFeedback(String deliveryId, PushNotificationFeedback feedback, HttpPostCallback<Void> callback) {
		Logger.info(LOG_TAG, String.format("Sending %s feedback for push %s", feedback.action, deliveryId));
		sendFeedback("pushnotification", deliveryId, feedback, callback);
	}

	public void sendInappFeedback(String deliveryId, InappFeedback feedback, HttpPostCallback<Void> callback) {
		// failureReason and timing print as "null" when the caller left them unset; loadTime and
		// watchTime print as 0.
		Logger.info(LOG_TAG, String.format("Sending %s feedback for inapp %s (loadTime: %d, reason: %s, timing: %s, watchtime: %d)",
				feedback.action, deliveryId, feedback.loadTime, feedback.failureReason, feedback.timing, feedback.watchTime));
		sendFeedback("inapp", deliveryId, feedback, callback);
	}

	private void sendFeedback(String type, String deliveryId, Object feedback, HttpPostCallback<Void> callback) {
		HttpPostAsyncTask<Object, Void> postTask = new HttpPostAsyncTask<>(feedback, callback, Void.class, 5000);
		// type is joined into the format string before formatting, so "inapp" yields
		// base/games/gameId/inapp/deliveries/deliveryId/feedback.
		postTask.execute(String.format("%s/" + type  + "/deliveries/%s/feedback", baseUrlWithGameId, deliveryId));
	}

	private String getBaseUrl(boolean isStaging) {
		return isStaging ? BASE_URL_STAGING : BASE_URL_LIVE;
	}

	public static class PushNotificationSettings {
		private String password;
		private String deviceId;
		/**
		 * There is no constructor parameter or setter for this field, so every settings object
		 * carries "FCM".
		 */
		private String pushNotificationService = "FCM";
		private String deviceToken;
		private boolean enabled;

		public PushNotificationSettings(String password, String deviceId, String deviceToken, boolean enabled) {
			this.password = password;
			this.deviceId = deviceId;
			this.deviceToken = deviceToken;
			this.enabled = enabled;
		}
	}

	public static class PushNotificationFeedback {
		private String action;

		public PushNotificationFeedback(String action) {
			this.action = action;
		}
	}

	public static class InappFeedback {
		private String action;

		/**
		 * Optional fields set by the caller after construction; only action is required by the
		 * constructor.
		 */
		public String failureReason;
		public String timing;
		public long loadTime;
		public long watchTime;

		public InappFeedback(String action) {
			this.action = action;
		}
	}
}
