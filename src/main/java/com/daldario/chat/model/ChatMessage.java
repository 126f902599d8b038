package com.daldario.chat.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Message of the chat dialog. In dialog there will be different type of messages: whether a message I wrote
 * , or a message I received or join or leave message
 */
public class ChatMessage {

    public enum MESSAGE_TYPE {
        ParticipantJoined, ParticipantLeft, Message, TypingStarted, TypingStopped
    }

    private ChatUser from;
    private int index;
    private MESSAGE_TYPE type;
    /**
     * Boxed, so it can be null when no time was supplied.
     */
    private Long utcTime;
    private String text;
    /**
     * A local flag only: Jackson neither reads nor writes it.
     */
    @JsonIgnore
    private boolean isPending;

    /**
     * @return <code>ChatUser</code> that contains info about the author of the message.
     * More info in {@link ChatUser}
     */
    public ChatUser getFrom() {
        return from;
    }

    public void setFrom(ChatUser from) {
        this.from = from;
    }

    /**
     * @return The message index position in the conversation
     */
    public int getIndex() {
        return index;
    }

    /**
     * @param index It sets the message index position in the conversation
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return <code>MESSAGE_TYPE</code> to identify if it is a message info type or a normal message.
     * More info in {@link MESSAGE_TYPE}
     */
    public MESSAGE_TYPE getType() {
        return type;
    }

    public void setType(MESSAGE_TYPE type) {
        this.type = type;
    }

    /**
     * @return The time when the message was submited expressed in UTC
     */
    public Long getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(Long utcTime) {
        this.utcTime = utcTime;
    }

    /**
     * @return The text of the message
     */
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public boolean isTyping() {
        return type == MESSAGE_TYPE.TypingStarted;
    }

    public boolean isStoppedTyping() {
        return type == MESSAGE_TYPE.TypingStopped;
    }

    public boolean isAutomaticMessage() {
        // Returns false if the type or the sender is missing. Joins, leaves and anything from a
        // non-human (External) sender count as automatic.
        return (type != null && from != null && (type.equals(MESSAGE_TYPE.ParticipantJoined) || type.equals(MESSAGE_TYPE.ParticipantLeft) || !from.isHuman()));
    }

    public boolean isUserTyping(ChatUser.USER_TYPE userType) {
        // A typing event must have a non-null sender.
        return isTyping() && from.getType() == userType;
    }

    /**
     * Returns false when there is no sender.
     */
    public boolean isMessageFromType(ChatUser.USER_TYPE userType) {
        return from != null && from.getType() == userType;
    }

    public boolean isAgentJoinedMessage() {
        return isMessageFromType(ChatUser.USER_TYPE.Agent) && MESSAGE_TYPE.ParticipantJoined == type;
    }

    public boolean isParticipantJoinedMessage() {
        return type != null && type.equals(MESSAGE_TYPE.ParticipantJoined);
    }

    /**
     * Two messages are equal when their indexes match, whatever their text or type. The adapter's
     * indexOf and remove depend on this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ChatMessage message = (ChatMessage) o;

        if (index != message.index) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals: only the index is used.
        return index;
    }
}
