package com.daldario.chat.model;

/**
 * A Chat user can be the client itself or an agent joined into the chat conversation
 */

public class ChatUser {
    /**
     * External is the one type that isHuman treats as non-human.
     */
    public enum USER_TYPE { External, Agent, Client }

    private String nickname;
    /**
     * Boxed, so it may be null.
     */
    private Long participantId;
    private USER_TYPE type;

    /**
     * @return The nickname or alias if you have set some, otherwise it will return null.
     */
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public Long getParticipantId() {
        return participantId;
    }

    public void setParticipantId(Long participantId) {
        this.participantId = participantId;
    }

    /**
     * @return <code>USER_TYPE</code> of the user
     */
    public USER_TYPE getType() {
        return type;
    }

    public void setType(USER_TYPE type) {
        this.type = type;
    }

    public boolean isHuman(){
        // type must be set; a null type throws here.
        return type.equals(USER_TYPE.Agent) || type.equals(USER_TYPE.Client);
    }

}
