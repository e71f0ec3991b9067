// Stand-in for the Facebook SDK's GraphResponse: the JSON body or the error of a stand-in Graph request.
package com.facebook;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

public class GraphResponse {
    private final GraphRequest request;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    public enum PagingDirection {
        NEXT
    }

    GraphResponse(GraphRequest request, JSONObject jsonObject, FacebookRequestError error) {
        this.request = request;
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    public String getRawResponse() {
        return jsonObject != null ? jsonObject.toString() : null;
    }

    public FacebookRequestError getError() {
        return error;
    }

    /**
     * The request for the next page, following the "after" cursor of the answer's paging, or null
     * when there is no next page.
     */
    public GraphRequest getRequestForPagedResults(PagingDirection direction) {
        JSONObject paging = jsonObject != null ? jsonObject.optJSONObject("paging") : null;
        JSONObject cursors = paging != null ? paging.optJSONObject("cursors") : null;
        if (paging == null || TextUtils.isEmpty(paging.optString("next")) || cursors == null
                || TextUtils.isEmpty(cursors.optString("after"))) {
            return null;
        }
        Bundle parameters = new Bundle(request.getParameters());
        parameters.putString("after", cursors.optString("after"));
        return new GraphRequest(request.getAccessToken(), request.getGraphPath(), parameters, HttpMethod.GET, null);
    }

    @Override
    public String toString() {
        return "{GraphResponse: " + (error != null ? error.getErrorMessage() : String.valueOf(jsonObject)) + "}";
    }
}
