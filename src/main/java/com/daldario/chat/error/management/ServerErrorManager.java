package com.daldario.chat.error.management;

import com.daldario.chat.dto.ErrorDTO;
import com.daldario.chat.error.IErrorManager;
import com.daldario.chat.service.ErrorRestService;
import com.daldario.chat.utils.PreferencesManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Server manager to be used to report errors to a server defined in constructor.
 */
public class ServerErrorManager implements IErrorManager{

    private String errorServerUrl;

    public ServerErrorManager(String errorServerUrl) {
        this.errorServerUrl = errorServerUrl;
        // Ensures a trailing slash. errorServerUrl must not be null.
        if (!errorServerUrl.endsWith("/")) this.errorServerUrl += "/";
    }

    /**
     * It manages an exception, reporting it to error server endpoint
     *
     * @param message The exception message
     * @param stack   The java stacktrace
     */
    @Override
    public void manageError(String message, String stack) {
        ErrorDTO errorDTO = new ErrorDTO();
        errorDTO.setMessage(message);
        errorDTO.setStack(stack);
        // The time is formatted in UTC, so the literal 'Z' suffix matches the value.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        // The 'Z' suffix marks the time as UTC
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = dateFormat.format(new Date());
        errorDTO.setDate(date);
        // The error is tagged with the user ID held by PreferencesManager at the time of the
        // report.
        errorDTO.setUserId(PreferencesManager.getInstance().getUserId());
        sendErrorToServer(errorDTO);
    }

    /**
     * Sends error details to the error server.
     *
     * @param errorDTO Exception details class with stack trace and details
     */
    private void sendErrorToServer(ErrorDTO errorDTO) {
        // A new service is built for every error report.
        ErrorRestService service = new ErrorRestService(errorServerUrl);
        service.sendAppError(errorDTO);
    }
}
