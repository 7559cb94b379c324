/*
 * Plays one Brightcove video full screen from the extras that BrightcovePlugin puts in the intent,
 * and reports each stage to BrightcoveTracking. onCreate reads the extras, inflates the layout,
 * arms a stall timer, registers player event listeners and then starts playback. PROGRESS events
 * move the progress bar and watchtime, mark the start, reveal the close button and re-arm the
 * stall timer on connectionCheckHandler. COMPLETED cancels that timer and either shows the endcard
 * or closes the activity. VIDEO_SIZE_KNOWN places the progress bar and close button against the
 * video's black bars. finish() sets a flag so that onStop does not report a second, Suspended
 * close.
 */
package com.qualetra.sdk.brightcoveplugin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcovePlayer;
import com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.CloseButtonPosition;
import com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.InterfaceOrientation;
import com.qualetra.sdk.flaresdk.R;
import com.qualetra.sdk.util.Logger;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import static com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.ACTION_URL_KEY;
import static com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.AUTOCLOSE_KEY;
import static com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.CLOSEBUTTON_DELAY_KEY;
import static com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.CLOSEBUTTON_POSITION_KEY;
import static com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.DELIVERY_ID_KEY;
import static com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.ENDCARD_URL_KEY;
import static com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.ENVIRONMENT_KEY;
import static com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.GAME_ID_KEY;
import static com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.INTERFACE_ORIENTATION_KEY;
import static com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.LOG_TAG;
import static com.qualetra.sdk.brightcoveplugin.BrightcovePlugin.VIDEO_KEY;

public class BrightcovePlayerActivity extends BrightcovePlayer {

    /**
     * Gap in pixels, as passed to setMargins, between the close button and the edge of the visible
     * video.
     */
    public static final int CLOSEBUTTON_MARGIN = 8;

    public static final float PROGRESSBAR_ALPHA = 0.5f;
    public static final float CLOSEBUTTON_ALPHA = 0.5f;

    private ProgressBar videoProgress;
    private Button closeButton;

    private ProgressBar loadingSpinner;
    private Button cancelLoadingButton;
    private int cancelLoadingButtonDelay;

    private ImageView endcardView;
    private String endcardUrl;
    private String actionUrl;
    private boolean autoClose;

    private Video video;
    /**
     * Set from the video's DURATION field and used as the watchtime once playback completes.
     */
    private int videoDuration = 0;
    /**
     * Compared against the playhead position, so it uses the same unit as PLAYHEAD_POSITION; 0
     * shows the button as soon as the video size is known.
     */
    private int closeButtonDelay;
    /**
     * While true, the close button has no click handler and back presses are ignored unless the
     * cancel-loading button is showing.
     */
    private boolean closeButtonHidden = true;

    private CloseButtonPosition closeButtonPosition;
    private InterfaceOrientation interfaceOrientation;

    /**
     * Becomes true on the first PROGRESS event whose playhead is above 0, and stays true.
     */
    private boolean videoStarted = false;
    private boolean videoFinished = false;
    /**
     * Last known playhead position; reported with every close or action event.
     */
    private long watchtime = 0;

    /**
     * Set by finish(), so onStop can tell a close this class started from a stop caused by leaving
     * the app.
     */
    private boolean activityStoppedByUserInteraction = false;

    private BrightcoveTracking tracking;

    /**
     * Created on the UI thread with the activity, so its runnables touch views on that thread; it
     * holds the single pending stall check, which each PROGRESS event replaces.
     */
    private Handler connectionCheckHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A launch without extras is logged and closed before any view or tracking exists.
        Bundle extras = getIntent().getExtras();

        if (extras == null)
        {
            Logger.error(LOG_TAG, "Intent parameters missing!");
            finish();
            return;
        }

        video = extras.getParcelable(VIDEO_KEY);
        // The duration also becomes the progress bar's maximum further down.
        videoDuration = video.getIntegerProperty(Video.Fields.DURATION);

        endcardUrl = extras.getString(ENDCARD_URL_KEY);
        actionUrl = extras.getString(ACTION_URL_KEY);
        interfaceOrientation = (InterfaceOrientation)extras.getSerializable(INTERFACE_ORIENTATION_KEY);

        autoClose = extras.getBoolean(AUTOCLOSE_KEY);
        closeButtonDelay = extras.getInt(CLOSEBUTTON_DELAY_KEY);

