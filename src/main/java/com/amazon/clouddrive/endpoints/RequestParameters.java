/*
 * Collects query parameters in insertion order and appends them to a URL with Android's Uri
 * builder, which encodes each name and value. Null values from addParameter and addFlag are
 * dropped rather than sent empty.
 */
package com.amazon.clouddrive.endpoints;

import android.net.Uri;

import com.amazon.clouddrive.model.RequestOptions;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The query parameters of one request, appended to its URL.
 */
class RequestParameters {

    /**
     * LinkedHashMap keeps first-insertion order; putting a name again replaces its value in place.
     */
    private final Map<String, String> parameters = new LinkedHashMap<>();

    void addParameter(String name, String value) {
        if (value != null) {
            parameters.put(name, value);
        }
    }

    /**
     * A null flag is left out.
     */
    void addFlag(String name, Boolean value) {
        if (value != null) {
            parameters.put(name, value.toString());
        }
    }

    void addOptions(RequestOptions requestOptions) {
        if (requestOptions != null) {
            // Option values go in as they are, null included, and replace earlier parameters of
            // the same name.
            parameters.putAll(requestOptions.getOptions());
        }
    }

    /**
     * Any query already on url is kept, and these parameters follow it.
     */
    String appendTo(String url) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return builder.build().toString();
    }
}
