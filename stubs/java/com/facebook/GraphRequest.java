/*
 * Stand-in for the Facebook Android SDK's GraphRequest (Facebook sign-in is a service that is not
 * rebuilt here): answers GET "/me" with the profile of the given AccessToken (id, first_name,
 * last_name, email, name; only the "fields" asked for when that parameter is given). The answer
 * comes asynchronously on the main thread, as the SDK's does.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters,
                        HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    /** Posts the answer to the callback on the main thread. */
    public void executeAsync() {
        final GraphResponse response = execute();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null) {
            return new GraphResponse(null, "An active access token must be used");
        }
        String path = graphPath == null ? "" : graphPath;
        if (!(path.equals("/me") || path.equals("me")) || httpMethod != HttpMethod.GET) {
            return new GraphResponse(null, "Unsupported request " + httpMethod + " " + path);
        }
        String fields = parameters.getString("fields");
        List<String> asked = Arrays.asList(
                (fields == null || fields.trim().isEmpty() ? "id,name" : fields).split("\\s*,\\s*"));
        try {
            JSONObject me = new JSONObject();
            put(me, asked, "id", accessToken.getUserId());
            put(me, asked, "first_name", accessToken.getFirstName());
            put(me, asked, "last_name", accessToken.getLastName());
            put(me, asked, "email", accessToken.getEmail());
            put(me, asked, "name", (accessToken.getFirstName() + " "
                    + accessToken.getLastName()).trim());
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
    }

    private static void put(JSONObject object, List<String> asked, String field, String value)
            throws JSONException {
        if (asked.contains(field) && value != null) {
            object.put(field, value);
        }
    }
}
