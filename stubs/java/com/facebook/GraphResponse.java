/*
 * Stand-in for the Facebook Android SDK's GraphResponse (Facebook sign-in is a service that is
 * not rebuilt here): the answer of a GraphRequest.
 */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject jsonObject;
    private final String error;

    GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /** The answered object, or null when the request failed. */
    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return error != null ? "GraphResponse{error=" + error + "}"
                : "GraphResponse{" + jsonObject + "}";
    }
}
