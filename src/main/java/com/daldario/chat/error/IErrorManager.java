/*
 * Receives an error message and its stack trace text for reporting.
 */
package com.daldario.chat.error;

public interface IErrorManager {

    void manageError(String message, String stack);
}
