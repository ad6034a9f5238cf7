// Stand-in for the Facebook SDK's com.facebook.FacebookSdk. Nothing reaches Facebook: the only account is
// the one a test sets with setTestAccount(...); it answers login, the Graph requests and sharing.
package com.facebook;

import com.facebook.appevents.AppEventsLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FacebookSdk {

    private static TestAccount testAccount;

    private FacebookSdk() {
    }

    /**
     * Empty here, where the SDK's call completes its initialization, so no app ID or settings are
     * read.
     */
    public static void fullyInitialize() {
    }

    /** Test API: the Facebook account a login signs in to (not signed in until a login or signIn()). */
    public static synchronized TestAccount setTestAccount(String userId, String name, String email, String token) {
        testAccount = new TestAccount(userId, name, email, token);
        return testAccount;
    }

    public static synchronized TestAccount getTestAccount() {
        return testAccount;
    }

    /** Test API: no account, nobody signed in, no logged app events. */
    public static synchronized void reset() {
        testAccount = null;
        AccessToken.setCurrentAccessToken(null);
        Session.setActiveSession(null);
        AppEventsLogger.getLoggedEvents().clear();
        com.facebook.share.widget.ShareDialog.getSharedContents().clear();
    }

    /** A Facebook user with friends. */
    public static final class TestAccount {
        final String userId;
        final String name;
        final String email;
        final String token;
        final List<JSONObject> friends = new ArrayList<JSONObject>();
        final Set<String> likes = new HashSet<String>();

        TestAccount(String userId, String name, String email, String token) {
            this.userId = userId;
            this.name = name;
            this.email = email;
            this.token = token;
        }

        /** birthday as Graph gives it: "MM/DD/YYYY", "MM/DD" or null; gender "male"/"female" or null. */
        public TestAccount addFriend(String id, String firstName, String lastName, String birthday, String gender) {
            try {
                JSONObject friend = new JSONObject()
                        .put("id", id)
                        .put("first_name", firstName)
                        .put("last_name", lastName)
                        .put("name", firstName + " " + lastName)
                        .put("picture", new JSONObject().put("data", new JSONObject()
                                .put("url", "https://graph.facebook.com/" + id + "/picture")
                                .put("is_silhouette", false)));
                if (birthday != null) friend.put("birthday", birthday);
                if (gender != null) friend.put("gender", gender);
                friends.add(friend);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        /** Signs in at once (as if a login had already happened) with the given permissions granted. */
        public AccessToken signIn(String... permissions) {
            AccessToken accessToken = newAccessToken(Arrays.asList(permissions), null);
            AccessToken.setCurrentAccessToken(accessToken);
            return accessToken;
        }

        /** The token a login asking for {@code requested} gets; it keeps what {@code previous} held. */
        public AccessToken newAccessToken(Collection<String> requested, AccessToken previous) {
            Set<String> granted = new HashSet<String>();
            if (previous != null && token.equals(previous.getToken())) granted.addAll(previous.getPermissions());
            granted.addAll(requested);
            return new AccessToken(token, userId, granted, null);
        }

        JSONObject me() throws JSONException {
            // Graph stores first and last names apart; here they are split at the first space, so
            // "Mary Ann Lee" gives first_name "Mary" and last_name "Ann Lee", and a name without a
            // space gives an empty last_name.
            int space = name.indexOf(' ');
            return new JSONObject()
                    .put("id", userId)
                    .put("name", name)
                    .put("email", email)
                    .put("first_name", space < 0 ? name : name.substring(0, space))
                    .put("last_name", space < 0 ? "" : name.substring(space + 1));
        }
    }
}
