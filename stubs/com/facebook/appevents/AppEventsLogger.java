// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger: app events are kept in memory,
// nothing is sent.
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {

    private static final List<String> LOGGED = Collections.synchronizedList(new ArrayList<String>());

    public static void activateApp(Context context) {
        LOGGED.add("fb_mobile_activate_app");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        LOGGED.add(eventName);
    }

    /** Test API: the names of the events logged so far, oldest first. */
    public static List<String> getLoggedEvents() {
        return LOGGED;
    }
}
