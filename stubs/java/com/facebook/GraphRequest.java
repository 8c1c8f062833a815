/*
 * Stand-in for com.facebook.GraphRequest (Facebook SDK; the Graph API cannot be reached here).
 * executeAsync answers on the main thread from the local stand-in account: "me" with a current,
 * unexpired token gives that user's id; anything else gives an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(execute()));
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken.isExpired() || !"me".equals(graphPath)) {
            return new GraphResponse(null, "OAuthException: cannot answer " + graphPath);
        }
        try {
            return new GraphResponse(new JSONObject().put("id", accessToken.getUserId()), null);
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
    }
}
