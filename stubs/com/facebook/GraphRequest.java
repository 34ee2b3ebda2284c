// Stand-in for the Facebook SDK's com.facebook.GraphRequest: a Graph API call. Only the /me
// request is served: for the current access token (the signed-in account) it answers
// {"id": <user id>, "email": <email>} (email left out when the login named none); for any other
// token, an error response whose message is "(#190) Error validating access token". The answer
// is delivered on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

public final class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /** Kept for the request; the stand-in's /me answer is the same whatever "fields" asks. */
    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        // The stub answers at once on the calling thread and only posts the callback; the Facebook
        // SDK runs the request in the background.
        final GraphResponse response = execute();
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    private GraphResponse execute() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || current == null || !current.getToken().equals(accessToken.getToken())) {
            return new GraphResponse(null, new FacebookRequestError("(#190) Error validating access token"));
        }
        try {
            JSONObject me = new JSONObject().put("id", accessToken.getUserId());
            if (accessToken.getEmail() != null) {
                me.put("email", accessToken.getEmail());
            }
            return new GraphResponse(me, null);
        } catch (JSONException e) {
            return new GraphResponse(null, new FacebookRequestError(e.getMessage()));
        }
    }
}
