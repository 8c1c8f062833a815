/*
 * Stand-in for com.facebook.GraphRequest (Facebook SDK; the Graph API cannot be reached here).
 * executeAsync answers on the main thread from the local stand-in account: "me" with a current,
 * unexpired token gives the requested fields of that user; anything else gives an error.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = execute();
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse execute() {
        if (accessToken == null || accessToken.isExpired()) {
            return new GraphResponse(null, "OAuthException: the access token is missing or expired");
        }
        if (httpMethod != HttpMethod.GET || !"me".equals(graphPath)) {
            return new GraphResponse(null, "GraphMethodException: unsupported request " + httpMethod + " " + graphPath);
        }
        JSONObject user = new JSONObject();
        try {
            for (String field : parameters.getString("fields", "id").split(",")) {
                switch (field.trim()) {
                    case "id":
                        user.put("id", accessToken.getUserId());
                        break;
                    case "name":
                        user.put("name", LoginManager.LOCAL_USER_NAME);
                        break;
                    case "email":
                        if (accessToken.getPermissions().contains("email")) {
                            user.put("email", LoginManager.LOCAL_USER_EMAIL);
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(user, null);
    }
}
