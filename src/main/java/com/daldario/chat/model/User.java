/*
 * Holds four strings (first name, last name, nickname and e-mail address), each with a plain
 * getter and setter. Nothing is validated or derived, so a field left unset stays null and whoever
 * requests the chat with it must cope with that.
 */
package com.daldario.chat.model;

/**
 * The app's user as given to ChatActivity: the data the chat is requested with.
 */
public class User {

    private String firstName;
    private String lastName;
    private String nickname;
    private String emailAddress;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }
}
