// Stand-in for the Facebook SDK 3.x com.facebook.Session, as the older screens call it: the active session
// is the current AccessToken's; closing it signs out.
package com.facebook;

public class Session {

    private static Session active;

    public static synchronized Session getActiveSession() {
        if (active == null && AccessToken.getCurrentAccessToken() != null) active = new Session();
        return active;
    }

    public static synchronized void setActiveSession(Session session) {
        active = session;
    }

    public void closeAndClearTokenInformation() {
        AccessToken.setCurrentAccessToken(null);
        synchronized (Session.class) {
            if (active == this) active = null;
        }
    }
}
