package com.daldario.chat.error;

import java.util.ArrayList;
import java.util.List;

/**
 * Error manager that forwards errors to every registered {@link IErrorManager}.
 */
public class ErrorManager {

    /**
     * A static list shared by the whole process. Managers are only ever added, and one added twice
     * is called twice.
     */
    private static List<IErrorManager> errorManagers = new ArrayList<>();

    public static void addErrorManager(IErrorManager errorManager){
        errorManagers.add(errorManager);
    }

    /**
     * It manages an error, passing it to every registered error manager
     * @param message The exception message
     * @param stack The java stacktrace
     */
    public static void manageError(String message, String stack) {
        // Managers are called in registration order. An exception thrown by one stops the rest.
        for (IErrorManager errorManager : errorManagers) {
            errorManager.manageError(message, stack);
        }
    }

}
