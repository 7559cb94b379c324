package com.qualetra.sdk.pushmessageplugin;

import java.util.Map;

/**
 * Feedback comes in three kinds: delivered, media downloaded and selected. Each kind has a form
 * taking a deliveryId and a form taking the notification's data map. Selected feedback can also
 * carry the id of the tapped action button. The two consume methods hand out the data of a clicked
 * push message and return null once it has been consumed or when the app was not opened from a
 * push.
 */
public interface IPushMessagePlugin {
    /**
     * Whether push messaging is enabled. True if all following conditions are met:
     *  - Google Play Services are available on this device (if not, or if the app is downgraded, this will return false!)
     *  - ContainsPushMessages is set to "true" in the config
     * @return Whether push messaging is enabled.
     */
    boolean isPushMessagingEnabled();

    /**
     * Send the push feedback "delivered" that the user about received a push notification.
     * This shall be called once after the push message was received.
     * This method is called automatically if a Push Notification with containing FlareSDK data
     * is received.
     * @param deliveryId the id of the message that was retrieved.
     */
    void sendDeliveredFeedback(String deliveryId);

    /**
     * Send the push feedback "media downloaded" that of a push notification media is also downloaded.
     * Needs to be triggered by the user afterwards.
     * This method is called automatically if a Push Notification with containing FlareSDK data
     * is received.
     * @param deliveryId the id of the message
     */
    void sendMediaDownloadedFeedback(String deliveryId);

    /**
     * Send the push feedback "selected" when the user opens the application via tapping a notification.
     * This shall be called once if a user tapped on the notification to load your application.
     * (typically only once per push message)
     * This method is called automatically if a Push Notification with containing FlareSDK data
     * is received.
     * @param deliveryId the id of the message
     */
    void sendSelectedFeedback(String deliveryId);

    /**
     * Same as sendSelectedFeedback(String), but also sends the id of the button that was tapped.
     * This is only needed if you have buttons in your push message that on tap should send
     * extra feedback, i.e. if two different texts can be tapped and one leads to a purchase
     * screen while the other leads to the games main menu you may set different ActionButton ids
     * @param deliveryId the id of the message
     * @param actionButtonId the id of the button option from the push notification
     */
    void sendSelectedFeedback(String deliveryId, String actionButtonId);

    /**
     * Send the push feedback "delivered" that the user about received a push notification.
     * This shall be called once after the push message was received.
     * This method is called automatically if a Push Notification with containing FlareSDK data
     * is received.
     * @param data the map containing your data from the notification
     */
    void sendDeliveredFeedback(Map<String, String> data);

    /**
     * Send the push feedback "media downloaded" that of a push notification media is also downloaded.
     * Needs to be triggered by the user afterwards.
     * This method is called automatically if a Push Notification with containing FlareSDK data
     * is received.
     * @param data the map containing your data from the notification
     */
    void sendMediaDownloadedFeedback(Map<String, String> data);

    /**
     * Send the push feedback "selected" when the user opens the application via tapping a notification.
     * This shall be called once if a user tapped on the notification to load your application.
     * (typically only once per push message)
     * This method is called automatically if a Push Notification with containing FlareSDK data
     * is received.
     * @param data the map containing your data from the notification
     */
    void sendSelectedFeedback(Map<String, String> data);

    /**
     * Same as sendSelectedFeedback(Map<String, String>), but also sends the id of the button that was tapped.
     * This is only needed if you have buttons in your push message that on tap should send
     * extra feedback, i.e. if two different texts can be tapped and one leads to a purchase
     * screen while the other leads to the games main menu you may set different ActionButton ids
     * This method is called automatically if a Push Notification with containing FlareSDK data
     * is received.
     * @param data the map containing your data from the notification
     * @param actionButtonId the id of the button option from the push notification
     */
    void sendSelectedFeedback(Map<String, String> data, String actionButtonId);

    /**
     * Get the push message data sent with the push message as object.
     * If the application was not started by tapping a push message, or if all the push message
     * data has already been consumed, this method will return null.
     * Calling triggers "selected" feedback and downloading of media (if enabled)
     * @return push message data
     */
    PushMessageData consumeClickedPushMessageData();

    /**
     * Get the push message data sent with the push message as a json string.
     * If the application was not started by tapping a push message, or if all the push message
     * data has already been consumed, this method will return null.
     * Calling triggers "selected" feedback and downloading of media (if enabled)
     * @return push message data
     */
    String consumeClickedPushMessageDataAsJson();


    /**
     * IF you support changing DeviceIds on the fly or similar you heavily want to call this method.
     * It notifies our Message API about the new deviceId
     * @param deviceId the new device id
     */
    void setDeviceId(String deviceId);

    /**
     * This method is used internally
     * You normaly don't need to call it on your own
     *
     * @param token the push messages token
     */
    void setPushMessagesToken(String token);
}
