/*
 * Social network provider contract that extends IDispatcher, so outcomes reach callers as fired
 * events rather than return values. It covers setup (initialize, setActivity, setTracker),
 * permission checks and requests, reading and setting the access token, publishing cards,
 * requesting friends, and forwarding activity results with an extra mode argument.
 */
package com.ixvelix.bday.interfaces;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.ixvelix.bday.vos.CardVO;

import analytics.AnalyticsTracker;

import java.util.List;

public interface ISocialProvider extends IDispatcher {

    /**
     * Key that BCLoginManager listens on; the event source it reads is an Integer holding one of
     * the codes below.
     */
    String PROVIDER_EVENT = "onAction";

    /**
     * Status codes and activity request codes share one int space; BCLoginManager also matches the
     * raw codes 18 and 20, which are not declared here.
     */
    int PUBLISHED_SUCCESSFULLY = 5;
    int AUTH_FAILED = 11;
    int AUTH_SUCCESSFULL = 12;
    int NEW_PERMISSIONS_ASKED = 13;
    int PUBLISHED_FAILED = 8;
    int CHOOSE_FRIEND_ACTIVITY = 1;
    int CHOOSE_CATEGORY_ACTIVITY = 2;
    int RELOGIN_ACTIVITY = 3;
    int CHOOSE_CARD_ACTIVITY = 9;
    int CHOOSE_FACEBOOK_FRIENDS = 1014;

    void setTracker(AnalyticsTracker tracker);

    void initialize(Activity activity);

    boolean isInitialized();

    void askForPublishPermissions();

    void askForReadPermissions();

    boolean isGotPublishPermission();

    boolean isGotReadPermissions(List<String> permissions);

    String getAccessToken();

    void setAccessToken(String token);

    void canPublish(boolean value);

    void setActivity(Activity activity, boolean hideLogged);

    void requestForExtraFriends(ILoadListener listener);

    void publish(long birthdayId, CardVO card, String toId, Fragment fragment);

    void publishHoliday(String userid, CardVO cardVO, String message);

    boolean isPreInitialized();

    void auth(String data);

    void onActivityResult(int requestCode, int resultCode, Intent data, int mode);

}
