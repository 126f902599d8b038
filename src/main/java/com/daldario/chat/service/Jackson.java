/*
 * Exposes one shared ObjectMapper as a static constant so every service reads JSON the same
 * lenient way; it is configured once at class load and can then be reused across threads.
 */
package com.daldario.chat.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON mapper of the chat's REST services. Fields the app doesn't model are skipped, and a
 * message or user type it doesn't know is read as null (Chat.removeNotValidMessages drops those).
 */
public class Jackson {

    public static final ObjectMapper DEFAULT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true);
}
