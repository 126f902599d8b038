/*
 * Carries one app error as four plain strings: message, stack text, date and user id. Each has its
 * own setter and getter, and nothing is checked, converted or defaulted, so any field may be null.
 */
package com.daldario.chat.dto;

/**
 * DTO of an app error sent to the error server.
 */
public class ErrorDTO {

    private String message;
    private String stack;
    private String date;
    private String userId;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStack() {
        return stack;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
