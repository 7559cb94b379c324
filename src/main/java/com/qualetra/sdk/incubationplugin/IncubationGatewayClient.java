/*
 * Sends requests to a gateway service, each posted asynchronously by its own HttpPostAsyncTask.
 * Each public method wraps its arguments in one of the nested request types and appends a fixed
 * path to a prefix built from the base URL and game id. It then hands the expected response class
 * (UserCredentials or Void) and the caller's callback to the task. The client keeps no state
 * beyond that prefix, so its calls are independent of each other.
 */
package com.qualetra.sdk.incubationplugin;

import com.qualetra.sdk.restclient.HttpPostAsyncTask;
import com.qualetra.sdk.restclient.HttpPostCallback;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.List;

public class IncubationGatewayClient {
  private String baseUrlWithGameId = "";

  public IncubationGatewayClient(String baseUrl, String gameId) {
    // Builds the prefix shared by every endpoint, e.g. base "base" and gameId "g" give "base/g",
    // and register then posts to "base/g/register"; nothing is trimmed or encoded.
    this.baseUrlWithGameId = String.format("%s/%s", baseUrl, gameId);
  }

  public void register(String appVersion, HttpPostCallback<UserCredentials> httpPostCallback) {
    RegisterRequest registerRequest = new RegisterRequest(appVersion);

    // The response is read as UserCredentials, which the plugin uses to get the platform user and
    // session id.
    new HttpPostAsyncTask<>(registerRequest, httpPostCallback, UserCredentials.class)
        .execute(String.format("%s/register", baseUrlWithGameId));
  }

  public void login(
      UserCredentials.User user,
      String appVersion,
      HttpPostCallback<UserCredentials> httpPostCallback) {
    // Login reuses the platform user id and password from earlier registration; the user must be
    // non-null because the request constructor reads both fields.
    LoginRequest loginRequest = new LoginRequest(user, appVersion);
    new HttpPostAsyncTask<>(loginRequest, httpPostCallback, UserCredentials.class)
        .execute(String.format("%s/login", baseUrlWithGameId));
  }

  public void sendEvents(
      List<TrackingEvent> events, HttpPostCallback<Void> httpPostCallback) {
    EventsRequest eventsRequest = new EventsRequest();
    // The events are copied into an EventsRequest, which is itself an ArrayList, so the posted
    // object is the list of events rather than a wrapper holding it.
    eventsRequest.addAll(events);
    new HttpPostAsyncTask<>(eventsRequest, httpPostCallback, Void.class)
        .execute(String.format("%s/events", baseUrlWithGameId));
  }

  public void sendUserAttributes(String platformUserId, List<UserAttributeUpdate> userAttributes, HttpPostCallback<Void> httpPostCallback) {
    UserAttributesRequest userAttributesRequest = new UserAttributesRequest();
    userAttributesRequest.addAll(userAttributes);
    new HttpPostAsyncTask<>(userAttributesRequest, httpPostCallback, Void.class)
        .execute(String.format("%s/users/%s/attributes", baseUrlWithGameId, platformUserId));

  }

  public void validateReceipt(String platformUserId, String gameUserId, String isoCurrencyCode, String receipt, String signature, HttpPostCallback<Void> httpPostCallback) {
    // This method never supplies an event payload; the request's eventPayload is always null here.
    ReceiptValidationRequest receiptValidationRequest = new ReceiptValidationRequest(platformUserId, gameUserId, isoCurrencyCode, receipt, signature, null);
    new HttpPostAsyncTask<>(receiptValidationRequest, httpPostCallback, Void.class)
        .execute(String.format("%s/receipts/validate", baseUrlWithGameId));
  }

  /**
   * Request body for registration; it carries only the app version.
   */
  public static class RegisterRequest {
    private String appVersion;
    public RegisterRequest(String appVersion) {
      this.appVersion = appVersion;
    }
  }

  /**
   * Request body for login, flattening the nested user into top-level id and password fields.
   */
  public static class LoginRequest {
    private String platformUserId;
    private String password;
    private String appVersion;

    public LoginRequest(UserCredentials.User user, String appVersion) {
      platformUserId = user.getPlatformUserId();
      password = user.getPassword();
      this.appVersion = appVersion;
    }
  }

  public static class EventsRequest extends ArrayList<TrackingEvent> {}

  /**
   * One attribute change as a name and value pair; the value may be any object the plugin
   * collected.
   */
  public static class UserAttributeUpdate {
    private String attribute;
    private Object value;

    public UserAttributeUpdate(String attribute, Object value) {
      this.attribute = attribute;
      this.value = value;
    }
  }
  public static class UserAttributesRequest extends ArrayList<UserAttributeUpdate> {}

  /**
   * Request body for receipt validation, combining the user ids with the store receipt and its
   * signature.
   */
  public static class ReceiptValidationRequest {
    /**
     * Every receipt request carries this fixed store id; no constructor argument changes it.
     */
    private String storeId = "gplay";
    private String platformUserId;
    private String gameUserId;
    private String isoCurrencyCode;
    private String receipt;
    private String signature;
    private Dictionary<String, Object> eventPayload;

    public ReceiptValidationRequest(String platformUserId, String gameUserId, String isoCurrencyCode, String receipt, String signature, Dictionary<String, Object> eventPayload) {
      this.platformUserId = platformUserId;
      this.gameUserId = gameUserId;
      this.isoCurrencyCode = isoCurrencyCode;
      this.receipt = receipt;
      this.signature = signature;
      this.eventPayload = eventPayload;
    }
  }
}
