// Stand-in for the Facebook SDK's com.facebook.GraphResponse: the answer to a Graph API request,
// either a JSON object or an error.
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    GraphResponse(JSONObject jsonObject, FacebookRequestError error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    /** Null for a successful request. */
    public FacebookRequestError getError() {
        return error;
    }
}
