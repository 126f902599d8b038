/*
 * Holds one server reply as filled in by a JSON mapper, since most fields have getters only.
 * hasMessages and includeAgentJoinedMessage treat a null message list as empty, while
 * removeNotValidMessages filters the list in place and so must run only after messages is set.
 */
package com.daldario.chat.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat server's reply to request, refresh and send: the chat's ids, its status, the transcript
 * entries from the requested position on and the position to ask from next.
 */
public class Chat {

    private String chatId;
    private String userId;
    private String secureKey;
    private String alias;
    private int statusCode;
    private boolean chatEnded;
    private int nextPosition;
    private List<ChatMessage> messages;
    private List<Error> errors;

    /**
     * One error of a reply whose statusCode is not 0; the advice is the text shown to the user.
     */
    public static class Error {
        private int code;
        private String advice;

        public int getCode() {
            return code;
        }

        public String getAdvice() {
            return advice;
        }
    }

    public String getChatId() {
        return chatId;
    }

    public String getUserId() {
        return userId;
    }

    public String getSecureKey() {
        return secureKey;
    }

    public String getAlias() {
        return alias;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isChatEnded() {
        return chatEnded;
    }

    public void setChatEnded(boolean chatEnded) {
        this.chatEnded = chatEnded;
    }

    public int getNextPosition() {
        return nextPosition;
    }

    public void setNextPosition(int nextPosition) {
        this.nextPosition = nextPosition;
    }

    public List<ChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
    }

    public List<Error> getErrors() {
        return errors;
    }

    public boolean hasMessages() {
        return messages != null && !messages.isEmpty();
    }

    /**
     * Drops the entries the screen can't show: a type this app doesn't know (read as null) or no
     * sender with a type.
     */
    public void removeNotValidMessages() {
        // Walks a copy so that removing from messages during iteration can't throw
        // ConcurrentModificationException; messages must not be null when this runs.
        for (ChatMessage message : new ArrayList<>(messages)) {
            // Example: an entry of known type whose from is present but has a null type is
            // dropped, just like an entry with no from at all.
            if (message.getType() == null || message.getFrom() == null || message.getFrom().getType() == null) {
                messages.remove(message);
            }
        }
    }

    public boolean includeAgentJoinedMessage() {
        // Stops at the first entry reporting an agent join; a null or empty list gives false.
        if (messages != null) {
            for (ChatMessage message : messages) {
                if (message.isAgentJoinedMessage()) return true;
            }
        }
        return false;
    }
}
