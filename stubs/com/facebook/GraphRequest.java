// Stand-in for the Facebook SDK's com.facebook.GraphRequest. Answers from FacebookSdk's test account:
// "me", "me/friends" (fields, user_friends permission) and "<id>/likes" (POST, GET, and DELETE of the like's id); any other path, or a
// token that is not the account's, gets an error. Async callbacks run on the main looper, as the SDK's do.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = answer();
        if (callback != null) callback.onCompleted(response);
        return response;
    }

    public void executeAsync() {
        executeBatchAsync(this);
    }

    /**
     * The answers are worked out right here, on the calling thread, before anything is posted; the
     * SDK instead runs the batch off the main thread and only calls back on it.
     */
    public static void executeBatchAsync(GraphRequest... requests) {
        Handler main = new Handler(Looper.getMainLooper());
        for (final GraphRequest request : requests) {
            final GraphResponse response = request.answer();
            if (request.callback != null) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        request.callback.onCompleted(response);
                    }
                });
            }
        }
    }

    private GraphResponse answer() {
        FacebookSdk.TestAccount account = FacebookSdk.getTestAccount();
        if (account == null || accessToken == null || accessToken.isExpired() || !account.token.equals(accessToken.getToken())) {
            return error(190, "Invalid OAuth access token.");
        }
        try {
            String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
            if (httpMethod == HttpMethod.GET && (path.equals("me") || path.equals(account.userId))) {
                return new GraphResponse(select(account.me(), "id,name"), null);
            }
            if (httpMethod == HttpMethod.GET && (path.equals("me/friends") || path.equals(account.userId + "/friends"))) {
                JSONArray data = new JSONArray();
                if (accessToken.getPermissions().contains("user_friends")) {
                    int limit = Integer.parseInt(parameters.getString("limit", "25"));
                    for (JSONObject friend : account.friends) {
                        if (data.length() >= limit) break;
                        data.put(select(friend, "id,name"));
                    }
                }
                JSONObject summary = new JSONObject().put("total_count", account.friends.size());
                return new GraphResponse(new JSONObject().put("data", data).put("summary", summary), null);
            }
            if (httpMethod == HttpMethod.POST && path.endsWith("/likes")) {
                if (!accessToken.getPermissions().contains("publish_actions")) {
                    return error(200, "(#200) Requires extended permission: publish_actions");
                }
                String objectId = path.substring(0, path.length() - "/likes".length());
                account.likes.add(objectId + "_" + account.userId);
                return new GraphResponse(new JSONObject().put("id", objectId + "_" + account.userId), null);
            }
            if (httpMethod == HttpMethod.GET && path.endsWith("/likes")) {
                String likeId = path.substring(0, path.length() - "/likes".length()) + "_" + account.userId;
                JSONArray data = new JSONArray();
                if (account.likes.contains(likeId)) data.put(new JSONObject().put("id", likeId));
                return new GraphResponse(new JSONObject().put("data", data), null);
            }
            if (httpMethod == HttpMethod.DELETE && account.likes.remove(path)) {
                return new GraphResponse(new JSONObject().put("success", true), null);
            }
            return error(2500, "Unknown path components: /" + path);
        } catch (JSONException e) {
            return error(1, e.getMessage());
        }
    }

    /** The requested "fields" of {@code object} (or {@code defaults} when none are asked for). */
    private JSONObject select(JSONObject object, String defaults) throws JSONException {
        String fields = parameters.getString("fields", defaults);
        JSONObject result = new JSONObject();
        for (String field : fields.split(",")) {
            field = field.trim();
            if (object.has(field)) result.put(field, object.get(field));
        }
        return result;
    }

    private static GraphResponse error(int code, String message) {
        return new GraphResponse(null, new FacebookRequestError(code, message));
    }
}
