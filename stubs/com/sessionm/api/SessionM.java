// Replacement for the SessionM rewards SDK's com.sessionm.api.SessionM (no registry serves it, no SessionM
// service here): the actions the app logs are kept in memory; the user has no unclaimed achievements.
package com.sessionm.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SessionM {

    private static final SessionM INSTANCE = new SessionM();

    private final User user = new User();
    private final List<String> actions = Collections.synchronizedList(new ArrayList<String>());

    public static SessionM getInstance() {
        return INSTANCE;
    }

    public User getUser() {
        return user;
    }

    public void logAction(String action) {
        actions.add(action);
    }

    public static class User {
        public int getUnclaimedAchievementCount() {
            return 0;
        }
    }
}
