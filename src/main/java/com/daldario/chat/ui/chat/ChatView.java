/*
 * Screen contract driven by the chat presenter: print, replace and finish chat messages, report
 * errors and session expiry, supply localized strings, and expose the last message index used as
 * the transcript position.
 */
package com.daldario.chat.ui.chat;

import android.content.DialogInterface;

import com.daldario.chat.model.ChatMessage;

import java.util.List;

public interface ChatView {

    String getResourceAsString(String id);

    void showGenericServerError();

    void showError(String message);

    void showError(String message, DialogInterface.OnClickListener ok);

    void onSessionExpired();

    void enableChat();

    int getLastMessageIndex();

    void printNewMessages(List<ChatMessage> messages, int nextPosition);

    void replaceMessage(ChatMessage messageSentToReplace, List<ChatMessage> messages, int nextPosition);

    void setChatFinished();

    void printPendingUserMessage(ChatMessage message);
}
