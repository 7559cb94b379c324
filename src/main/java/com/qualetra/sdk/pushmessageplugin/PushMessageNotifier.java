/*
 * Builds and posts one system notification for an incoming message bundle, after checking with
 * PushMessageChecker that the message belongs to this SDK. showFlareSDKNotification stores the
 * context and bundle in fields, then optionally starts an async image download; when the download
 * finishes its callback stores the bitmap and checkAsyncTasks posts the banner, otherwise the
 * banner is posted at once. Building the banner reads shared state (messageData, richImage,
 * context) through a chain of setters that fill one NotificationCompat.Builder, with icons, sound,
 * priority and channel importance looked up first in manifest meta-data and then in app resources.
 * On API 26 and later a channel named after the sound is created before notify is called, because
 * sound is configured on the channel rather than the notification. A media_downloaded feedback
 * call goes out only when a picture was downloaded.
 */
package com.qualetra.sdk.pushmessageplugin;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.qualetra.sdk.FlareSDKMetaDataParser;
import com.qualetra.sdk.FlareSDKResourceDataParser;
import com.qualetra.sdk.MessageApiClient;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.util.Logger;
import com.qualetra.sdk.util.LoggerInstance;

import java.util.ArrayList;
import java.util.UUID;

/**
 * PushMessage to display push messages to the user.
 */
public class PushMessageNotifier {

    /**
     * Channel id used when no sound name is configured; EMPTY_STRING is the "not found" default
     * passed to the meta-data and resource parsers.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "FlareSDKDefaultNotificationChannel", EMPTY_STRING = "";
    /**
     * Every banner uses this one id, so a new message replaces the previous banner and
     * clearFlareSDKNotification removes whichever is showing.
     */
    private final static int NOTIFICATION_ID = 0;
    /**
     * Config keys looked up first as manifest meta-data and then as app resources (see
     * getStringValue and setNotificationPriority).
     */
    private static final String KEY_META_DATA_SMALL_ICON 		= "FlareSDKPushNotificationSmallIcon";
    private static final String KEY_META_DATA_LARGE_ICON 		= "FlareSDKPushNotificationLargeIcon";
    private static final String KEY_META_DATA_SOUND 			= "FlareSDKPushNotificationSound";
    private static final String KEY_META_DATA_SOUND_ENABLED     = "FlareSDKPushNotificationSoundEnabled";
    private static final String KEY_META_DATA_PRIORITY 		    = "FlareSDKPushNotificationPriority";
    private static final String KEY_META_DATA_CHANNEL_IMPORTANCE = "FlareSDKPushNotificationChannelImportance";
    /**
     * Keys read from the incoming message bundle itself.
     */
    private static final String KEY_NOTIFICATION_TEXT = "richText";
    private static final String KEY_NOTIFICATION_MEDIA = "mediaUrl";
    private static final String KEY_NOTIFICATION_SOUND = "sound";

    /**
     * State set by showFlareSDKNotification and read later by the download callback and the
     * builder setters, so one instance handles one message at a time.
     */
    private Bundle messageData;
    private Bitmap richImage;
    private Context context;
    private NotificationManager notificationManager;
    private ArrayList<AsyncTask> asyncTasks;

    private LoggerInstance logger;

