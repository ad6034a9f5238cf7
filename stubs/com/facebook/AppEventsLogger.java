// Stand-in for the Facebook SDK 3.x com.facebook.AppEventsLogger (older screens): logs into the same
// in-memory list as com.facebook.appevents.AppEventsLogger.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    private final com.facebook.appevents.AppEventsLogger logger;

    private AppEventsLogger(com.facebook.appevents.AppEventsLogger logger) {
        this.logger = logger;
    }

    public static void activateApp(Context context) {
        com.facebook.appevents.AppEventsLogger.activateApp(context);
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(com.facebook.appevents.AppEventsLogger.newLogger(context));
    }

    public void logEvent(String eventName) {
        logger.logEvent(eventName);
    }
}