        closeButtonPosition = (CloseButtonPosition)extras.getSerializable(CLOSEBUTTON_POSITION_KEY);

        Map properties = (Map) video.getProperties().get(Video.Fields.CUSTOM_FIELDS);
        // The video's custom fields must hold "loadingcancelbuttondelay" as a decimal string of
        // whole seconds; if it is missing or not a number, Integer.valueOf throws here.
        cancelLoadingButtonDelay = Integer.valueOf((String)properties.get("loadingcancelbuttondelay"));

        tracking = new BrightcoveTracking(extras.getString(DELIVERY_ID_KEY), extras.getString(GAME_ID_KEY), extras.getBoolean(ENVIRONMENT_KEY));
        // Starts tracking before any view is set up, so the loading phase includes inflation and
        // the catalog video start.
        tracking.foregroundLoadingStarted();

        if (interfaceOrientation == InterfaceOrientation.Portrait)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Window features must be requested before setContentView, so this block has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.videoplayer);

        brightcoveVideoView = findViewById(R.id.brightcove_video_view);
        EventEmitter eventEmitter = brightcoveVideoView.getEventEmitter();
        brightcoveVideoView.setBackgroundColor(Color.BLACK);

        videoProgress = findViewById(R.id.videoProgress);
        closeButton = findViewById(R.id.closeButton);

        loadingSpinner = findViewById(R.id.loadingSpinner);
        cancelLoadingButton = findViewById(R.id.cancelLoadingButton);
        // Cancelling during loading counts as a failed start, not a close, whatever the playhead
        // is.
        cancelLoadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tracking.videoFailedToStart(BrightcoveTracking.LoadFailedReason.CancelledLoading);
                finish();
            }
        });

        // First stall check: with a delay of 5 the runnable fires after 5000 ms and shows the
        // cancel button if no PROGRESS event has yet reported a playhead above 0. PROGRESS events
        // remove this runnable and post their own.
        connectionCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // test if video is playing after some delay, otherwise display 'cancel loading'
                if(!videoStarted) {
                    cancelLoadingButton.setVisibility(View.VISIBLE);
                }
            }
        }, cancelLoadingButtonDelay * 1000);

        super.onCreate(savedInstanceState);

        brightcoveVideoView.setMediaController((MediaController) null); // hide controls

        // Consumes the video-still event so the player's default handling of it does not run.
        eventEmitter.on(EventType.SET_VIDEO_STILL, new EventListener() {
            @Override
            public void processEvent(Event event) {
                event.preventDefault();
                event.stopPropagation();
            }
        });

        eventEmitter.on(EventType.COMPLETED, new EventListener() {
            @Override
            public void processEvent(Event event) {
                event.preventDefault();
                event.stopPropagation();

                // Playback is over, so the loading controls go away and no stall check may fire
                // later.
                hideLoadingSpinnerAndCancelLoadingButton();
                connectionCheckHandler.removeCallbacksAndMessages(null);

                watchtime = videoDuration;
                tracking.videoFinished();

                // If the endcard image is still downloading, DownloadImageTask shows it once it
                // arrives, because videoFinished is set below.
                if(endcardUrl != null)
                    showEndcard();

                // With autoClose the activity closes straight away and the endcard is never seen.
                if(autoClose) {
                    tracking.videoClosed(watchtime, BrightcoveTracking.CloseReason.Automatically);
                    finish();
                }

                videoProgress.setProgress(event.getIntegerProperty(Event.PLAYHEAD_POSITION));
                videoFinished = true;
            }
        });

        eventEmitter.on(EventType.PROGRESS, new EventListener() {
            @Override
            public void processEvent(Event event) {
                updateVideoProgress(event);
            }
        });

        eventEmitter.on(EventType.VIDEO_SIZE_KNOWN, new EventListener() {
            @Override
            public void processEvent(Event event) {
                setViewPlacement(event);
            }
        });

        endcardView = findViewById(R.id.splashscreenImage);
        // Taps on the endcard go through openActionUrl, which decides whether to track an action
        // and close.
        endcardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActionUrl();
            }
        });

        if(endcardUrl != null) {
            new DownloadImageTask(endcardView).execute(endcardUrl);
        }

        // The maximum and the later progress values are both playhead units, so the bar fills
        // exactly at the end.
        videoProgress.setMax(video.getIntegerProperty(Video.Fields.DURATION));
        brightcoveVideoView.add(video);
        brightcoveVideoView.start();
    }

    @Override
    public void onStop() {
        super.onStop();

        // do not track onStop event if this activity was stopped by user interaction like a click or back press
        if(!this.activityStoppedByUserInteraction) {
            tracking.videoClosed(watchtime, BrightcoveTracking.CloseReason.Suspended);
        }

        finish();
    }

    @Override
    public void finish() {
        // Set before super.finish() so the onStop that follows skips the Suspended report.
        activityStoppedByUserInteraction = true;
        super.finish();
    }

    @Override
    public void onBackPressed() {

        // Back does nothing until the user is offered a way out, either the close button or the
        // cancel-loading button.
        if(closeButtonHidden && cancelLoadingButton.getVisibility() != View.VISIBLE) {
            return;
        }

        // If the stall timer has shown the cancel button after playback started, back still counts
        // as a user close, because videoStarted stays true.
        if(videoStarted) {
            tracking.videoClosed(watchtime, BrightcoveTracking.CloseReason.UserInteraction);
        } else {
            tracking.videoFailedToStart(BrightcoveTracking.LoadFailedReason.CancelledLoading);
        }

        finish();
    }

    private void showEndcard() {
        // Fades the endcard from transparent to opaque over one second. setAlpha(1) keeps it
        // opaque after the animation ends, since AlphaAnimation does not keep its final value by
        // default.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(1000);
        endcardView.setAlpha(1.0f);
        endcardView.startAnimation(fadeInAnimation);
    }

    /**
     * Downloads the endcard bitmap off the UI thread and places it hidden in the given view.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownloadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        /**
         * Only the first URL is read. Any failure, including a stream BitmapFactory cannot decode,
         * yields null.
         */
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            try (InputStream in = new URL(urls[0]).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "endcard download failed", e);
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            // A null result leaves the view without an image, but the alpha and endcard logic
            // below still run.
            imageView.setImageBitmap(result);
            // Kept transparent until playback completes and showEndcard fades it in.
            imageView.setAlpha(0.0f);

            // Covers a download that finishes after COMPLETED has already fired.
            if(videoFinished) {
                showEndcard();
            }
        }
    }

    /**
     * Handles each PROGRESS event: updates the progress and start state, re-arms the stall timer
     * and reveals the close button once its delay has passed.
     */
    private void updateVideoProgress(Event event)
    {
        int playhead = event.getIntegerProperty(Event.PLAYHEAD_POSITION);

        // A PROGRESS event means data is flowing, so the loading controls are hidden.
        hideLoadingSpinnerAndCancelLoadingButton();

        // reset the connection test handler
        connectionCheckHandler.removeCallbacksAndMessages(null);
        // If no further PROGRESS event arrives within cancelLoadingButtonDelay seconds, the
        // spinner and the cancel button come back; unlike the first check, this one shows both and
        // does not look at videoStarted.
        connectionCheckHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingSpinner.setVisibility(View.VISIBLE);
                cancelLoadingButton.setVisibility(View.VISIBLE);
            }
        }, cancelLoadingButtonDelay * 1000);

        if( playhead > 0 && !videoStarted)
        {
            videoStarted = true;
            tracking.videoStarted();
        }

        watchtime = playhead;
        videoProgress.setProgress(playhead);

        // Example: with closeButtonDelay 5, a playhead of 5 keeps the button hidden and 6 shows
        // it; the closeButtonHidden test keeps this to a single reveal.
        if( closeButtonHidden && playhead > closeButtonDelay)
        {
            showCloseButton();
        }
    }

    private void hideLoadingSpinnerAndCancelLoadingButton() {
        loadingSpinner.setVisibility(View.GONE);
        cancelLoadingButton.setVisibility(View.GONE);
    }

    /**
     * Opens actionUrl in another app through ACTION_VIEW with NEW_TASK. If no app can handle it,
     * the error is only logged and the rest still runs.
     */
    private void openActionUrl()
    {
        if (actionUrl != null)
        {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW , Uri.parse(actionUrl));
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                startActivity(browserIntent);
            }
            catch (ActivityNotFoundException anfe)
            {
                Logger.error(LOG_TAG, "Can't open action url: " + actionUrl);
            }
        }

        // Before completion and without an action URL, a tap is ignored; after completion the tap
        // is tracked as an action and closes the activity even if no URL was opened.
        if(videoFinished || this.actionUrl != null) {
            tracking.videoActionSelected(watchtime);
            finish();
        }
    }

    /**
     * Sizes the progress bar to the displayed video and places the close button in its corner,
     * inset past the black bars.
     */
    private void setViewPlacement(Event event)
    {
        float videoWidth = event.getIntegerProperty("width");
        float videoHeight = event.getIntegerProperty("height");

        // Height over width, e.g. 1280x720 gives 0.5625.
        float aspectRatio = videoHeight / videoWidth;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int videoBlackbarsWidth = metrics.widthPixels;
        // Landscape fills the screen width, e.g. a 1920x1200 screen and ratio 0.5625 give a
        // 1920x1080 video area.
        int videoBlackbarsHeight = (int) (metrics.widthPixels * aspectRatio);

        RelativeLayout.LayoutParams videoProgressProps;

        if (interfaceOrientation == InterfaceOrientation.Portrait)
        {
            // Full page video without blackbars
            videoBlackbarsWidth = (int) (metrics.heightPixels / aspectRatio);
            videoBlackbarsHeight = metrics.heightPixels;

            // Align progress bar to the right and full range
            videoProgressProps = new RelativeLayout.LayoutParams(videoBlackbarsWidth, videoProgress.getHeight());
        }
        else
        {
            // Align progress bar to the bottom and video width
            videoProgressProps = new RelativeLayout.LayoutParams(videoBlackbarsWidth, videoProgress.getHeight());
            // Lifts the bar above the bottom black bar, e.g. (1200 - 1080) / 2 = 60 pixels.
            videoProgressProps.setMargins(0, 0, 0, (metrics.heightPixels - videoBlackbarsHeight) / 2);
        }

        videoProgressProps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        videoProgressProps.addRule(RelativeLayout.CENTER_HORIZONTAL);
        videoProgress.setLayoutParams(videoProgressProps);

        RelativeLayout.LayoutParams closeButtonProps = (RelativeLayout.LayoutParams) closeButton.getLayoutParams();

        // Height of each top and bottom bar; 0 in portrait, where the video height is the screen
        // height.
        int horizontalBlackbar = (metrics.heightPixels - videoBlackbarsHeight) / 2;
        // Width of each side bar; 0 in landscape, where the video width is the screen width.
        int verticalBlackbar = (metrics.widthPixels - videoBlackbarsWidth) / 2;

        switch (closeButtonPosition)
        {
            case TopLeft:
                // Offsets from the chosen corner are bar plus CLOSEBUTTON_MARGIN, e.g. 60-pixel
                // bars give 68 from the top and 8 from the side.
                closeButtonProps.setMargins(verticalBlackbar + CLOSEBUTTON_MARGIN, horizontalBlackbar + CLOSEBUTTON_MARGIN, 0, 0);
                closeButtonProps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeButtonProps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;

            case TopRight:
                closeButtonProps.setMargins(0, horizontalBlackbar + CLOSEBUTTON_MARGIN, verticalBlackbar + CLOSEBUTTON_MARGIN, 0);
                closeButtonProps.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeButtonProps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;

            case BottomLeft:
                closeButtonProps.setMargins(verticalBlackbar + CLOSEBUTTON_MARGIN, 0, 0, horizontalBlackbar + CLOSEBUTTON_MARGIN);
                closeButtonProps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeButtonProps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;

            case BottomRight:
                closeButtonProps.setMargins(0, 0, verticalBlackbar + CLOSEBUTTON_MARGIN, horizontalBlackbar + CLOSEBUTTON_MARGIN);
                closeButtonProps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                closeButtonProps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
        }

        closeButton.setLayoutParams(closeButtonProps);

        // A zero delay would otherwise wait for the first PROGRESS event before the button
        // appears.
        if(closeButtonDelay == 0)
        {
            showCloseButton();
        }

        videoProgress.setAlpha(PROGRESSBAR_ALPHA);
    }

    private void showCloseButton()
    {
        // Fades the button in to half opacity over one second, and setAlpha keeps that opacity
        // after the animation.
        AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, CLOSEBUTTON_ALPHA);
        fadeInAnimation.setDuration(1000);
        closeButton.setAlpha(CLOSEBUTTON_ALPHA);
        closeButton.startAnimation(fadeInAnimation);

        // The click handler is attached only here, so the button does nothing until it has been
        // revealed.
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                tracking.videoClosed(watchtime, BrightcoveTracking.CloseReason.UserInteraction);
                finish();
            }
        });

        // Also lets onBackPressed close the activity from now on.
        closeButtonHidden = false;
    }
}
