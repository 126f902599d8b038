/*
 * Holds static chat configuration shared across the library: a tag string, the server URL, the
 * selected language and the keys for intent extras. The server URL is stored with a trailing
 * slash, and the language accepts only "es" or "en".
 */
package com.daldario.chat.utils;

/**
 * General constants for the chat library.
 *
 */
public class Constants {

  public static final String TAG = "DaldarioChat";
  /**
   * Null until setServerUrl is called.
   */
  private static String SERVER_URL;
  /**
   * Starts as "es" and changes only through setPluginLanguage.
   */
  private static String LANGUAGE_SELECTED = "es";
  private static final String DEFAULT_LANG = "es";

  /**
   * Keys for values passed as extras, such as the user's identity, auth token, server URL and
   * language.
   */
  public static final String EXTRA_USER_NICKNAME = "extra.user.nickname";
  public static final String EXTRA_USER_NAME = "extra.user.name";
  public static final String EXTRA_USER_LASTNAME = "extra.user.lastname";
  public static final String EXTRA_USER_EMAIL = "extra.user.email";
  public static final String EXTRA_CHAT_SUBJECT = "extra.chat.subject";
  public static final String EXTRA_AUTH_TOKEN = "extra.auth.token";
  public static final String EXTRA_CLIENT_ID = "extra.client.id";
  public static final String EXTRA_CHAT_SERVICE_NAME = "extra.chat.service.name";
  public static final String EXTRA_ERROR_SERVER_URL = "extra.error.server.url";
  public static final String EXTRA_SERVER_URL = "extra.server.url";
  public static final String EXTRA_LANG = "extra.language";

  /**
   * The url must not be null, because endsWith is called on it; "api" is stored as "api/", and
   * "api/" stays as it is.
   */
  public static void setServerUrl(String url) {
    SERVER_URL = url;
    if (!SERVER_URL.endsWith("/")) {
      SERVER_URL += "/";
    }
  }

  public static String getServerUrl() {
    return SERVER_URL;
  }

  /**
   * Null, empty or any other code such as "fr" leaves the current language unchanged.
   */
  public static void setPluginLanguage(String lang) {
    if (lang != null && !lang.isEmpty()) {
      // Check correct language
      if ("es".equals(lang)
          || "en".equals(lang)) {
        LANGUAGE_SELECTED = lang;
      }
    }
  }

  public static String getPluginLanguage() {
    return LANGUAGE_SELECTED;
  }
}
