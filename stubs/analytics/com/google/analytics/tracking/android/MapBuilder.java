// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android), which no registry serves.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the parameters of a hit, with the v3 parameter names.
 */
public class MapBuilder {

    private final Map<String, String> map = new HashMap<String, String>();

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createException(String exceptionDescription, Boolean fatal) {
        return new MapBuilder()
                .set("&t", "exception")
                .set("&exd", exceptionDescription)
                .set("&exf", fatal != null && fatal ? "1" : "0");
    }

    public MapBuilder set(String paramName, String paramValue) {
        map.put(paramName, paramValue);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<String, String>(map);
    }
}
