// Stand-in for the Facebook SDK's com.facebook.CallbackManager (+Factory): hands the activity results the
// app forwards to it to the callbacks registered on it (LoginManager.registerCallback).
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * A concrete class here; in the SDK CallbackManager is an interface whose Factory returns an
 * implementation.
 */
public class CallbackManager {

    /** Receives the results of one request code (stand-in plumbing, used by LoginManager). */
    public interface ResultHandler {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, ResultHandler> handlers = new HashMap<Integer, ResultHandler>();

    public void registerHandler(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        return handler != null && handler.onActivityResult(resultCode, data);
    }
}
