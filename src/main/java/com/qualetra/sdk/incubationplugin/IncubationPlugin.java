/*
 * Connects the SDK to the gateway: authenticates the game user, sends tracked events and user
 * attributes, and validates purchase receipts. initialize reads the gateway URL, game id and delay
 * settings. setGameUserId then logs in with cached credentials or registers, and a successful
 * response passes the platform user to the consumer and stores a session id that event tracking
 * requires. setPlatformUser marks authentication done, starts the attribute and keep-alive jobs
 * and flushes receipts cached while unauthenticated. Delayed jobs are Handler messages keyed by
 * the TaskType ordinal, and pause and resume track a suspend time to decide when a fresh login is
 * needed.
 */
package com.qualetra.sdk.incubationplugin;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.qualetra.sdk.FlareSDKMetaDataParser;
import com.qualetra.sdk.FlareSDKPlugin;
import com.qualetra.sdk.IFlareSDKEventPlugin;
import com.qualetra.sdk.IFlareSDKPlatformUserConsumer;
import com.qualetra.sdk.IFlareSDKPlatformUserIdProviderPlugin;
import com.qualetra.sdk.IFlareSDKReceiptValidationPlugin;
import com.qualetra.sdk.IFlareSDKUserAttributesProvider;
import com.qualetra.sdk.restclient.HttpPostCallback;
import com.qualetra.sdk.util.Logger;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncubationPlugin extends FlareSDKPlugin
    implements IFlareSDKPlatformUserIdProviderPlugin, IFlareSDKReceiptValidationPlugin,
    IFlareSDKEventPlugin, Handler.Callback {

  private static final String LOG_TAG = "IncubationPlugin";

  /**
   * Optional configuration keys; their values are Numbers in seconds, read by
   * getFromConfigOrDefault.
   */
  private static final String RETRY_AUTHENTICATION_DELAY_SECONDS_KEY =
      "retryAuthenticationDelaySeconds";
  private static final String USER_ATTRIBUTE_UPDATE_DELAY_SECONDS_KEY =
      "userAttributeUpdateDelaySeconds";
  private static final String KEEP_ALIVE_UPDATE_DELAY_SECONDS_KEY =
      "keepAliveUpdateDelaySeconds";
  /**
   * Storage key for the list of receipts that wait until platform authentication finishes.
   */
  private static final String CACHED_RECEIPTS = "cachedReceipts";
  /**
   * A pause longer than 60 000 ms makes the next foreground resume log in again to obtain a new
   * session.
   */
  private static final long SESSION_THRESHOLD_MS = 60 * 1000;
  private static final String GAME_USER_ID_PROPERTY_NAME = "gameUserId";

  /**
   * Must be set before any login or register response arrives, because both callbacks call it
   * without a null check.
   */
  private IFlareSDKPlatformUserConsumer platformUserIdConsumer;
  /**
   * Stays null unless initialize succeeds; every gateway call goes through it.
   */
  private IncubationGatewayClient client;

  private String appVersion;
  private String currentPlatformUserId;
  /**
   * Taken from the last login or register response; trackEvent drops events while it is null.
   */
  private String currentSessionId;
  private String currentGameUserId;
  /**
   * Defaults in seconds, overridden in initialize when the configuration has the matching key.
   */
  private long retryAuthenticationDelaySeconds = 10;
  private long userAttributeUpdateDelaySeconds = 10;
  private long keepAliveEventUpdateDelaySeconds = 60;

  /**
   * Set only in setPlatformUser and cleared on a new-session resume; gates receipt sending and
   * both recurring jobs.
   */
  private boolean platformAuthenticationDone = false;
  /**
   * True while a login or register request is in flight, so repeated setGameUserId calls are
   * ignored until a callback clears it.
   */
  private boolean isPlatformAuthenticating = false;

  /**
   * Long.MAX_VALUE before the first pause makes now minus lastSuspend negative, so isNewSession is
   * false until the app has been paused once.
   */
  private long lastSuspend = Long.MAX_VALUE;

  /**
   * Pending attribute changes keyed by name; a later value for the same name replaces the earlier
   * one, and the map is cleared when a batch is sent.
   */
  private Map<String, Object> userAttributeUpdates = new HashMap<>();

  private Handler updateRequestHandler;

  public IncubationPlugin(Application application) {
    super(application);
    // Handler(Callback) binds to the current thread's Looper, so the plugin must be built on a
    // thread that has one; its messages come back to handleMessage.
    updateRequestHandler = new Handler(this);
  }

  /**
   * Returns false and leaves client null when incubation mode is off or gameId, gateway URL or app
   * version is missing or empty.
   */
  @Override public boolean initialize(Map<String, Object> configuration,
                                      boolean isStagingEnvironment) {
    if (!isIncubationModeEnabled()) {
      Logger.warn(LOG_TAG,
          "incubation mode switched off, but config entry is still present.");
      return false;
    }
    // Both values are cast to String, so a non-string entry throws ClassCastException here.
    String gameId = (String) configuration.get("gameId");
    String incubationGatewayUrl = (String) configuration.get("incubationGatewayUrl");
    try {
      // On NameNotFoundException appVersion stays null, and the later check then makes initialize
      // return false.
      appVersion = application.getApplicationContext()
              .getPackageManager()
              .getPackageInfo(application.getApplicationContext().getPackageName(), 0)
              .versionName;
    } catch (PackageManager.NameNotFoundException e) {
      Logger.warn(LOG_TAG, "cannot determine appVersion from application context");
    }
    if (gameId == null || "".equals(gameId)) {
      Logger.warn(LOG_TAG, "config param \"gameId\" missing or invalid");
      return false;
    }
    if (incubationGatewayUrl == null || "".equals(incubationGatewayUrl)) {
      Logger.warn(LOG_TAG, "config param \"incubationGatewayUrl\" missing or invalid");
      return false;
    }
    if (appVersion == null || "".equals(appVersion)) {
      Logger.warn(LOG_TAG, "config param \"appVersion\" could not be determined");
      return false;
    }

    // Each delay comes from a Number, e.g. a configured 5.9 becomes 5 through longValue.
    retryAuthenticationDelaySeconds = getFromConfigOrDefault(configuration,
        RETRY_AUTHENTICATION_DELAY_SECONDS_KEY, retryAuthenticationDelaySeconds);

    userAttributeUpdateDelaySeconds = getFromConfigOrDefault(configuration,
        USER_ATTRIBUTE_UPDATE_DELAY_SECONDS_KEY, userAttributeUpdateDelaySeconds);

    keepAliveEventUpdateDelaySeconds = getFromConfigOrDefault(configuration,
        KEEP_ALIVE_UPDATE_DELAY_SECONDS_KEY, keepAliveEventUpdateDelaySeconds);


    client = new IncubationGatewayClient(incubationGatewayUrl, gameId);
    return true;
  }

  /**
   * Starts authentication for a game user: login when credentials are cached under this id,
   * otherwise registration; every failure that is not a 4xx schedules a retry.
   */
  @Override public void setGameUserId(String gameUserId) {
    if (gameUserId == null || "".equals(gameUserId)) {
      throw new IllegalArgumentException("gameUserId cannot be null or empty");
    }

    // An id passed while a request is in flight is dropped, not queued; currentGameUserId keeps
    // its earlier value.
    if (isPlatformAuthenticating) {
      infoLog("don't authenticate again, authentication is ongoing...");
      return;
    }

    currentGameUserId = gameUserId;
    infoLog("setGameUserId " + currentGameUserId);

    // Any pending retry is cancelled because an attempt starts now; a failure schedules a new one.
    stopTask(TaskType.AUTHENTICATION_RETRY);

    // Credentials are cached per game user id by a successful registration, so a user registers
    // once and logs in afterwards.
    final UserCredentials userCredentials =
        storage.getCacheObjectForKey(currentGameUserId, UserCredentials.class);
    if (userCredentials != null) {
      infoLog("Found credentials, logging in...");
      isPlatformAuthenticating = true;
      client.login(userCredentials.getUser(), appVersion, new HttpPostCallback<UserCredentials>() {
        @Override public void onResponse(int status, UserCredentials receivedCredentials) {
          infoLog("login response: " + receivedCredentials);
          isPlatformAuthenticating = false;

          if (receivedCredentials == null) {
            // Integer division groups status codes, e.g. 401 / 100 == 4 gives up with no retry,
            // while 503 / 100 == 5 schedules a retry.
            if (status / 100 == 4) {
              Logger.error(LOG_TAG,
                  "HTTP client error " + status + ", aborting platform login!");
              return;
            }
            Logger.warn(LOG_TAG, "didn't receive credentials, scheduling retry.");
            scheduleRetryAuthentication();
            return;
          }
          UserCredentials.User user = receivedCredentials.getUser();
          // Login does not rewrite the cache; only the session id and the platform user are taken
          // from the response.
          currentSessionId = receivedCredentials.getSessionId();
          platformUserIdConsumer.setPlatformUser(user.getPlatformUserId(), user.getPassword());
        }

        @Override public void onFailure(Throwable error) {
          Logger.warn(LOG_TAG, "Something wrong when trying to login", error);
          isPlatformAuthenticating = false;

          scheduleRetryAuthentication();
        }
      });
      return;
    }

    infoLog("Couldn't find credentials, registering...");
    isPlatformAuthenticating = true;
    client.register(appVersion, new HttpPostCallback<UserCredentials>() {
      @Override public void onResponse(int status, UserCredentials receivedCredentials) {
        infoLog("register response: " + receivedCredentials);
        isPlatformAuthenticating = false;

        if (receivedCredentials == null) {
          if (status / 100 == 4) {
            Logger.error(LOG_TAG,
                "HTTP client error " + status + ", aborting platform registration!");
            return;
          }
          Logger.warn(LOG_TAG, "didn't receive credentials, scheduling retry.");
          scheduleRetryAuthentication();
          return;
        }
        infoLog("PlatformUserId "+receivedCredentials.getUser().getPlatformUserId());
        // Caching the response here is what sends the next setGameUserId for this id down the
        // login path.
        storage.setCacheObjectForKey(gameUserId, receivedCredentials);
        currentSessionId = receivedCredentials.getSessionId();
        platformUserIdConsumer.setPlatformUser(receivedCredentials.getUser().getPlatformUserId(),
            receivedCredentials.getUser().getPassword());
      }

      @Override public void onFailure(Throwable error) {
        Logger.warn(LOG_TAG, "Something wrong when trying to register", error);
        isPlatformAuthenticating = false;
        scheduleRetryAuthentication();
      }
    });
  }

  /**
   * Sends one event as a one-element batch; the payload may be null, as the keep-alive job passes.
   * Failures are only logged, and the event is not resent.
   */
  @Override public void trackEvent(String name, Map<String, Object> payload) {
    if (currentSessionId == null) {
      Logger.warn(LOG_TAG, "cannot track event " + name + ", no sessionId available");
      return;
    }

    Map<String, Object> header = new HashMap<>();
    // The header carries only the event name; the payload travels separately.
    header.put("eventName", name);

    TrackingEvent trackingEvent = new TrackingEvent("EVENT", currentSessionId, appVersion, header, payload);

    List<TrackingEvent> events = new ArrayList<>();
    events.add(trackingEvent);

    client.sendEvents(events, new HttpPostCallback<Void>() {
      @Override public void onResponse(int status, Void response) {
        infoLog("trackEvent onResponse, status: "+status);
      }

      @Override public void onFailure(Throwable error) {
        Logger.warn(LOG_TAG, "trackEvent failure:", error);
      }
    });
  }

  /**
   * Before authentication the receipt is appended to the stored list, and setPlatformUser later
   * replays it; afterwards it is sent at once and the outcome is only logged.
   */
  @Override public void validateReceipt(String isoCurrencyCode, String receipt, String signature) {
    infoLog("validateReceipt");
    if (!platformAuthenticationDone) {
      // The anonymous TypeToken subclass keeps the List<CachedReceipt> element type, which Gson
      // needs to restore the list.
      TypeToken<List<CachedReceipt>> typeToken = new TypeToken<List<CachedReceipt>>() {};
      List<CachedReceipt> cachedReceipts =
          storage.getCacheObjectForKey(CACHED_RECEIPTS, typeToken.getType());
      if (cachedReceipts == null) {
        cachedReceipts = new ArrayList<>();
      }
      cachedReceipts.add(new CachedReceipt(isoCurrencyCode, receipt, signature));
      storage.setCacheObjectForKey(CACHED_RECEIPTS, cachedReceipts);
      Logger.warn(LOG_TAG,
          "platform authentication not finished, storing receipts for later processing");
      return;
    }
    client.validateReceipt(currentPlatformUserId, currentGameUserId, isoCurrencyCode, receipt, signature, new HttpPostCallback<Void>() {
      @Override public void onResponse(int status, Void response) {
        infoLog("receipt validation success! status: " + status);
      }

      @Override public void onFailure(Throwable error) {
        infoLog("receipt validation error " + error);
      }
    });
  }

  /**
   * Returns the value as a long when the key is present; a non-Number value throws
   * ClassCastException.
   */
  private long getFromConfigOrDefault(Map<String, Object> configuration, String key,
                                      long defaultValue) {
    Object configValue = configuration.get(key);
    if (configValue == null) {
      return defaultValue;
    }
    return ((Number) configValue).longValue();
  }

  @Override public void setPlatformUserConsumer(IFlareSDKPlatformUserConsumer consumer) {
    this.platformUserIdConsumer = consumer;
  }

  /**
   * Attribute changes from the provider reach this plugin through userAttributesListener.
   */
  @Override public void setUserAttributesProvider(IFlareSDKUserAttributesProvider provider) {
    provider.setListener(userAttributesListener);
  }

  /**
   * The password argument is not used here; only the platform user id is kept.
   */
  @Override public void setPlatformUser(String platformUserId, String password) {
    currentPlatformUserId = platformUserId;
    // Set before validatePendingReceipts runs, so each replayed receipt is sent rather than cached
    // again.
    platformAuthenticationDone = true;

    if (currentGameUserId != null && !"".equals(currentGameUserId)) {
      // The game user id is queued as an attribute so that the first attribute batch links the two
      // ids.
      userAttributeUpdates.put(GAME_USER_ID_PROPERTY_NAME, currentGameUserId);
    }

    scheduleUserAttributeUpdateJob();
    scheduleKeepAliveUpdateJob();

    validatePendingReceipts();
  }

  /**
   * Chooses one of three paths: retry an unfinished authentication, log in again after a long
   * pause, or restart the keep-alive job that the pause stopped.
   */
  @Override public void onActivityResumed(Activity activity) {
    super.onActivityResumed(activity);
    if (!isApplicationInForeground()){
      infoLog("don't resume, app is not in foreground");
      return;
    }


    if (!platformAuthenticationDone && currentGameUserId != null
        && !"".equals(currentGameUserId)) {
      infoLog("retrying authentication");
      setGameUserId(currentGameUserId);
    } else if (currentGameUserId != null && !"".equals(currentGameUserId) && isNewSession()) {
      infoLog("Resume app, login again to create new session");
      // Clearing the flag makes the jobs and new receipts wait until setPlatformUser runs again.
      platformAuthenticationDone = false;
      setGameUserId(currentGameUserId);
    } else {
      scheduleKeepAliveUpdateJob();
    }

  }

  @Override public void onActivityPaused(Activity activity) {
    super.onActivityPaused(activity);

    // Records when the app left the foreground, for isNewSession on the next resume.
    lastSuspend = System.currentTimeMillis();
    // Stops user_activity events while the app is in the background; resume restarts them.
    stopTask(TaskType.KEEP_ALIVE_UPDATE);
  }

  private boolean isNewSession() {
    return (System.currentTimeMillis() - lastSuspend) > SESSION_THRESHOLD_MS;
  }

  /**
   * Runs setGameUserId again after retryAuthenticationDelaySeconds unless authentication has
   * finished by then.
   */
  private void scheduleRetryAuthentication() {

    infoLog("scheduling authentication retry");
    // scheduleTaskWithDelay skips a task type that is already queued, so the old message is
    // removed first to restart the full delay.
    stopTask(TaskType.AUTHENTICATION_RETRY);
    scheduleTaskWithDelay(TaskType.AUTHENTICATION_RETRY, new Runnable() {
      @Override public void run() {
        infoLog("run retryAuthenticationIfNecessary");
        // Authentication may have finished between scheduling and running, and then no retry is
        // needed.
        if (platformAuthenticationDone) {
          stopTask(TaskType.AUTHENTICATION_RETRY);
          return;
        }
        infoLog("authentication retrying...");
        setGameUserId(currentGameUserId);
      }
    }, retryAuthenticationDelaySeconds);
  }

  /**
   * Restarts the delay on each call, so rapid changes are batched, e.g. with 10 s, changes at 0 s
   * and 4 s are sent together at 14 s.
   */
  private void scheduleUserAttributeUpdateJob() {
    infoLog("scheduling updateUserAttributes");
    stopTask(TaskType.USER_ATTRIBUTE_UPDATE);
    scheduleTaskWithDelay(TaskType.USER_ATTRIBUTE_UPDATE, new Runnable() {
      @Override public void run() {
        infoLog("running scheduled userAttributesUpdate");

        // Before authentication it returns without sending or rescheduling; the queued changes
        // stay until setPlatformUser schedules the job again.
        if (!platformAuthenticationDone) {
          return;
        }

        if (userAttributeUpdates.isEmpty()) {
          return;
        }
        infoLog("Sending user attributes");
        infoLog(userAttributeUpdates.toString());
        List<IncubationGatewayClient.UserAttributeUpdate> userAttributes = new ArrayList<>();
        for (Map.Entry<String, Object> attributeEntry : userAttributeUpdates.entrySet()) {
          userAttributes.add(new IncubationGatewayClient.UserAttributeUpdate(attributeEntry.getKey(), attributeEntry.getValue()));
        }
        // The map is cleared before the request, and a failed send is only logged, so those
        // changes are not sent again.
        userAttributeUpdates.clear();

        client.sendUserAttributes(currentPlatformUserId, userAttributes, new HttpPostCallback<Void>() {
          @Override public void onResponse(int status, Void response) {
            infoLog("finished userAttributesUpdate with status " + status);
          }

          @Override public void onFailure(Throwable error) {
            infoLog("failure when userAttributesUpdate: " + error);
          }
        });
      }
    }, userAttributeUpdateDelaySeconds);
  }

  /**
   * Sends a user_activity event every keepAliveEventUpdateDelaySeconds while authenticated, by
   * rescheduling itself after each run.
   */
  private void scheduleKeepAliveUpdateJob() {
    infoLog("scheduling user_activity event");
    stopTask(TaskType.KEEP_ALIVE_UPDATE);
    scheduleTaskWithDelay(TaskType.KEEP_ALIVE_UPDATE, new Runnable() {
      @Override public void run() {
        infoLog("running scheduled user_activity event");
        if (!platformAuthenticationDone) {
          return;
        }
        infoLog("Sending user_activity");
        trackEvent("user_activity", null);
        // The message being handled has already left the queue, so this call is not blocked by the
        // hasMessages check.
        scheduleKeepAliveUpdateJob();
      }
    }, keepAliveEventUpdateDelaySeconds);
  }

  /**
   * The message code is the task type's ordinal and the delay is converted from seconds to
   * milliseconds; when that type is already queued, the new runnable is discarded and the old
   * delay kept.
   */
  private void scheduleTaskWithDelay(TaskType taskType, Runnable runnable, long delay) {
    if (!updateRequestHandler.hasMessages(taskType.ordinal())) {
      infoLog("scheduleTaskWithDelay: "+taskType.name());
      Message message = updateRequestHandler.obtainMessage(taskType.ordinal(), runnable);
      updateRequestHandler.sendMessageDelayed(message, delay * 1000);
    }
  }

  /**
   * msg.what is mapped back through TaskType.values() for logging before the runnable runs;
   * returning true marks the message as handled.
   */
  @Override public boolean handleMessage(Message msg) {
    if (msg.obj != null && msg.obj instanceof Runnable) {
      infoLog("Running task: "+TaskType.values()[msg.what].name());
      Runnable runnable = (Runnable) msg.obj;
      runnable.run();
    }
    return true;
  }

  /**
   * Removes every queued message with this task type's code.
   */
  private void stopTask(TaskType taskType) {
    if (updateRequestHandler.hasMessages(taskType.ordinal())) {
      infoLog("stopTask: "+taskType.name());
      updateRequestHandler.removeMessages(taskType.ordinal());
    }
  }

  /**
   * Replays receipts stored before authentication, then stores an empty list so none are sent
   * twice.
   */
  private void validatePendingReceipts() {
    infoLog("Validating pending receipts");
    TypeToken<List<CachedReceipt>> typeToken = new TypeToken<List<CachedReceipt>>() {};
    List<CachedReceipt> cachedReceipts =
        storage.getCacheObjectForKey(CACHED_RECEIPTS, typeToken.getType());
    if (cachedReceipts != null) {
      for (CachedReceipt cachedReceipt : cachedReceipts) {
        validateReceipt(cachedReceipt.getIsoCurrencyCode(), cachedReceipt.getReceipt(),
            cachedReceipt.getSignature());
      }
    }
    storage.setCacheObjectForKey(CACHED_RECEIPTS, new ArrayList<CachedReceipt>());
  }

  private void infoLog(String message) {
    Logger.info(LOG_TAG, message);
  }

  private final IFlareSDKUserAttributesProvider.UserAttributesListener userAttributesListener =
      new IFlareSDKUserAttributesProvider.UserAttributesListener() {
    // New values are merged into the pending map and the send is pushed back by the full delay.
    @Override public void callback(Map<String, Object> userAttributes) {
      userAttributeUpdates.putAll(userAttributes);
      scheduleUserAttributeUpdateJob();
    }
  };

  /**
   * The ordinals serve as Handler message codes, one code per kind of delayed job.
   */
  private enum TaskType {
    AUTHENTICATION_RETRY,
    USER_ATTRIBUTE_UPDATE,
    KEEP_ALIVE_UPDATE;
  }

  /**
   * Reads the boolean "FlareSDKIncubationMode" through FlareSDKMetaDataParser; a
   * NameNotFoundException leaves the result false.
   */
  public boolean isIncubationModeEnabled() {
    boolean isIncubationModeEnabled = false;
    try {
      isIncubationModeEnabled = FlareSDKMetaDataParser.getBoolean(application,
          "FlareSDKIncubationMode");
    } catch (PackageManager.NameNotFoundException e) {
      // do nothing
    }
    return isIncubationModeEnabled;
  }
}
