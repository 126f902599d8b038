// Stand-in for the OpenTok Android SDK's video renderer: keeps the style it is given (nothing is drawn here).
package com.opentok.android;

import java.util.HashMap;
import java.util.Map;

public class BaseVideoRenderer {

    private final Map<String, String> styles = new HashMap<>();

    public void setStyle(String key, String value) {
        styles.put(key, value);
    }
}
