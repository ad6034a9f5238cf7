// Stand-in for the Facebook SDK's com.facebook.AccessToken (sign-in service; no Facebook here).
// Nobody is signed in unless a test's own call sets a token (directly, or through FacebookSdk.TestAccount).
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;

    /** A token for {@code userId}; {@code expires} null means it does not expire. */
    public AccessToken(String token, String userId, Collection<String> permissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
        this.expires = expires;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    /**
     * Only stores the field, where the SDK also caches the token and notifies AccessTokenTracker
     * listeners of the change.
     */
    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public boolean isExpired() {
        return expires != null && expires.getTime() <= System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "{AccessToken user:" + userId + " permissions:" + permissions + "}";
    }
}
