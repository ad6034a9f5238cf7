// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. A login ends, on the main looper, with
// the activity result the SDK would bring back (request code 64206) delivered to the activity or fragment
// that started it: cancelled when no FacebookSdk test account is set, otherwise signed in to that account
// (AccessToken.getCurrentAccessToken() set) with the requested permissions it does not decline.
// CallbackManager.onActivityResult then reports the outcome to the callback registered here.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Session;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 64206;
    private static final String EXTRA_LOGIN_ID = "com.facebook.login.stand_in_id";

    private static final LoginManager INSTANCE = new LoginManager();

    private final Map<Integer, LoginResult> results = new HashMap<Integer, LoginResult>();
    private int lastLoginId;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerHandler(LOGIN_REQUEST_CODE, new CallbackManager.ResultHandler() {
            private final Set<Integer> reported = new HashSet<Integer>();

            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                int id = data != null ? data.getIntExtra(EXTRA_LOGIN_ID, -1) : -1;
                if (id != -1 && !reported.add(id)) return true; // this login was already reported
                LoginResult result;
                synchronized (LoginManager.this) {
                    result = results.get(id);
                }
                if (resultCode == Activity.RESULT_OK && result != null) {
                    callback.onSuccess(result);
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        // Any permission is passed on unchecked, while the SDK throws a FacebookException when a
        // publish permission is asked for here.
        logIn(activity, permissions);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(fragment, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        // Read permissions are accepted here too, while the SDK throws a FacebookException for a
        // read permission in a publish login.
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Session.setActiveSession(null);
    }

    /**
     * Stand-in plumbing, also used by the login widgets: host is the Activity (or a Context of it) or the
     * (support or androidx) Fragment that gets the result.
     */
    public void logIn(Object from, Collection<String> permissions) {
        final Object host = from instanceof Context ? activityOf((Context) from) : from;
        final Collection<String> requested = new ArrayList<String>(permissions);
        final int id;
        synchronized (this) {
            id = ++lastLoginId;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookSdk.TestAccount account = FacebookSdk.getTestAccount();
                int resultCode = Activity.RESULT_CANCELED;
                if (account != null) {
                    AccessToken token = account.newAccessToken(requested, AccessToken.getCurrentAccessToken());
                    AccessToken.setCurrentAccessToken(token);
                    Set<String> granted = new HashSet<String>(requested);
                    granted.retainAll(token.getPermissions());
                    Set<String> denied = new HashSet<String>(requested);
                    denied.removeAll(token.getPermissions());
                    synchronized (LoginManager.this) {
                        results.put(id, new LoginResult(token, granted, denied));
                    }
                    resultCode = Activity.RESULT_OK;
                }
                deliverResult(host, LOGIN_REQUEST_CODE, resultCode, new Intent().putExtra(EXTRA_LOGIN_ID, id));
            }
        });
    }

    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new FacebookException("A login needs an Activity");
    }

    private static void deliverResult(Object host, int requestCode, int resultCode, Intent data) {
        if (host instanceof Activity && ((Activity) host).isDestroyed()) return;
        for (Class<?> c = host.getClass(); c != null; c = c.getSuperclass()) {
            Method method;
            try {
                method = c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                method.setAccessible(true);
                method.invoke(host, requestCode, resultCode, data);
                return;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new IllegalStateException(cause);
            }
        }
        throw new IllegalArgumentException("Cannot deliver a login result to " + host);
    }
}