    /**
     * Static so the plugin can clear the banner on resume without holding a notifier instance.
     */
    public static void clearFlareSDKNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null){
            notificationManager.cancel(NOTIFICATION_ID);
        }else{
            Logger.error(PushMessagePlugin.LOG_TAG,"Can't get NotificationManager from context. PushMessage not canceled");
        }
    }

    public PushMessageNotifier(){
        logger = new LoggerInstance(PushMessagePlugin.LOG_TAG);
    }

    /**
     * Shows a notification with the content of the message data.
     *
     * @param context
     * @param messageData - message to show
     */
    public void showFlareSDKNotification(Context context, Bundle messageData) {

        // Bundles not recognised as SDK messages are ignored without touching any state.
        if (!PushMessageChecker.isFlareSDKPushMessage(messageData)) {
            logger.info("PushMessageNotifier showFlareSDKNotification has been called with a non-flare RemoteMessage");
            return;
        }

        // Kept in a field because createNotificationBanner may run later from the download
        // callback.
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            logger.error("Can't get NotificationManager from context. PushMessage not shown");
            return;
        }
        // These must be set before startDownloadTasks, since startImageDownload reads messageData
        // and the callback path builds the notification from context.
        this.context = context;
        this.messageData = messageData;

        // if a download task is started, createNotificationBanner will be called after the download is finished
        // or aborted. otherwise, we can go ahead and display the notification now.
        if(!startDownloadTasks()) {
            createNotificationBanner(); // no tasks were started. Go ahead and display notification.
        }
    }

    private boolean isRichMediaAvailable()
    {
        return richImage != null;
    }

    /**
     * Returns true when the task list is non-empty, meaning the banner is deferred to the download
     * callback instead of being posted by the caller.
     */
    private boolean startDownloadTasks() {
        if(asyncTasks == null) {
            asyncTasks = new ArrayList<>();
        }
        // Cleared so a picture from an earlier message is never attached to this one.
        richImage = null;

        // cancel all old tasks
        cancelDownloadTasks();

        // start new tasks
        startImageDownload();

        return asyncTasks.size() > 0;
    }

    /**
     * Adds at most one task; with no mediaUrl nothing is added and the banner is posted
     * immediately by the caller.
     */
    private void startImageDownload() {

        // retrieve url - if no url found, return.
        final String url = messageData.getString(KEY_NOTIFICATION_MEDIA);
        if(url == null || url.isEmpty()) {
            return;
        }

        // create task
        final PushMessageDownloadAsyncTask task = new PushMessageDownloadAsyncTask(url);
        asyncTasks.add(task);

        // after task completion, handle result and notify
        task.setCallback(
            new Runnable() {
                @Override
                public void run() {
                    // If the download produced no bitmap this stays null, and the banner is then
                    // built as plain text with no media feedback.
                    richImage = task.getDataAsBitmap();
                    handleTaskCompleted(task);
                }
            }
        );

        // run task
        task.execute();
    }

    // checks if all tasks are complete. if yes, create notification.
    private void handleTaskCompleted(AsyncTask task) {
        // Removing the finished task lets checkAsyncTasks see an empty list and post the banner
        // exactly once per completed set of tasks.
        asyncTasks.remove(task);
        checkAsyncTasks();
    }

    private void checkAsyncTasks(){

        if(asyncTasks.size() == 0){
            // media_downloaded feedback is sent only on this path, i.e. only when a download task
            // ran and gave a picture. It goes out before the banner is posted.
            if (isRichMediaAvailable()) {
                sendMediaDownloadedFeedback(context);
            }
            createNotificationBanner();
        }
    }

    /**
     * The channel must exist before notify on API 26+, otherwise the notification has no channel
     * to post to.
     */
    private void createNotificationBanner() {
        createNotificationChannel(context);
        final Notification notification = createFlareSDKNotification();
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Cancels running download tasks and the flare notification.
     */
    public void cancel(){
        // A notifier that showed nothing (a message not from Flare) has nothing to cancel.
        if (context == null) return;
        cancelDownloadTasks();
        clearFlareSDKNotification(context);
    }

    /**
     * Relies on asyncTasks being non-null; cancel() only gets here once context is set, which
     * happens just before startDownloadTasks creates the list.
     */
    private void cancelDownloadTasks(){

        // cancel all asyncTasks. if none are running, donothing.
        if(asyncTasks.size() > 0) {
            logger.info("PushMessageNotifier.cancel() has been called while an async task is still running. Trying to cancel task");
            for (AsyncTask task : asyncTasks) {
                task.cancel(true);
            }

        }
    }

    /**
     * The builder's channel id matches the one created in createNotificationChannel because both
     * call getNotificationChannelName. setNotificationImage runs after setLargeIcon so a
     * downloaded picture replaces the configured large icon.
     */
    private Notification createFlareSDKNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getNotificationChannelName());

        setNotificationIntent(builder);
        setSmallNotificationIcon(builder);
        setNotificationTitle(builder);
        setNotificationBody(builder);
        setLargeNotificationIcon(builder);
        setNotificationSound(builder);
        setNotificationPriority(builder);
        setNotificationImage(builder);
        setActionButtons(builder);

        builder.setAutoCancel(true);
        return builder.build();
    }

    private void setNotificationIntent(NotificationCompat.Builder builder) {
        builder.setContentIntent(getNotificationPendingIntent(messageData));
    }

    /**
     * Copies every bundle entry as a String extra for PushMessageIntentActivity; an exception on
     * one key skips only that key.
     */
    private PendingIntent getNotificationPendingIntent(Bundle messageData) {
        // a new intent is created per call, since buttons need intents with different extras.
        final Intent intent = new Intent(context, PushMessageIntentActivity.class);

        for (String key : messageData.keySet()) {
            try {
                // if addition fails for whatever reason, just skip the extra data.
                final String value = messageData.getString(key);
                intent.putExtra(key, value);
            } catch (Exception ex) { }
        }

        // a unique action keeps every pending intent a separate instance.
        intent.setAction(UUID.randomUUID().toString());

        // Request code is always 0, so the random action set above is what keeps the body intent
        // and each button intent from matching and overwriting one another.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void setNotificationTitle(NotificationCompat.Builder builder) {
        builder.setContentTitle(messageData.getString("title"));
    }

    private void setNotificationBody(NotificationCompat.Builder builder) {
        // Rich text is used only when a picture was downloaded; e.g. richText "See the new map"
        // with an image shows that text, without the image it falls back to "text".
        final String richText = isRichMediaAvailable() ? messageData.getString(KEY_NOTIFICATION_TEXT) : null;
        final String body = richText != null ? richText : messageData.getString("text");
        builder.setContentText(body);
    }

    private void setSmallNotificationIcon(NotificationCompat.Builder builder) {
        final String iconName = getStringValue(context, KEY_META_DATA_SMALL_ICON);
        // getIdentifier returns 0 when no drawable has the configured name (including an empty
        // name), in which case the app's launcher icon is used.
        int smallNotificationIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        if (smallNotificationIcon == 0) {
            logger.error("No small icon set for PushMessages. Add manifest entry: <meta-data android:name=" + KEY_META_DATA_SMALL_ICON + " android:value=\"smallappicon\" />");
            smallNotificationIcon = context.getApplicationInfo().icon;
        }
        builder.setSmallIcon(smallNotificationIcon);
    }

    private void setLargeNotificationIcon(NotificationCompat.Builder builder) {
        final String imageFilename = getStringValue(context, KEY_META_DATA_LARGE_ICON);

        // With no matching drawable the builder keeps no large icon, unless setNotificationImage
        // sets one later.
        final int resourceId = context.getResources().getIdentifier(imageFilename, "drawable", context.getPackageName());
        if (resourceId == 0) {
            logger.info("No custom large notification icon set for PushMessages. You can add <meta-data android:name=" + KEY_META_DATA_LARGE_ICON + " android:value=\"largeappicon\" />");
            return;
        }

        final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), resourceId);
        builder.setLargeIcon(largeIcon);
    }

    /**
     * A sound named in the message overrides the configured one; the result may be an empty string
     * when neither is set.
     */
    private String getNotificationSoundName(){
        // look for custom sound
        String soundName = messageData.getString(KEY_NOTIFICATION_SOUND);
        if(soundName == null){
            soundName = getStringValue(context, KEY_META_DATA_SOUND);
        }

        return soundName;
    }

    /**
     * The sound name doubles as channel id, so each distinct sound gets its own channel; e.g.
     * sound "chime" uses channel "chime", no sound uses the default id.
     */
    private String getNotificationChannelName(){

        // fallback the default notification channel if there is none
        final String soundName = getNotificationSoundName();
        return soundName == null || soundName.isEmpty() ? NOTIFICATION_CHANNEL_ID : soundName;
    }

    private Uri getNotificationSound() {

        // muted?
        boolean isSoundDisabled = !FlareSDKResourceDataParser.getBoolean(context, KEY_META_DATA_SOUND_ENABLED, true);
        if(isSoundDisabled) {
            logger.info("Sound disabled for PushMessages as defined in your manifest meta data(\""+KEY_META_DATA_SOUND_ENABLED+"\").");
            return null;
        }

        // default sound
        final String soundName = getNotificationSoundName();
        // Looks for a raw resource with the sound name; an empty or unknown name yields 0 and the
        // system default notification sound.
        final int resourceId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        if (resourceId == 0) {
            // default notification
            logger.info("No custom sound set for PushMessages. You can add <meta-data android:name=" + KEY_META_DATA_SOUND + " android:value=\"myNotificationRingtone\" />");
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // custom sound
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceId);
    }

    private void setNotificationSound(NotificationCompat.Builder builder) {

        // If we are running api 26+, ignore calls to this function. This is because the channel
        // needs to be configured and created before the notification manager is called.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            return;
        }

        final Uri sound = getNotificationSound();
        builder.setSound(sound);
    }

    private void setNotificationImage(NotificationCompat.Builder builder) {
        if(richImage != null) {
            builder.setLargeIcon(richImage);
            // bigLargeIcon(null) hides the large icon in the expanded view so the picture is not
            // shown twice.
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(richImage).bigLargeIcon(null));
        }
    }

    private void setChannelSound(NotificationChannel channel){

        // return if this is not at least api 26
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }

        // settings for oreo+
        final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

        // set sound
        channel.setSound(getNotificationSound(), audioAttributes);
    }

    /**
     * Manifest meta-data wins; resources are consulted only when meta-data gives an empty string.
     */
    private String getStringValue(Context context, String key) {
        String string = FlareSDKMetaDataParser.getString(context, key, EMPTY_STRING);
        if(string.isEmpty()){
            string = FlareSDKResourceDataParser.getString(context, key, EMPTY_STRING);
        }

        return string;
    }

    private void setNotificationPriority(NotificationCompat.Builder builder) {
        // Integer.MAX_VALUE marks "not configured" so a real value of 0 (default priority) is not
        // mistaken for missing.
        int priority = FlareSDKMetaDataParser.getInteger(context, KEY_META_DATA_PRIORITY, Integer.MAX_VALUE);
        if(priority == Integer.MAX_VALUE){

            // from values/...xml
            priority = FlareSDKResourceDataParser.getInteger(context, KEY_META_DATA_PRIORITY, Integer.MAX_VALUE);
        }

        // default to high
        if(priority == Integer.MAX_VALUE){
            priority = Notification.PRIORITY_HIGH;
        }

        builder.setPriority(priority);
    }

    private void setActionButtons(NotificationCompat.Builder builder) {
        // are there any buttons?
        final String buttonCountString = messageData.getString("buttonCount");
        if (buttonCountString == null) {
            return;
        }
        // A non-numeric buttonCount throws NumberFormatException here, and a count of 0 or less
        // adds no buttons.
        final int buttonCount = Integer.parseInt(buttonCountString);

        // for all buttons
        for (int i = 1; i <= buttonCount; i++) {

            // create button information
            final String buttonTitle = messageData.getString("button" + i + "Title");
            final String buttonOpenUrl = messageData.getString("button" + i + "OpenUrl");
            // Each button works on its own copy of the bundle so its buttonId and openUrl extras
            // do not leak into the body intent or other buttons.
            final Bundle buttonMessageData = new Bundle(messageData);

            // add button specific extra data.
            buttonMessageData.putString("buttonId", String.valueOf(i));
            buttonMessageData.putString("openUrl", buttonOpenUrl);

            // add action
            // note: must be called before this.notify(channelId, notification) in order to work
            builder.addAction(
                    0,
                    buttonTitle,
                    getNotificationPendingIntent(buttonMessageData)
            );
        }
    }

    private void setNotificationChannelImportance(NotificationChannel channel) {

        // return if pre api 26
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }

        // Importance is read from resources only, not manifest meta-data, defaulting to
        // IMPORTANCE_DEFAULT, and replaces the IMPORTANCE_HIGH passed to the constructor.
        final int importance = FlareSDKResourceDataParser.getInteger(context, KEY_META_DATA_CHANNEL_IMPORTANCE, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setImportance(importance);
    }

    private void createNotificationChannel(Context context) {

        // notification channels are required from oreo onwards.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            return;
        }

        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null){
            return ;
        }

        // Created on every banner; for an id that already exists, the platform keeps the
        // user-visible settings such as sound and importance from the channel's first creation.
        final NotificationChannel notificationChannel = new NotificationChannel(getNotificationChannelName(), "default", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("default");
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.WHITE);
        notificationChannel.enableVibration(true);

        // read default from metadata - this might change for how the notification pops up.
        setNotificationChannelImportance(notificationChannel);
        setChannelSound(notificationChannel);

        // create
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Builds its own config and API client from the application rather than using the plugin
     * instance, and sends nothing when no config is available.
     */
    private void sendMediaDownloadedFeedback(Context context) {

        // self initialize message api client
        final PushMessageConfig pushMessageConfig = PushConfigProvider.getPushMessageConfig((Application)context.getApplicationContext());
        if (pushMessageConfig == null) {
            return;
        }
        final String deliveryId = this.messageData.getString("deliveryId");
        final MessageApiClient.PushNotificationFeedback feedback = new MessageApiClient.PushNotificationFeedback("media_downloaded");
        final MessageApiClient messageApiClient = new MessageApiClient(pushMessageConfig.getGameId(), pushMessageConfig.isStagingEnvironment());

        // send feedback
        messageApiClient.sendPushFeedback(
                deliveryId,
                feedback,
                new HttpPostCallback<Void>() { // log responses.

                    @Override
                    public void onResponse(int status, Void object) {
                        Logger.info(PushMessagePlugin.LOG_TAG, String.format("Feedback response: %s", status));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Logger.info(PushMessagePlugin.LOG_TAG, String.format("Feedback error: %s", error));
                    }
                }
        );
    }
}
