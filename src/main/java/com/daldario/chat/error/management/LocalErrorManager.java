package com.daldario.chat.error.management;

import android.util.Log;

import com.daldario.chat.error.IErrorManager;

/**
 * Error manager that writes errors into the local Android device log
 */

public class LocalErrorManager implements IErrorManager {

    @Override
    public void manageError(String message, String stack) {
        // Message and stack go into one log entry. A null message is written as the text "null".
        Log.e("DaldarioChat", message + "\n" + stack);
    }
}
