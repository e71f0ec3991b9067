/*
 * Ordered map of extra query parameters; setting a name again replaces its value, and getOptions
 * returns the live map.
 */
package com.amazon.clouddrive.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Extra query parameters of a request.
 */
public class RequestOptions {

    private final Map<String, String> options = new LinkedHashMap<>();

    public void setOption(String name, String value) {
        options.put(name, value);
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
