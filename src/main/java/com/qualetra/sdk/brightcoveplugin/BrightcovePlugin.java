/*
 * Fetches a Brightcove video by ID through the Catalog and launches BrightcovePlayerActivity to
 * play it, reporting closure to an optional listener. initialize must succeed first, because it
 * stores the account ID, policy key and game ID that loading needs. checkForPreload caches one
 * fetched video in the video field; playVideo reuses that cache only when the IDs match, otherwise
 * it loads first. showVideoActivity reads the layout options from the video's custom fields,
 * passes everything as intent extras and watches the activity lifecycle to call onWindowClosed.
 * The String overloads parse JSON with Gson into BrightcovePluginParams.
 */
package com.qualetra.sdk.brightcoveplugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventEmitterImpl;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.Video;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKOptionalPlugin;
import com.qualetra.sdk.util.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Map;

public class BrightcovePlugin extends FlareSDKPlugin implements IFlareSDKOptionalPlugin, IBrightcovePlugin {

    public final static String LOG_TAG = "BrightcovePlugin";

    // metadata keys
    public final static String ACCOUNT_ID_KEY = "brightcoveAccountId";
    public final static String POLICY_KEY = "brightcovePolicyKey";

    // parameter keys
    public final static String VIDEO_KEY = "video";
    public final static String ENDCARD_URL_KEY = "endcardUrl";
    public final static String ACTION_URL_KEY = "actionUrl";
    public final static String INTERFACE_ORIENTATION_KEY = "interface_orientation";
    public final static String AUTOCLOSE_KEY = "autoClose";
    public final static String CLOSEBUTTON_DELAY_KEY = "closebutton_delay";
    public final static String CLOSEBUTTON_POSITION_KEY = "close_button_position";
    public final static String DELIVERY_ID_KEY = "deliveryId";
    public final static String ENVIRONMENT_KEY = "environment";
    public final static String GAME_ID_KEY = "gameId";

    private String accountId;
    private String policy;
    private boolean isStagingEnvironment;

    private String gameId;
    private BrightcoveTracking tracking;
    /**
     * Video cached by a preload or the last load, cleared once it is handed to the activity or
     * rejected.
     */
    private Video video;
    /**
     * Parameters of the most recent preload or play call, read later by the async load callbacks.
     */
    private BrightcovePluginParams params;

    public enum CloseButtonPosition {
        TopLeft,
        TopRight,
        BottomLeft,
        BottomRight
    }

    public enum InterfaceOrientation {
        Portrait,
        Landscape
    }

    public BrightcovePlugin(Application application)
    {
        super(application);
    }

    @Override
    public boolean initialize(Map<String, Object> config, boolean isStagingEnvironment) {
        // All three keys are required; if any is missing nothing is stored and false is returned.
        if( config.containsKey(ACCOUNT_ID_KEY)
            && config.containsKey(POLICY_KEY)
            && config.containsKey(GAME_ID_KEY)) {

            // String.valueOf accepts any value type, e.g. a numeric ID 123 becomes "123".
            accountId = String.valueOf(config.get(ACCOUNT_ID_KEY));
            policy = String.valueOf(config.get(POLICY_KEY));
            gameId = String.valueOf(config.get(GAME_ID_KEY));
            // The staging flag is passed on to tracking and to the player as its environment.
            this.isStagingEnvironment = isStagingEnvironment;

            return true;
        }

        Logger.error(LOG_TAG, "Brightcove config incomplete.");
        return false;
    }

    @Override
    public void checkForPreload(BrightcovePluginParams params) {
        // Preloading has no listener, so a failed lookup is only tracked and logged.
        this.params = params;
        loadVideo(new VideoListener() {
            @Override
            public void onVideo(Video video) {
                BrightcovePlugin.this.video = video;
            }

            @Override
            public void onError(String error) {
                onVideoNotFound();
            }
        }, null);
    }

    @Override
    public void playVideo(BrightcovePluginParams params) {
        playVideo(params, null);
    }

    @Override
    public void playVideo(BrightcovePluginParams params, final IBrightcoveListener listener) {
        // Swaps a null listener for a no-op one, so the callbacks below can call it
        // unconditionally.
        final IBrightcoveListener finalListener = applyNullObjectPattern(listener);
        this.params = params;

        // Loads unless the video asked for is cached. A cached video is consumed by
        // showVideoActivity.
        if (video == null || !video.getId().equals(params.videoId)) {
            loadVideo(new VideoListener() {
                @Override
                public void onVideo(Video video) {
                    BrightcovePlugin.this.video = video;
                    showVideoActivity(finalListener);
                }

                @Override
                public void onError(String error) {
                    // A failed lookup still ends with onWindowClosed, so the caller always hears
                    // back.
                    onVideoNotFound();
                    finalListener.onWindowClosed();
                }
            }, finalListener);

            return;
        }

        showVideoActivity(finalListener);
    }

    @Override
    public void playVideo(String params) {
        playVideo(params, null);
    }

    @Override
    public void playVideo(String params, IBrightcoveListener listener) {
        Gson gson = new GsonBuilder().create();
        // Fields absent from the JSON keep the defaults in BrightcovePluginParams, since Gson
        // builds the object with its no-arg constructor.
        BrightcovePluginParams pluginParams = gson.fromJson(params, BrightcovePluginParams.class);
        playVideo(pluginParams, listener);
    }

