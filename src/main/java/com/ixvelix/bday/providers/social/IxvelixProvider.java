/*
 * Signs users in through ServerCommunicator.authUser and keeps the resulting access token in a
 * static field shared by all instances. preInitialize loads a stored token, auth replaces it on a
 * successful reply, and both initialization checks report only whether it is non-null. The sign-in
 * outcome reaches listeners as an "onAction" load event carrying 12 on success or 11 on failure.
 * Most permission and publishing methods do nothing or return false.
 */
package com.ixvelix.bday.providers.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.ixvelix.bday.AppSettings;
import com.ixvelix.bday.communication.ServerCommunicator;
import com.ixvelix.bday.data.PreferencesHelper;
import com.ixvelix.bday.interfaces.ILoadListener;
import com.ixvelix.bday.utils.Logger;
import com.ixvelix.bday.vos.CardVO;
import com.facebook.AccessToken;

import analytics.AnalyticsTracker;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IxvelixProvider  extends AbstractSocialProvider{

    /**
     * Held weakly so the provider does not keep an activity alive; it is read only in
     * onActivityResult.
     */
    private WeakReference<Context> _activity = null;
    /**
     * Static, so the token is shared by all instances and survives after the provider that set it
     * is gone, until a logout reads the cleared one (BCLoginManager.logOutUser).
     */
    private static String _accessToken;


    /**
     * Until this runs, canBeInitialized sees a stored token only if auth or setAccessToken has
     * already set the field.
     */
    public static void preInitialize(Context activity)
    {
        _accessToken = PreferencesHelper.getAccessToken(activity);
    }

    public static boolean canBeInitialized()
    {
        return _accessToken!=null;
    }

    @Override
    public void setTracker(AnalyticsTracker t) {
    }

    @Override
    public void initialize(Activity activity) {
        _activity = new WeakReference<Context>(activity);
    }

    @Override
    public void setActivity(Activity activity, boolean canAssignToNull) {
        // Replaced regardless of canAssignToNull; a null activity gives a reference whose get() is
        // null, which onActivityResult treats as absent.
        _activity = new WeakReference<>(activity);
    }

    @Override
    public void askForReadPermissions() {
        //nothing here
    }

    @Override
    public void askForPublishPermissions() {
        //nothing here
    }

    @Override
    public void requestForExtraFriends(ILoadListener loadListener) {
        //nothing here
    }

    @Override
    public boolean isGotReadPermissions(List<String> permissions) {
        return false;
    }

    @Override
    public boolean isGotPublishPermission() {
        return false;
    }

    @Override
    public void canPublish(boolean showPermissionDialogOnFail) {}

    @Override
    public void publish(long cardId, CardVO card, String postData, Fragment fragment) {
        //nothing here
    }

    @Override
    public void publishHoliday(String holidayId, CardVO card, String postData) {
        //nothing here
    }


    @Override
    public void auth(final String resource)
    {
        ServerCommunicator.authUser(resource, new ILoadListener() {
            @Override
            public void onLoadComplete(Object data) {
                // Lock on this instance, so callbacks of one provider cannot interleave their
                // token write and event firing.
                synchronized (IxvelixProvider.this){
                    // Any reply containing "error" anywhere in its text counts as failure without
                    // being parsed.
                    if (!data.toString().contains("error"))
                    {
                        try {
                            // A reply without an access_token field throws JSONException and ends
                            // in the same failure event 11.
                            _accessToken = new JSONObject(data.toString()).getString("access_token");
                            // Account type is set before the event fires, so listeners handling 12
                            // already see it.
                            AppSettings.getInstance().setPreferredAccountType(1);
                            fireItemLoadEvent("onAction", 12);
                        } catch (JSONException e) {
                            fireItemLoadEvent("onAction", 11);
                            Logger.log("Failed to log in", e);
                        }
                    } else {
                        fireItemLoadEvent("onAction", 11);
                    }
                }
            }
        });
    }

    @Override
    public boolean isPreInitialized() {
        // Same test as isInitialized: both depend only on the static token, not on initialize
        // having run.
        return canBeInitialized();
    }

    @Override
    public boolean isInitialized() {
        return canBeInitialized();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, int returnHasCode) {
        // Forwards the token only for return codes 1, 2 or 9 with a current Facebook token and a
        // live activity; code 3, or an activity that has been collected, skips the update.
        if ((returnHasCode == 1 || returnHasCode == 2 || returnHasCode == 9) && AccessToken.getCurrentAccessToken()!=null && _activity!=null && _activity.get()!=null)
        {
            ServerCommunicator.updateToken(AccessToken.getCurrentAccessToken().getToken());
        }
    }

    @Override
    public void setAccessToken(String accessToken) {
        // Static write, so the token changes for every instance at once.
        _accessToken = accessToken;
    }

    @Override
    public String getAccessToken() {
        return _accessToken;
    }
}
