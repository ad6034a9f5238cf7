// Stand-in for the Facebook SDK's com.facebook.GraphResponse: a Graph API answer (JSON object or error).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {

    private final JSONObject json;
    private final FacebookRequestError error;

    GraphResponse(JSONObject json, FacebookRequestError error) {
        this.json = json;
        this.error = error;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{GraphResponse " + (error != null ? error : json) + "}";
    }
}
