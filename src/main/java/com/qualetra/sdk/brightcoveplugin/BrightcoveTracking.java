/*
 * Reports video playback milestones for one delivery as in-app feedback through a MessageApiClient
 * built for the given game and environment. Callers drive it along the player lifecycle:
 * foregroundLoadingStarted, then videoStarted or videoFailedToStart, optionally videoFinished, and
 * finally videoClosed or videoActionSelected. The foreground load date and the playbackFinished
 * flag carry state between these calls and decide the load time and the timing label of later
 * events. Each public event method builds an InappFeedback and hands it to sendFeedback.
 */
package com.qualetra.sdk.brightcoveplugin;

import com.qualetra.sdk.MessageApiClient;
import com.qualetra.sdk.MessageApiClient.InappFeedback;
import com.qualetra.sdk.restclient.HttpPostCallback;

import java.util.Date;

public class BrightcoveTracking {


	public enum CloseReason {
		UserInteraction,
		Automatically,
		Suspended
	}

	public enum LoadFailedReason {
		VideoNotFound,
		CancelledLoading
	}

	private String deliveryId;
	private MessageApiClient messageApiClient;

	private Date foregroundLoadDate;
	private Date videoStartDate;
	private Date backgroundLoadDate;
	private boolean playbackFinished;


	public BrightcoveTracking(String deliveryId, String gameId, boolean isStagingEnvironment) {
		this.deliveryId = deliveryId;
		messageApiClient = new MessageApiClient(gameId, isStagingEnvironment);
		backgroundLoadDate = new Date();
	}

	public void foregroundLoadingStarted() {
		foregroundLoadDate = new Date();
	}

	public void videoStarted() {
		videoStartDate = new Date();
		// Reset on every start, so a later videoStarted counts as early again until videoFinished
		// is called.
		playbackFinished = false;
		InappFeedback feedback = new InappFeedback("video_started");
		// Milliseconds from foregroundLoadingStarted to now, e.g. dates at 1000 and 3500 give
		// 2500; foregroundLoadingStarted must run first because its date is read here.
		feedback.loadTime = videoStartDate.getTime() - foregroundLoadDate.getTime();
		sendFeedback(feedback);
	}

	public void videoFinished() {
		playbackFinished = true;
	}

	public void videoFailedToStart(LoadFailedReason reason) {
		InappFeedback feedback = new InappFeedback("video_failed_to_start");
		switch(reason) {
			case VideoNotFound:
				feedback.failureReason = "video_not_found";
				break;
			case CancelledLoading:
				feedback.failureReason = "timeout_while_loading_video";
				break;
		}
		sendFeedback(feedback);
	}

	public void videoClosed(long watchTime, CloseReason reason) {
		InappFeedback feedback = new InappFeedback("video_closed");
		switch (reason) {
			case Automatically:
				feedback.timing = "automatically";
				break;
			case Suspended:
				feedback.timing = "app_suspended";
				break;
			case UserInteraction:
				// Only a user-initiated close is labelled by playback progress; automatic and
				// suspended closes get fixed labels.
				addTimingInfo(feedback);
				break;
		}
		feedback.watchTime = watchTime;
		sendFeedback(feedback);
	}

	public void videoActionSelected(long watchTime) {
		InappFeedback feedback = new InappFeedback("video_action_selected");
		addTimingInfo(feedback);
		feedback.watchTime = watchTime;
		sendFeedback(feedback);
	}

	private void addTimingInfo(InappFeedback feedback) {
		if (playbackFinished) {
			feedback.timing = "finished";
		} else {
			feedback.timing = "early";
		}
	}

	private void sendFeedback(InappFeedback feedback) {
		// The callback discards both the status and any failure, so callers never learn whether
		// the feedback was delivered.
		messageApiClient.sendInappFeedback(deliveryId, feedback, new HttpPostCallback<Void>() {
			@Override
			public void onResponse(int statusCode, Void responseBody) {
			}

			@Override
			public void onFailure(Throwable t) {
			}
		});
	}
}
