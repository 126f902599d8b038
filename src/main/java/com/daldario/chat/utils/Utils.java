/*
 * Provides static helpers for the chat views: resource lookup by name, time formatting, and the
 * wording of join and leave messages. Each resource helper returns -1 for a null context;
 * otherwise it returns what getIdentifier gives.
 */
package com.daldario.chat.utils;

import android.content.Context;

import com.daldario.chat.model.ChatMessage;
import com.daldario.chat.model.ChatUser;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

  /**
   * getIdentifier returns 0 when no resource of that name and type exists in the app package.
   */
  public static int getResourceId(Context context, String resourceName) {

    if (context == null) {
      return -1;
    }

    return context.getResources().getIdentifier(resourceName, "id", context.getPackageName());
  }

  public static int getResourceLayout(Context context, String resourceName) {

    if (context == null) {
      return -1;
    }

    return context.getResources().getIdentifier(resourceName, "layout", context.getPackageName());
  }

  public static int getResourceString(Context context, String resourceName) {

    if (context == null) {
      return -1;
    }

    return context.getResources().getIdentifier(resourceName, "string", context.getPackageName());
  }

  public static int getResourceStyle(Context context, String resourceName) {

    if (context == null) {
      return -1;
    }

    return context.getResources().getIdentifier(resourceName, "style", context.getPackageName());
  }

  public static int getResourceStyleable(Context context, String resourceName) {

    if (context == null) {
      return -1;
    }

    return context.getResources().getIdentifier(resourceName, "styleable", context.getPackageName());
  }

  /**
   * Formats in 24-hour form in the device's default time zone; for example, 0 shows as "00:00" on
   * a UTC device. A null utcTime throws when it is unboxed.
   */
  public static String getShortTimeFormat(Long utcTime) {
    SimpleDateFormat format = new SimpleDateFormat("HH:mm");
    Date date = new Date(utcTime);
    return format.format(date);
  }

  /**
   * The order decides the result: stored text wins, then a missing sender gives "". Join and leave
   * messages then pick the client or agent wording, with the nickname as the format argument. Any
   * other type gives "".
   */
  public static String getChatMessageText(Context context, ChatMessage chatMessage) {

    if (chatMessage == null) {
      return "";
    }

    if (chatMessage.getText() != null) {
      return chatMessage.getText();
    }

    if (chatMessage.getFrom() == null) {
      return "";
    }

    if (chatMessage.getType() == ChatMessage.MESSAGE_TYPE.ParticipantJoined) {
      if (chatMessage.isMessageFromType(ChatUser.USER_TYPE.Client)) {
        return context.getString(getResourceString(context, "CHAT_USER_JOINED_TO_CONVERSATION"),
            chatMessage.getFrom().getNickname());
      } else {
        return context.getString(getResourceString(context,
            "CHAT_AGENT_JOINED_TO_CONVERSATION"), chatMessage.getFrom().getNickname());
      }

    } else if (chatMessage.getType() == ChatMessage.MESSAGE_TYPE.ParticipantLeft) {
      if (chatMessage.isMessageFromType(ChatUser.USER_TYPE.Client)) {
        return context.getString(getResourceString(context, "CHAT_USER_LEFT_CONVERSATION"),
            chatMessage.getFrom().getNickname());
      } else {
        return context.getString(getResourceString(context, "CHAT_AGENT_LEFT_CONVERSATION"),
            chatMessage.getFrom().getNickname());
      }
    }

    return "";
  }

  /**
   * Milliseconds since the epoch; this count is the same in every time zone.
   */
  public static Long getCurrentUTCTime() {
    Date now = new Date();
    return now.getTime();
  }
}
