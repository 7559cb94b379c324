/*
 * Holds the gateway's authentication result: a platform user with its password, a session id and a
 * country value, convertible to and from JSON with Gson. The plugin caches it per game user id,
 * reuses its user for later logins and takes the session id for event tracking.
 */
package com.qualetra.sdk.incubationplugin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class UserCredentials {

  /**
   * One Gson instance with default settings, shared by toJson and fromJson.
   */
  private static final Gson GSON = new GsonBuilder().create();

  private User user;
  private String sessionId;
  private String countryFromIp;

  public UserCredentials(User user, String sessionId, String countryFromIp) {
    this.user = user;
    this.sessionId = sessionId;
    this.countryFromIp = countryFromIp;
  }

  public User getUser() {
    return user;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getCountryFromIp() {
    return countryFromIp;
  }

  public String toJson() {
    return GSON.toJson(this);
  }

  public static UserCredentials fromJson(String json) {
    return GSON.fromJson(json, UserCredentials.class);
  }

  /**
   * The id and password pair issued at registration and sent back with each login.
   */
  public static class User {
    private String platformUserId;
    private String password;

    public User(String platformUserId, String password) {
      this.platformUserId = platformUserId;
      this.password = password;
    }

    public String getPlatformUserId() {
      return platformUserId;
    }

    public String getPassword() {
      return password;
    }

  }
}
