/*
 * Reports uncaught exceptions by passing the exception message and printed stack trace to each
 * handler registered with ErrorManager.
 */
package com.daldario.chat.error.exception;

import com.daldario.chat.error.ErrorManager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The handler that reports uncaught exceptions through {@link ErrorManager}
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        String stacktrace = sw.toString();
        // getMessage() can be null; it is passed on as is, alongside the trace text.
        ErrorManager.manageError(e.getMessage(), stacktrace);
    }

}
