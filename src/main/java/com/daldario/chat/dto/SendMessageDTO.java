package com.daldario.chat.dto;

/**
 * DTO to send a message to the server.
 */
public class SendMessageDTO {

    /**
     * Plain holder: nothing here checks or normalises the values set.
     */
    private String message;
    private String userId;
    private String secureKey;
    private String alias;
    private String messageType;
    /**
     * An int, so it stays 0 until it is set.
     */
    private int transcriptPosition;

    /** Get message to be sent to the server */
    public String getMessage() {
        return message;
    }

    /** Set message to be sent to the server */
    public void setMessage(String message) {
        this.message = message;
    }

    /** Get client's user ID */
    public String getUserId() {
        return userId;
    }

    /** Set client's user ID */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** Get secure key that is needed to access to the server */
    public String getSecureKey() {
        return secureKey;
    }

    /** Set secure key that is needed to access to the server */
    public void setSecureKey(String secureKey) {
        this.secureKey = secureKey;
    }

    /** Get alias of the client that will be shown to the participants of the conversation */
    public String getAlias() {
        return alias;
    }

    /** Set alias of the client that will be shown to the participants of the conversation */
    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** Get message type */
    public String getMessageType() {
        return messageType;
    }

    /** Set message type */
    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    /** Get the transcript index position of the last message that client have received */
    public int getTranscriptPosition() {
        return transcriptPosition;
    }

    /** Set the transcript index position of the last message that client have received */
    public void setTranscriptPosition(int transcriptPosition) {
        this.transcriptPosition = transcriptPosition;
    }
}