    @Override
    public void checkForPreload(String params) {
        Gson gson = new GsonBuilder().create();
        BrightcovePluginParams pluginParams = gson.fromJson(params, BrightcovePluginParams.class);
        checkForPreload(pluginParams);
    }

    /**
     * Needs tracking and params from an earlier loadVideo or play call.
     */
    private void onVideoNotFound() {
        tracking.videoFailedToStart(BrightcoveTracking.LoadFailedReason.VideoNotFound);
        Logger.error(LOG_TAG, "Video not found, id: " + params.videoId);
    }

    /**
     * Looks up params.videoId in the Catalog and delivers the result or an error to videoListener.
     */
    private void loadVideo(final VideoListener videoListener, final IBrightcoveListener listener) {

        // An empty ID creates no tracking and never calls videoListener; only the play listener,
        // if one is given, is told the window closed.
        if(params.videoId == null || params.videoId.isEmpty()) {
            Logger.error(LOG_TAG, "VideoId is missing.");
            // preloading passes no listener
            if (listener != null) {
                listener.onWindowClosed();
            }
            return;
        }

        // Each load creates a fresh tracking instance for the current delivery ID, and later
        // failure reports use it.
        tracking = new BrightcoveTracking(params.deliveryId, gameId, isStagingEnvironment);

        EventEmitter eventEmitter = new EventEmitterImpl();

        // Catalog errors reach the VideoListener's onError with the event type as the message.
        eventEmitter.on(EventType.ERROR, new EventListener() {
            @Override
            public void processEvent(Event event) {
                videoListener.onError(event.getType());
            }
        });

        Catalog catalog = new Catalog(eventEmitter, accountId, policy);
        catalog.findVideoByID(params.videoId, videoListener);
    }

    private void showVideoActivity(IBrightcoveListener listener) {

        Logger.debug(LOG_TAG, String.format("play video with  endcard: %s actionUrl: %s", params.endcardUrl, params.actionUrl));

        Map customFields = (Map) video.getProperties().get(Video.Fields.CUSTOM_FIELDS);

        // The custom fields must hold exact enum names such as "Portrait" or "TopLeft". A video
        // with anything else, or without them, fails to start like one that is not found.
        InterfaceOrientation interfaceOrientation;
        CloseButtonPosition closeButtonPosition;
        try {
            interfaceOrientation = InterfaceOrientation.valueOf((String)customFields.get(INTERFACE_ORIENTATION_KEY));
            closeButtonPosition = CloseButtonPosition.valueOf((String)customFields.get(CLOSEBUTTON_POSITION_KEY));
        } catch (NullPointerException | IllegalArgumentException e) {
            video = null;
            onVideoNotFound();
            listener.onWindowClosed();
            return;
        }
        Logger.info(LOG_TAG, customFields.toString());

        Intent videoIntent = new Intent(application, BrightcovePlayerActivity.class);
        videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The enum values travel as Serializable extras and are read back with getSerializable by
        // the activity.
        videoIntent.putExtra(INTERFACE_ORIENTATION_KEY, interfaceOrientation);
        videoIntent.putExtra(VIDEO_KEY, video);
        videoIntent.putExtra(ENDCARD_URL_KEY, params.endcardUrl);
        videoIntent.putExtra(ACTION_URL_KEY, params.actionUrl);
        videoIntent.putExtra(CLOSEBUTTON_DELAY_KEY, params.closeButtonDelay);
        videoIntent.putExtra(AUTOCLOSE_KEY, params.autoClose);
        videoIntent.putExtra(CLOSEBUTTON_POSITION_KEY, closeButtonPosition);
        videoIntent.putExtra(DELIVERY_ID_KEY, params.deliveryId);
        videoIntent.putExtra(ENVIRONMENT_KEY, isStagingEnvironment);
        videoIntent.putExtra(GAME_ID_KEY, gameId);

        // Registered before startActivity so that no destroy event for this delivery ID can be
        // missed.
        registerLifeCycleEvents(application, params.deliveryId, listener);
        application.startActivity(videoIntent);
        // Consumes the cache, so a repeated play of the same ID loads the video again.
        video = null;
    }

    /**
     * Calls onWindowClosed once, when an activity whose DELIVERY_ID_KEY extra equals deliveryId is
     * destroyed, and then unregisters itself. Plays that share a delivery ID are all closed by the
     * first matching activity to be destroyed.
     */
    private static void registerLifeCycleEvents(final Application application, final String deliveryId, final IBrightcoveListener listener) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityDestroyed(Activity activity) {
                String activityDeliveryId = getDeliveryId(activity);
                if(deliveryId.equals(activityDeliveryId)) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    listener.onWindowClosed();
                }
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
    }

    private static String getDeliveryId(Activity activity) {
        // Activities started without extras return null, which never matches a delivery ID.
        Bundle extras = activity.getIntent().getExtras();
        if (extras == null)
            return null;

        return extras.getString(BrightcovePlugin.DELIVERY_ID_KEY);
    }

    private IBrightcoveListener applyNullObjectPattern(IBrightcoveListener listener) {
        return listener != null ? listener : new IBrightcoveListener() {
            @Override
            public void onWindowClosed() {

            }
        };
    }
}
